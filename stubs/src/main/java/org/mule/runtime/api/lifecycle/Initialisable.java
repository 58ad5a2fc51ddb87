// Stand-in for the Mule runtime API: a part that the runtime initialises once it is configured.
package org.mule.runtime.api.lifecycle;

public interface Initialisable {

    void initialise() throws InitialisationException;
}
