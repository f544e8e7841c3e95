/*
 * Builds an index request for a record type and sync id, and gives it value equality for use in
 * sets or as map keys.
 */
package com.torneno.semanticsearch.models;

import java.util.Objects;

public class RecordsSemanticSearchIndex extends RecordsSemanticSearchRequest {

    RecordsSemanticSearchIndex(final RecordsSemanticSearchIndexBuilder builder) {
        super(builder);
    }

    /**
     * Equality compares only the record type uuid and the record identifiers; sync id, index event
     * and retries are ignored, so two requests that differ only in sync id are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check means a base request or a status request is never equal to an
        // index request, even with the same uuid and identifiers.
        if (o == null || getClass() != o.getClass()) return false;
        RecordsSemanticSearchIndex that = (RecordsSemanticSearchIndex) o;
        return Objects.equals(getRecordTypeUuid(), that.getRecordTypeUuid()) && Objects.equals(getRecordIdentifiers(), that.getRecordIdentifiers());
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal requests get equal hash codes.
        return Objects.hash(getRecordTypeUuid(), getRecordIdentifiers());
    }

    public static RecordsSemanticSearchIndexBuilder builder(String recordTypeUuid, Long syncId) {
        return new RecordsSemanticSearchIndexBuilder(recordTypeUuid, syncId);
    }

    public static class RecordsSemanticSearchIndexBuilder
            extends RecordsSemanticSearchRequestBuilder<RecordsSemanticSearchIndexBuilder> {

        public RecordsSemanticSearchIndexBuilder(String recordTypeUuid, Long syncId) {
            super(recordTypeUuid, syncId);
        }

        @Override
        public RecordsSemanticSearchIndex build() {
            return new RecordsSemanticSearchIndex(this);
        }

        @Override
        protected RecordsSemanticSearchIndexBuilder self() {
            return this;
        }
    }
}
