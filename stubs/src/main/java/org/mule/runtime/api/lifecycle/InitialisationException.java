// Stand-in for the Mule runtime API: a part that could not be initialised.
package org.mule.runtime.api.lifecycle;

import org.mule.runtime.api.i18n.I18nMessage;

public class InitialisationException extends Exception {

    public InitialisationException(I18nMessage message, Initialisable component) {
        super(message.getMessage());
    }

    public InitialisationException(Throwable cause, Initialisable component) {
        super(cause.getMessage(), cause);
    }
}
