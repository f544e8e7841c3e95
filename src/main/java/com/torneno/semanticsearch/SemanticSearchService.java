package com.torneno.semanticsearch;

/**
 * Reports the AI Skills knowledge base region and whether the configuration lists that region as
 * supported.
 */
public interface SemanticSearchService {
    /**
     * Gets the region where the AI Skills knowledge base is hosted.
     * @return The region where the knowledge base is hosted
     */
    String getKnowledgeBaseRegion();

    /**
     * Checks if the knowledge base region is one of the supported regions.
     * @return true if the region is supported, false otherwise
     */
    boolean isKnowledgeBaseRegionSupported();
}
