/*
 * Gives Mule metadata a fixed Java object type with id "java-object" for the execute operation,
 * whose result is a map built at run time.
 */
package com.garletia.apiquery.adapter.internal;

import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.metadata.resolving.OutputStaticTypeResolver;

public class JsonOutputStaticTypeResolver extends OutputStaticTypeResolver {

    @Override
    public MetadataType getStaticMetadata() {
        return BaseTypeBuilder.create(MetadataFormat.JAVA).objectType()
                .id("java-object")
                .build();
    }
}
