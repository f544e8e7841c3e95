package com.torneno.semanticsearch.models;

/**
 * Lists the two search types, HYBRID and SEMANTIC.
 */
public enum SearchType {
    HYBRID, SEMANTIC
}
