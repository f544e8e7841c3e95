package com.torneno.semanticsearch.models;

/**
 * Lists the two retrieval types, ENTITY and CHUNK.
 */
public enum RetrievalType {
    ENTITY, CHUNK
}
