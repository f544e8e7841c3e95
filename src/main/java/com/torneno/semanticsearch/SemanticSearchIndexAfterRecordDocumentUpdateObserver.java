/*
 * Reacts to content updates by finding changed documents that sit directly in record document
 * folders and asking the semantic search service to reindex the matching records. Each event
 * handler funnels into performIndex, which checks both feature flags and then submits an
 * admin-context task to asyncRunService. Inside that task, documents are paired with their parent
 * folders, the folders are resolved to distinct record types, and for each type with scheduled
 * indexing on and an indexable document field, the record identifiers that reference any updated
 * document are queried and passed to index.
 */
package com.torneno.semanticsearch;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.Query;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.content.ContentServiceEventObserver;
import com.torneno.content.ContentServiceEventType;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.Type;
import com.torneno.eventobservers.ObserverRegistration;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.object.async.AsyncRunService;
import com.torneno.record.domain.ReadOnlyRecordTypeWithDefaultFilters;
import com.torneno.record.service.RecordDataReadService;
import com.torneno.record.service.RecordTypeService;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.recorddocuments.RecordDocumentUtil;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.semanticsearch.models.RecordsSemanticSearchIndex;
import com.torneno.suiteapi.common.Identity;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holds no mutable state; each event builds its own arrays and maps, so concurrent events share
 * only the injected services.
 */
public class SemanticSearchIndexAfterRecordDocumentUpdateObserver implements ContentServiceEventObserver {
    private final RecordsSemanticSearchService recordsSemanticSearchService;
    private final AsyncRunService asyncRunService;
    private final RecordTypeService recordTypeService;
    private final RecordDataReadService recordDataReadService;

    public SemanticSearchIndexAfterRecordDocumentUpdateObserver(
            RecordsSemanticSearchService recordsSemanticSearchService,
            AsyncRunService asyncRunService,
            RecordTypeService recordTypeService,
            RecordDataReadService recordDataReadService
    ) {
        this.recordsSemanticSearchService = recordsSemanticSearchService;
        this.asyncRunService = asyncRunService;
        this.recordTypeService = recordTypeService;
        this.recordDataReadService = recordDataReadService;
    }

    /**
     * Single-content "before update" events go to handleUpdatedContent and the four array-based
     * events go to handleUpdatedContents; both reach performIndex with a null id.
     */
    @Override
    public List<ObserverRegistration<?>> getRegistrations() {
        return Arrays.asList(
                ObserverRegistration.create(ContentServiceEventType.NEW_VERSION, this::handleUpdatedContents),
                ObserverRegistration.create(ContentServiceEventType.UPDATE, this::handleUpdatedContents),
                ObserverRegistration.create(ContentServiceEventType.BEFORE_UPDATE_FIELDS, this::handleUpdatedContent),
                ObserverRegistration.create(
                        ContentServiceEventType.BEFORE_UPDATE_VERSION_FIELDS,
                        this::handleUpdatedContent
                ),
                ObserverRegistration.create(ContentServiceEventType.UPDATE_MULTI, this::handleUpdatedContents),
                ObserverRegistration.create(
                        ContentServiceEventType.BEFORE_UPDATE_FIELDS_MULTI,
                        this::handleUpdatedContents
                )
        );

    }

    private void handleUpdatedContent(Content updatedContent) {
        performIndex(new Content[] { updatedContent }, null);
    }

    private void handleUpdatedContents(Content[] updatedContents) {
        performIndex(updatedContents, null);
    }

