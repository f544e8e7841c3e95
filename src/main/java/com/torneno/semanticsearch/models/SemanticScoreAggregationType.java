package com.torneno.semanticsearch.models;

/**
 * Lists the two score aggregation options, MAX and SUM.
 */
public enum SemanticScoreAggregationType {
    MAX, SUM
}
