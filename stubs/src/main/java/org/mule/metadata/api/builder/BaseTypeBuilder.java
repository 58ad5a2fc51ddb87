// Stand-in for the Mule runtime API: builds a MetadataType.
package org.mule.metadata.api.builder;

import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;

public class BaseTypeBuilder {

    private final MetadataFormat format;
    private String kind;
    private String id;

    private BaseTypeBuilder(MetadataFormat format) {
        this.format = format;
    }

    public static BaseTypeBuilder create(MetadataFormat format) {
        return new BaseTypeBuilder(format);
    }

    /**
     * Returns this builder here, unlike Mule, which returns an ObjectTypeBuilder.
     */
    public BaseTypeBuilder objectType() {
        this.kind = "object";
        return this;
    }

    public BaseTypeBuilder id(String id) {
        this.id = id;
        return this;
    }

    public MetadataType build() {
        return new MetadataType(format, kind, id);
    }
}
