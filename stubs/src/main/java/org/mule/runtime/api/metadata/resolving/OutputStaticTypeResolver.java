// Stand-in for the Mule runtime API: declares the type of an operation's output.
package org.mule.runtime.api.metadata.resolving;

import org.mule.metadata.api.model.MetadataType;

public abstract class OutputStaticTypeResolver {

    public abstract MetadataType getStaticMetadata();
}
