/*
 * Adds a records-specific enablement check and an index-request entry point to the shared semantic
 * search contract.
 */
package com.torneno.semanticsearch;

import com.torneno.semanticsearch.models.RecordsSemanticSearchIndex;

public interface RecordsSemanticSearchService extends SemanticSearchService {
  public boolean isRecordsSemanticSearchEnabled();
  public boolean index(RecordsSemanticSearchIndex index);
}
