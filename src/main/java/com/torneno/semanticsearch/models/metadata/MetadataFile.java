package com.torneno.semanticsearch.models.metadata;

/**
 * Pairs the attributes of one document with its structure configuration. Both are stored as the
 * interfaces, so any MetadataAttributes or DocumentStructureConfiguration implementation can be
 * combined.
 */
public class MetadataFile {
    private final MetadataAttributes metadataAttributes;
    private final DocumentStructureConfiguration documentStructureConfiguration;

    public MetadataFile(MetadataAttributes metadataAttributes, DocumentStructureConfiguration documentStructureConfiguration) {
        this.metadataAttributes = metadataAttributes;
        this.documentStructureConfiguration = documentStructureConfiguration;
    }

    public MetadataAttributes getMetadataAttributes() {
        return metadataAttributes;
    }

    public DocumentStructureConfiguration getDocumentStructureConfiguration() {
        return documentStructureConfiguration;
    }
}
