/*
 * Builds a status request for one record type; its builder always passes a null sync id.
 */
package com.torneno.semanticsearch.models;

public class RecordsSemanticSearchGetStatus extends RecordsSemanticSearchRequest {

    RecordsSemanticSearchGetStatus(final RecordsSemanticSearchGetStatusBuilder builder) {
        super(builder);
    }

    public static RecordsSemanticSearchGetStatusBuilder builder(String recordTypeUuid) {
        return new RecordsSemanticSearchGetStatusBuilder(recordTypeUuid);
    }

    public static class RecordsSemanticSearchGetStatusBuilder
            extends RecordsSemanticSearchRequestBuilder<RecordsSemanticSearchGetStatusBuilder> {

        public RecordsSemanticSearchGetStatusBuilder(String recordTypeUuid) {
            // Status requests carry no sync id, so getSyncId on the result returns null.
            super(recordTypeUuid, null);
        }

        @Override
        public RecordsSemanticSearchGetStatus build() {
            return new RecordsSemanticSearchGetStatus(this);
        }

        @Override
        protected RecordsSemanticSearchGetStatusBuilder self() {
            return this;
        }
    }
}
