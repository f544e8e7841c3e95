/*
 * Carries a record type uuid, optional sync id, index event, record identifiers and a retry count,
 * built through a self-typed generic builder that subclasses extend. The request constructor
 * copies all five values from the builder. Uuid and sync id are then final, while the index event,
 * identifier set and retries can change on the request.
 */
package com.torneno.semanticsearch.models;

import com.torneno.record.recordindexevent.RecordIndexEvent;

import java.util.HashSet;
import java.util.Set;

public class RecordsSemanticSearchRequest {
    private final String recordTypeUuid;
    private final Long syncId;
    /**
     * May be null; the builder defaults it to null, and it can be replaced later through
     * setIndexEvent.
     */
    private RecordIndexEvent indexEvent;
    /**
     * The same set object the builder held is stored, so changes made through either reference
     * show in both.
     */
    private Set<Object> recordIdentifiers;
    /**
     * Always starts at zero, because the builder's retries have no setter.
     */
    private int retries;

    RecordsSemanticSearchRequest(final RecordsSemanticSearchRequestBuilder<?> builder) {
        this.recordTypeUuid = builder.getRecordTypeUuid();
        this.syncId = builder.getSyncId();
        this.indexEvent = builder.getIndexEvent();
        this.recordIdentifiers = builder.getRecordIdentifiers();
        this.retries = builder.getRetries();
    }

    public String getRecordTypeUuid() {
        return recordTypeUuid;
    }

    public Long getSyncId() {
        return syncId;
    }

    public RecordIndexEvent getIndexEvent() {
        return indexEvent;
    }

    public void setIndexEvent(RecordIndexEvent indexEvent) {
        this.indexEvent = indexEvent;
    }

    public Set<Object> getRecordIdentifiers() {
        return recordIdentifiers;
    }

    /**
     * Swaps in a new empty set instead of clearing the old one, so a set shared with the builder
     * or a caller keeps its contents.
     */
    public void clearRecordIdentifiers() {
        this.recordIdentifiers = new HashSet<>();
    }

    public int getRetries() {
        return retries;
    }

    public void incrementRetries() {
        retries++;
    }

    public void decrementRetries() {
        retries--;
    }

    public static RecordsSemanticSearchRequestBuilder<?> builder(
            String recordTypeUuid,
            Long syncId
    ) {
        return new RecordsSemanticSearchRequestBuilder<>(recordTypeUuid, syncId);
    }

    /**
     * T is the concrete builder type, so chained calls such as indexEvent return the subclass and
     * its build method.
     */
    public static class RecordsSemanticSearchRequestBuilder<T extends RecordsSemanticSearchRequestBuilder<T>> {

        private final String recordTypeUuid;
        private final Long syncId;
        private RecordIndexEvent indexEvent = null;
        /**
         * Defaults to an empty set; passing null to recordIdentifiers replaces it with null.
         */
        private Set<Object> recordIdentifiers = new HashSet<>();
        private int retries = 0;

        public RecordsSemanticSearchRequestBuilder(
                final String recordTypeUuid,
                final Long syncId
        ) {
            this.recordTypeUuid = recordTypeUuid;
            this.syncId = syncId;
        }

        public T recordIdentifiers(Set<Object> recordIdentifiers) {
            this.recordIdentifiers = recordIdentifiers;
            return self();
        }

        public T indexEvent(RecordIndexEvent indexEvent) {
            this.indexEvent = indexEvent;
            return self();
        }

        public String getRecordTypeUuid() {
            return recordTypeUuid;
        }

        public Long getSyncId() {
            return syncId;
        }

        public RecordIndexEvent getIndexEvent() {
            return indexEvent;
        }

        public Set<Object> getRecordIdentifiers() {
            return recordIdentifiers;
        }

        public int getRetries() {
            return retries;
        }

        /**
         * Unchecked cast; it holds only when each subclass declares itself as T, as the status and
         * index builders do and override self to return this.
         */
        protected T self() {
            return (T) this;
        }

        /**
         * Subclass builders override this to return their own request type.
         */
        public RecordsSemanticSearchRequest build() {
            return new RecordsSemanticSearchRequest(this);
        }
    }
}
