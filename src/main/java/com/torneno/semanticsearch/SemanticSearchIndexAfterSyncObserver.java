/*
 * Starts semantic search indexing after a successful bulk load or immediate sync of a record type.
 * Each event submits an admin-context task that checks the feature flag, loads the record type and
 * stops when no field is indexable. For immediate syncs, the synced row count is compared to a
 * per-type limit; when it is over the limit, the latest index event is marked FAILED and indexing
 * is skipped. Otherwise, an index request carrying the sync id and synced identifiers is sent,
 * except for scheduled syncs on types with scheduled indexing turned off.
 */
package com.torneno.semanticsearch;

import com.torneno.eventobservers.ObserverRegistration;
import com.torneno.object.async.AsyncRunService;
import com.torneno.record.domain.ReadOnlyRecordTypeWithDefaultFilters;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.recordindexevent.RecordIndexEvent;
import com.torneno.record.recordindexevent.RecordIndexEventStatus;
import com.torneno.record.recordindexevent.service.RecordIndexEventService;
import com.torneno.record.service.RecordTypeService;
import com.torneno.record.service.ReplicaLoadCause;
import com.torneno.record.service.SyncedRecordsRowCountQuery;
import com.torneno.record.service.events.RecordSyncEventType;
import com.torneno.record.service.events.RecordSyncObserver;
import com.torneno.record.service.events.SyncEventInfo;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.semanticsearch.models.RecordsSemanticSearchIndex;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SemanticSearchIndexAfterSyncObserver implements RecordSyncObserver {
    private final RecordsSemanticSearchService recordsSemanticSearchService;
    private final AsyncRunService asyncRunService;
    private final RecordTypeService recordTypeService;
    /**
     * Used only on the immediate-sync path to measure how many rows the sync produced.
     */
    private final SyncedRecordsRowCountQuery syncedRecordsRowCountQuery;
    private final RecordsSemanticSearchRowLimitCalculator recordsSemanticSearchRowLimit;
    /**
     * Updated only when an immediate sync exceeds the row limit, to close out the latest index
     * event.
     */
    private final RecordIndexEventService recordIndexEventService;

    public SemanticSearchIndexAfterSyncObserver(
            RecordsSemanticSearchService recordsSemanticSearchService,
            AsyncRunService asyncRunService,
            RecordTypeService recordTypeService,
            SyncedRecordsRowCountQuery syncedRecordsRowCountQuery,
            RecordsSemanticSearchRowLimitCalculator recordsSemanticSearchRowLimit,
            RecordIndexEventService recordIndexEventService
            ) {
        this.recordsSemanticSearchService = recordsSemanticSearchService;
        this.asyncRunService = asyncRunService;
        this.recordTypeService = recordTypeService;
        this.syncedRecordsRowCountQuery = syncedRecordsRowCountQuery;
        this.recordsSemanticSearchRowLimit = recordsSemanticSearchRowLimit;
        this.recordIndexEventService = recordIndexEventService;
    }

    @Override
    public List<ObserverRegistration<?>> getRegistrations() {
        return Arrays.asList(
                ObserverRegistration.create(RecordSyncEventType.BULK_LOAD_SUCCESS, this::performIndex),
                ObserverRegistration.create(RecordSyncEventType.IMMEDIATE_SYNC_SUCCESS, this::performIndex)
        );
    }

    private void performIndex(SyncEventInfo syncEventInfo) {
        try {
            // The enabled check runs inside the queued task, so a flag change after the event but
            // before execution still takes effect.
            asyncRunService.runAsyncRunnable(() -> SpringSecurityContextHelper.runAsAdmin(() -> {
                if (recordsSemanticSearchService.isRecordsSemanticSearchEnabled()) {
                    ReadOnlyRecordTypeWithDefaultFilters recordType;
                    try {
                        recordType = recordTypeService.getByUuid_readOnly(syncEventInfo.getRecordTypeUuid());
                        List<ReadOnlyRecordSourceField> indexableFields = recordType
                                .getDefinition()
                                .getRecordFieldsReadOnly()
                                .stream()
                                .filter(ReadOnlyRecordSourceField::getIsIndexable)
                                .toList();
                        // Returning here ends the task without touching index events, so a type
                        // with no indexable fields leaves no trace.
                        if (indexableFields.isEmpty()) {
                            // Do not perform index if no fields are indexable
                            return;
                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    // The cause code from the event decides both whether the row limit applies
                    // and, below, whether the scheduled-indexing flag matters.
                    ReplicaLoadCause replicaLoadCause = ReplicaLoadCause.getCauseByCode(
                            syncEventInfo.getReplicaLoadCauseCode()
                    );
                    if (replicaLoadCause.isAnyTypeOfImmediateSync()) {
                        Map<SupportsReadOnlyReplicatedRecordType, Integer> rowCounts = syncedRecordsRowCountQuery.countSyncedRecordRows(
                                List.of(recordType.getDefinition())
                        );
                        // Example: 12000 synced rows against a limit of 10000 skips indexing,
                        // while exactly 10000 proceeds because the comparison is strictly greater.
                        if (
                                rowCounts.get(recordType.getDefinition()) >
                                        recordsSemanticSearchRowLimit.getIndexRowLimitForRecordType(
                                                syncEventInfo.getRecordTypeUuid()
                                        )
                        ) {
                            // we will not index this event if the new data set is too large
                            // but we will update the status code of the run
                            RecordIndexEvent latestIndexEvent = recordIndexEventService.getLatestRecordIndexEvent(
                                    syncEventInfo.getRecordTypeUuid()
                            );
                            // A type with no recorded index event yet has nothing to mark, so only
                            // the early return happens.
                            if (latestIndexEvent != null) {
                                latestIndexEvent.setStatus(RecordIndexEventStatus.FAILED);
                                latestIndexEvent.setEndTimeMs(Instant.now().toEpochMilli());
                                recordIndexEventService.update(latestIndexEvent);
                            }

                            return;
                        }
                    }

                    // The request is built before the scheduled check, so it is discarded unused
                    // when that check fails.
                    RecordsSemanticSearchIndex request = RecordsSemanticSearchIndex
                            .builder(syncEventInfo.getRecordTypeUuid(), syncEventInfo.getSyncId())
                            .recordIdentifiers(syncEventInfo.getRecordIdentifiers())
                            .build();
                    // Scheduled syncs are only indexed if scheduled indexing is currently enabled for the record type
                    if (
                            !ReplicaLoadCause.SCHEDULED.getCode().equals(syncEventInfo.getReplicaLoadCauseCode()) ||
                                    recordType.getIsScheduledIndexingEnabled()
                    ) {
                        // For example, an immediate sync reaches this call regardless of the flag,
                        // while a scheduled sync on a type with the flag off does not.
                        recordsSemanticSearchService.index(request);
                    }
                }
            }));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
