/*
 * Creates the records semantic search data source, as a side effect of constructing this object,
 * when the feature is enabled. The constructor stores the REST client and service and then calls
 * doMigration, so building the instance makes the remote call. The call runs as admin, and a
 * failed call is logged rather than passed to the caller: an error response is logged with its
 * message, and an exception thrown inside the try block is logged and swallowed.
 */
package com.torneno.semanticsearch.migration;

import com.torneno.documentChat.api.RecordsSemanticSearchRestClient;
import com.torneno.documentChat.models.knowledgeBase.KnowledgeBaseFeatureErrorResponse;
import com.torneno.documentChat.models.knowledgeBase.KnowledgeBaseFeatureResponse;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.semanticsearch.RecordsSemanticSearchService;

import org.apache.log4j.Logger;

public class RecordsSemanticSearchDataSourceMigration {

    private static final Logger LOG = Logger.getLogger(RecordsSemanticSearchDataSourceMigration.class);
    private final RecordsSemanticSearchRestClient recordsSemanticSearchRestClient;
    private final RecordsSemanticSearchService semanticSearchService;

    public RecordsSemanticSearchDataSourceMigration(
            RecordsSemanticSearchRestClient recordsSemanticSearchRestClient,
            RecordsSemanticSearchService semanticSearchService
    ) {
        this.recordsSemanticSearchRestClient = recordsSemanticSearchRestClient;
        this.semanticSearchService = semanticSearchService;
        // Must stay after both field assignments, because doMigration reads both fields.
        doMigration();
    }

    private void doMigration() {
        // When the feature is disabled, no remote call is made and nothing is logged.
        if (semanticSearchService.isRecordsSemanticSearchEnabled()) {
            try {
                // Runs the call with admin rights; exceptions thrown by the runnable reach the
                // catch below.
                SpringSecurityContextHelper.runRunnableAsAdminWithException(() -> {
                    KnowledgeBaseFeatureResponse response = recordsSemanticSearchRestClient.createDatasource();
                    // Only an error-typed response is logged; any other response, including a null
                    // one, passes silently.
                    if (response instanceof KnowledgeBaseFeatureErrorResponse errorResponse) {
                        LOG.error(String.format("Failed to create the records semantic search data source: %s", errorResponse.getError().getMessage()));
                    }
                });
            } catch (Exception e) {
                // The exception is logged as a separate entry after the fixed message.
                LOG.error("Failed to create the records semantic search data source");
                LOG.error(e);
            }
        }
    }
}
