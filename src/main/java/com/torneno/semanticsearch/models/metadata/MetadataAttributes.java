package com.torneno.semanticsearch.models.metadata;

/**
 * Marker interface with no methods, letting MetadataFile hold either attributes class.
 */
public interface MetadataAttributes {}
