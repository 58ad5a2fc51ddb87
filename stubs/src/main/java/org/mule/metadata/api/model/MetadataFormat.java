// Stand-in for the Mule runtime API: the format that a type describes.
package org.mule.metadata.api.model;

public enum MetadataFormat {
    JAVA
}
