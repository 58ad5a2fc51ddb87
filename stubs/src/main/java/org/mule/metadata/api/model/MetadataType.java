// Stand-in for the Mule runtime API: a type of data, with its format, kind and id.
package org.mule.metadata.api.model;

public class MetadataType {

    private final MetadataFormat metadataFormat;
    private final String kind;
    private final String id;

    public MetadataType(MetadataFormat metadataFormat, String kind, String id) {
        this.metadataFormat = metadataFormat;
        this.kind = kind;
        this.id = id;
    }

    public MetadataFormat getMetadataFormat() {
        return metadataFormat;
    }

    public String getKind() {
        return kind;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return metadataFormat + " " + kind + " " + id;
    }
}
