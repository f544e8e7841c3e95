/*
 * Splits a semantic search request into sub-requests that each carry at most a set number of
 * record identifiers. When the request names no identifiers, it pages through every record of the
 * record type, reading only the identifier field, and batches what it finds. Otherwise it batches
 * the identifiers the request already lists. New sub-requests come from buildNewSubRequest, and a
 * missing record type or lacking privileges yields an empty list.
 */
package com.torneno.semanticsearch.indexing;

import com.torneno.common.query.Column;
import com.torneno.common.query.Query;
import com.torneno.common.query.QueryBuilderTools;
import com.torneno.common.query.RecordQuerySource;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.ReadOnlyRecordTypeWithDefaultFilters;
import com.torneno.record.domain.RecordTypeEnabledFeatures;
import com.torneno.record.service.RecordDataReadService;
import com.torneno.record.service.RecordTypeService;
import com.torneno.semanticsearch.models.RecordsSemanticSearchIndex;
import com.torneno.semanticsearch.models.RecordsSemanticSearchRequest;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class RecordBatchGenerator {
    /**
     * Page size used when reading all identifiers of a record type.
     */
    private static final int MAX_QUERY_RECORD_TYPE_BATCH_SIZE = 5000;
    /**
     * Default number of identifiers per sub-request.
     */
    private static final int RECORD_IDENTIFIER_BATCH_SIZE = 10;

    private final RecordDataReadService recordDataReadService;
    private final RecordTypeService recordTypeService;

    public RecordBatchGenerator(RecordDataReadService recordDataReadService, RecordTypeService recordTypeService) {
        this.recordDataReadService = recordDataReadService;
        this.recordTypeService = recordTypeService;
    }

    /**
     * Uses the default batch size of 10.
     */
    public <T extends RecordsSemanticSearchRequest> List<T> getRecordIdentifierQueue(T request) {
        return getRecordIdentifierQueue(request, RECORD_IDENTIFIER_BATCH_SIZE);
    }

    /**
     * Batching example: 23 identifiers with a batch size of 10 give sub-requests of 10, 10 and 3.
     * An empty list is returned when there is nothing to batch.
     */
    public <T extends RecordsSemanticSearchRequest> List<T> getRecordIdentifierQueue(
        T request,
        int recordIdsBatchSize
    ) {
        try {
            String recordTypeUuid = request.getRecordTypeUuid();

            List<T> output = new ArrayList<>();
            // Throws the privilege or not-found exception that the catch below turns into an empty
            // list.
            ReadOnlyRecordTypeWithDefaultFilters recordType = recordTypeService.getByUuid_readOnly(recordTypeUuid);

            // An empty identifier list means the whole record type is indexed, so its identifiers
            // are queried here.
            if (request.getRecordIdentifiers().isEmpty()) {

                Query.Builder<TypedValue> queryBuilder =
                        TypedValueQuery.builder()
                                .setRecordQuerySource(RecordQuerySource.OTHER);

                queryBuilder.select(new Column[]{QueryBuilderTools.Selector
                        .column(recordType.getIdentifierFieldUuid())});

                // Sorting ascending on the identifier keeps page boundaries stable between the
                // successive paged queries.
                SortInfo sortInfo = new SortInfo(recordType.getIdentifierFieldUuid(), true);

                boolean isAdditionalRecords = true;
                int startIndex = 0;

                // The loop stops only when a page returns no identifiers, so one extra query runs
                // after the last page that has data.
                while (isAdditionalRecords) {

                    PagingInfo pagingInfo =
                            new PagingInfo(startIndex, MAX_QUERY_RECORD_TYPE_BATCH_SIZE, sortInfo);

                    // The same builder is reused for each page, with only the paging changed.
                    // Field reference support follows the record type's enabled feature bitmask.
                    Query<TypedValue> query = queryBuilder
                        .supportsFieldReferences(RecordTypeEnabledFeatures
                            .isFeatureEnabled(recordType.getEnabledFeatures(),
                                              RecordTypeEnabledFeatures.RTD_FIELD_REFERENCES_BITMASK))
                        .page(pagingInfo)
                        .build();

                    DataSubset<TypedValue, TypedValue> dataSubset = recordDataReadService
                        .queryRecords(recordType, query);

                    // Each row's value is a map keyed by a STRING TypedValue of the identifier
                    // field UUID, and the identifier is the inner value of the matching entry.
                    // Collecting into a Set drops duplicates and does not keep the sort order.
                    @SuppressWarnings("unchecked")
                    Set<Object> queriedRecordIdentifiers = dataSubset.getData().stream()
                        .map(recordData -> ((TypedValue) ((LinkedHashMap<TypedValue, Object>) recordData.getValue())
                            .get(new TypedValue(AppianTypeLong.STRING,
                                                recordType.getIdentifierFieldUuid())))
                            .getValue())
                        .collect(Collectors.toSet());


                    if (queriedRecordIdentifiers.isEmpty()) {
                        isAdditionalRecords = false;
                        continue;
                    }

                    T batch = buildNewSubRequest(request);

                    for (Object recordIdentifier : queriedRecordIdentifiers) {

                        batch.getRecordIdentifiers().add(recordIdentifier);
                        if (batch.getRecordIdentifiers().size() == recordIdsBatchSize) {
                            output.add(batch);
                            batch = buildNewSubRequest(request);
                        }
                    }
                    if (!batch.getRecordIdentifiers().isEmpty()) {
                        output.add(batch);
                    }
                    // Advances by the number of distinct identifiers on this page. For example, a
                    // full page of 5000 moves startIndex from 0 to 5000.
                    startIndex += queriedRecordIdentifiers.size();
                }

            } else {
                T batch = buildNewSubRequest(request);
                for (Object recordIdentifier : request.getRecordIdentifiers()) {

                    batch.getRecordIdentifiers().add(recordIdentifier);
                    if (batch.getRecordIdentifiers().size() == recordIdsBatchSize) {
                        output.add(batch);
                        batch = buildNewSubRequest(request);
                    }
                }
                if (!batch.getRecordIdentifiers().isEmpty()) {
                    output.add(batch);
                }
            }
            return output;
        } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
            return new ArrayList<T>();
        }
    }

    /**
     * A RecordsSemanticSearchIndex gets a fresh copy holding the record type UUID, sync id and
     * index event, with an empty identifier list. Any other request type is returned as the same
     * object.
     */
    @SuppressWarnings("unchecked")
    private <T extends RecordsSemanticSearchRequest> T buildNewSubRequest(T request) {
        if (request instanceof RecordsSemanticSearchIndex) {
            return (T) RecordsSemanticSearchIndex.builder(request.getRecordTypeUuid(), request.getSyncId())
                .indexEvent(request.getIndexEvent()).build();
        }
        return request;
    }
}