    private void performIndex(Content[] updatedContents, Long idToFetch) {
        // The flags are read when the event fires, before any work is queued, so nothing is
        // scheduled while either is off.
        if (RecordDocumentUtil.isRecordDocumentsFeatureEnabled() && recordsSemanticSearchService.isRecordsSemanticSearchEnabled()) {
            try {
                // The body runs through SpringSecurityContextHelper.runAsAdmin, so the folder,
                // record type and record reads below are done in that context rather than the
                // triggering user's.
                asyncRunService.runAsyncRunnable(() -> SpringSecurityContextHelper.runAsAdmin(() -> {
                    Content[] finalUpdatedContents = updatedContents;
                    // When no contents array is given, the current version of idToFetch is loaded
                    // and treated as a one-element batch.
                    if (finalUpdatedContents == null) {
                        finalUpdatedContents = new Content[] { getContentFromId(idToFetch) };
                    }
                    RecordDocumentAndFolder[] recordDocumentsAndFolders = getRecordDocumentsAndFolders(finalUpdatedContents);
                    if(recordDocumentsAndFolders.length > 0) {
                        // The two arrays stay index-aligned and folders may repeat, e.g. three
                        // documents in one folder give three identical folder entries.
                        Content[] documents = Arrays.stream(recordDocumentsAndFolders).map(RecordDocumentAndFolder::document).toArray(Content[]::new);
                        Content[] folders = Arrays.stream(recordDocumentsAndFolders).map(RecordDocumentAndFolder::folder).toArray(Content[]::new);
                        Collection<ReadOnlyRecordTypeWithDefaultFilters>
                                businessDocumentRecords = getBusinessDocumentRecordTypes(folders);
                        // Each record type is queried with the whole documents array, not just
                        // documents from its own folder; the IN filter keeps only rows whose
                        // document field holds one of those ids.
                        for (ReadOnlyRecordTypeWithDefaultFilters businessDocumentRecord : businessDocumentRecords) {
                            ReadOnlyRecordSourceField documentField = getDocumentField(businessDocumentRecord);
                            if (businessDocumentRecord.getIsScheduledIndexingEnabled() && documentField.getIsIndexable()) {
                                RecordsSemanticSearchIndex request = getSemanticSearchRequest(
                                        businessDocumentRecord,
                                        documentField,
                                        documents
                                );
                                recordsSemanticSearchService.index(request);
                            }
                        }
                    }
                }));
            } catch (Exception e) {
                // Only exceptions thrown while handing the task to asyncRunService reach this
                // catch and are rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Runs the document query against the record type and collects the raw identifier values into
     * a set, so a record referencing two updated documents is listed once.
     */
    private RecordsSemanticSearchIndex getSemanticSearchRequest(
            ReadOnlyRecordTypeWithDefaultFilters businessDocumentRecord,
            ReadOnlyRecordSourceField documentField,
            Content[] recordDocuments
    ) {
        Query<TypedValue> tvQuery = getRecordDocumentQuery(businessDocumentRecord, documentField, recordDocuments);
        DataSubset<PortableTypedValue, PortableTypedValue>
                results = recordDataReadService.queryRecords(businessDocumentRecord, tvQuery);
        Set<Object> identifiers = results
                .getIdentifiers()
                .stream()
                .map(PortableTypedValue::getValue)
                .collect(Collectors.toSet());

        // The second builder argument, which the sync observer fills with the sync id, is null
        // here because the trigger is a content update.
        return RecordsSemanticSearchIndex
                .builder(businessDocumentRecord.getUuid(), null)
                .recordIdentifiers(identifiers)
                .build();
    }

    /**
     * Picks the first record field whose type string equals the document type's QName; a record
     * type with no such field throws, which ends processing for the whole batch.
     */
    private ReadOnlyRecordSourceField getDocumentField(ReadOnlyRecordTypeWithDefaultFilters businessDocumentRecord) {
        return businessDocumentRecord
                .getDefinition()
                .getRecordFieldsReadOnly()
                .stream()
                .filter(field -> Type.DOCUMENT.getQName().toString().equals(field.getType()))
                .findFirst()
                .orElseThrow(() -> new RuntimeException(
                        "Unable to find document field for document record type " + businessDocumentRecord.getUuid()
                ));
    }

    /**
     * Loads the current version of the given content and rethrows the content service's checked
     * exceptions as RuntimeException.
     */
    private Content getContentFromId(Long id) {
        try {
            return RecordDocumentUtil.getContentService().getVersion(id, ContentConstants.VERSION_CURRENT);
        } catch (InvalidContentException | InvalidVersionException | PrivilegeException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a query that selects only the record identifier field, filtered to rows whose
     * document field is IN the list of updated document ids.
     */
    private Query<TypedValue> getRecordDocumentQuery(
            ReadOnlyRecordTypeWithDefaultFilters businessDocumentRecord,
            ReadOnlyRecordSourceField documentField,
            Content[] recordDocuments
    )  {
        Long[] documentIds = Arrays.stream(recordDocuments)
                .map(Identity::getId)
                .toArray(Long[]::new);
        // The ids are wrapped as a list-of-document typed value so the IN filter compares document
        // references, e.g. ids 41 and 57 become one two-element list.
        TypedValue documentIdsTv = new TypedValue(AppianTypeLong.LIST_OF_DOCUMENT, documentIds);
        Criteria documentIdFilter = TypedValueQuery.TypedValueBuilder.FilterOpLiteral
                .newFilter(documentField.getUuid(), FilterOperator.IN, documentIdsTv);

        return TypedValueQuery
                .builder()
                .select(businessDocumentRecord.getIdentifierFieldUuid())
                .criteria(documentIdFilter)
                .page(0, -1)
        .build();
    }

    /**
     * Keeps only Document instances that have a parent and whose parent's current version is a
     * record document folder. For example, a folder, a parentless document and a document in a
     * record folder yield one pair.
     */
    private RecordDocumentAndFolder[] getRecordDocumentsAndFolders(Content[] content) {
        return Arrays.stream(content)
            .filter(Document.class::isInstance)
            .map(document -> {
                if (document.getParent() == null) {
                    return null;
                }
                Content parentFolder;
                try {
                    // Fetching the parent fails the whole batch if any one parent cannot be read,
                    // since the exception is rethrown.
                    parentFolder = RecordDocumentUtil.getContentService().getVersion(document.getParent(), ContentConstants.VERSION_CURRENT);
                } catch (InvalidContentException | InvalidVersionException | PrivilegeException e) {
                    throw new RuntimeException(e);
                }
                if (RecordDocumentUtil.isRecordDocumentFolder(parentFolder.getUuid())) {
                    return new RecordDocumentAndFolder(document, parentFolder);
                }

                return null;
            })
            .filter(Objects::nonNull)
            .toArray(RecordDocumentAndFolder[]::new);
    }

    /**
     * Maps folders to their record types, looking up each distinct folder id once; folders 10, 10
     * and 12 cause two lookups and return two values.
     */
    private Collection<ReadOnlyRecordTypeWithDefaultFilters> getBusinessDocumentRecordTypes(Content[] recordDocFolders) {
        Map<Long, ReadOnlyRecordTypeWithDefaultFilters> folderIdToDocumentRecord = new HashMap<>();
        for (Content folder : recordDocFolders) {
            Long folderId = folder.getId();

            // we should only need to look up each document record once
            if (!folderIdToDocumentRecord.containsKey(folderId)) {
                try {
                    String recordTypeUuid = RecordDocumentUtil.getRecordTypeUUID(folder.getUuid());
                    folderIdToDocumentRecord.put(
                            folderId,
                            recordTypeService.getByUuid_readOnly(recordTypeUuid)
                    );
                } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        return folderIdToDocumentRecord.values();
    }

    /**
     * Pairs a document with its parent folder so the filter step can return both together.
     */
    private record RecordDocumentAndFolder(Content document, Content folder) {}
}
