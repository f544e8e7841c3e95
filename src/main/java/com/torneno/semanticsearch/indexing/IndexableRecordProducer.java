/*
 * Takes record-index requests off one deque, reads the indexable text and document field values of
 * the requested records, writes local data and metadata files only for records whose content hash
 * is missing or has changed, and puts pre-signed upload requests on a second deque. run blocks on
 * take, drops requests while the AI skill is unreachable, and hands each remaining request to
 * createRecordsBatch. createRecordsBatch calls queryRecordData for the rows, builds one data file
 * per CSV record and per document field, and filters them with getUpdatedDocumentIds. It writes
 * the changed files and then turns them into upload requests through
 * getPresignedRecordUploadRequests. Both deques come from the caller, so other threads may fill
 * and drain them.
 */
package com.torneno.semanticsearch.indexing;

import static com.torneno.common.query.TypedValueQuery.TypedValueBuilder.LogicalOp.or;
import static com.torneno.core.expr.portable.Type.DOCUMENT;
import static com.torneno.core.expr.portable.Type.STRING;
import static com.torneno.record.domain.RecordTypeEnabledFeatures.RTD_FIELD_REFERENCES_BITMASK;
import static com.torneno.record.domain.RecordTypeEnabledFeatures.isFeatureEnabled;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.slf4j.LoggerFactory.getLogger;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.Query;
import com.torneno.common.query.QueryBuilderTools.Selector;
import com.torneno.common.query.RecordQuerySource;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.common.query.TypedValueQuery.TypedValueBuilder.FilterOpLiteral;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.RecordFieldSubtype;
import com.torneno.documentChat.api.RecordsSemanticSearchRestClient;
import com.torneno.documentChat.api.RecordsSemanticSearchRestClient.S3ObjectTransformerRecordsSemanticSearchImpl;
import com.torneno.documentChat.models.S3ObjectMetadata;
import com.torneno.documentChat.models.knowledgeBase.DocumentValue;
import com.torneno.documentChat.models.knowledgeBase.GetDocumentsTableKeySuccessResponse;
import com.torneno.documentChat.models.knowledgeBase.KnowledgeBaseFeatureResponse;
import com.torneno.documentChat.models.knowledgeBase.PresignedUrlSuccessResponse;
import com.torneno.documentChat.models.recordssemanticsearch.RecordsSemanticSearchDocumentS3ObjectMetadata;
import com.torneno.documentChat.models.recordssemanticsearch.RecordsSemanticSearchS3ObjectMetadata;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.domain.ReadOnlyRecordTypeWithDefaultFilters;
import com.torneno.record.recordindexevent.RecordIndexEvent;
import com.torneno.record.recordindexevent.RecordIndexEventStatus;
import com.torneno.record.recordindexevent.service.RecordIndexEventService;
import com.torneno.record.service.RecordDataReadService;
import com.torneno.record.service.RecordTypeService;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.semanticsearch.config.RecordsSemanticSearchConfiguration;
import com.torneno.semanticsearch.indexing.files.RecordCsvDataFile;
import com.torneno.semanticsearch.indexing.files.RecordDocumentFieldDataFile;
import com.torneno.semanticsearch.indexing.files.SemanticSearchDataFile;
import com.torneno.semanticsearch.models.PresignedRecordUploadRequest;
import com.torneno.semanticsearch.models.RecordsSemanticSearchIndex;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.type.TypedValue;
import com.google.common.base.Strings;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Runnable handed to a thread; it starts no thread itself and stops only when the running thread's
 * interrupt flag is set.
 */
public class IndexableRecordProducer implements Runnable {

  private static final Logger LOG = getLogger(IndexableRecordProducer.class);

  /**
   * Input deque; run blocks on take until a request arrives.
   */
  private final BlockingDeque<RecordsSemanticSearchIndex> indexableRecordsQueue;
  /**
   * Output deque; createRecordsBatch offers to it with a bounded wait per try.
   */
  private final BlockingDeque<PresignedRecordUploadRequest> documentPathQueue;
  /**
   * Directory passed to every data file constructor, where the local data and metadata files are
   * written.
   */
  private final File documentsDir;
  private final RecordDataReadService recordDataReadService;
  private final RecordTypeService recordTypeService;
  private final RecordIndexEventService recordIndexEventService;
  private final Supplier<ContentService> contentServiceSupplier;
  private final FeatureToggleClient featureToggleClient;
  private final RecordsSemanticSearchRestClient recordsSemanticSearchRestClient;
  /**
   * Built here rather than injected; used only to turn S3 object metadata into the sub-path
   * strings that key recordDataFileMap.
   */
  private final S3ObjectTransformerRecordsSemanticSearchImpl s3ObjectTransformer;
  private final RecordsSemanticSearchConfiguration recordsSemanticSearchConfiguration;

  public IndexableRecordProducer(
      BlockingDeque<RecordsSemanticSearchIndex> indexableRecordsQueue,
      BlockingDeque<PresignedRecordUploadRequest> documentPathQueue,
      File documentsDir,
      RecordsSemanticSearchRestClient recordsSemanticSearchRestClient,
      RecordDataReadService recordDataReadService,
      RecordTypeService recordTypeService,
      RecordIndexEventService recordIndexEventService,
      Supplier<ContentService> contentServiceSupplier,
      FeatureToggleClient featureToggleClient,
      RecordsSemanticSearchConfiguration recordsSemanticSearchConfiguration) {
    this.indexableRecordsQueue = indexableRecordsQueue;
    this.documentPathQueue = documentPathQueue;
    this.recordDataReadService = recordDataReadService;
    this.documentsDir = documentsDir;
    this.recordTypeService = recordTypeService;
    this.recordIndexEventService = recordIndexEventService;
    this.recordsSemanticSearchRestClient = recordsSemanticSearchRestClient;
    this.contentServiceSupplier = contentServiceSupplier;
    this.featureToggleClient = featureToggleClient;
    this.recordsSemanticSearchConfiguration = recordsSemanticSearchConfiguration;
    this.s3ObjectTransformer = new S3ObjectTransformerRecordsSemanticSearchImpl();
  }

  /**
   * Loops until the current thread's interrupt flag is set; each request is handled fully before
   * the next take.
   */
  public void run() {
    while (!isInterrupted()) {
      final RecordsSemanticSearchIndex request;
      try {
        request = indexableRecordsQueue.take();
      } catch (InterruptedException ex) {
        // take clears the interrupt flag when it throws, so the flag is set again here and
        // continue lets the while condition end the loop.
        Thread.currentThread().interrupt();
        continue;
      }
      // A request taken while the skill is not accessible is discarded, not put back on the deque.
      if (!recordsSemanticSearchRestClient.isAiSkillAccessible()) {
        continue;
      }
      createRecordsBatch(request);
    }
  }

  /**
   * Handles one request from start to end; any exception is caught at the bottom and logged at
   * debug level, so one record type never stops the run loop. It returns without doing anything
   * when the record type has no indexable fields, or none of them is a usable text or document
   * field.
   */
  public void createRecordsBatch(RecordsSemanticSearchIndex request) {
    try {
      String recordTypeUuid = request.getRecordTypeUuid();
      Set<Object> recordIdentifiers = request.getRecordIdentifiers();
      final ReadOnlyRecordTypeWithDefaultFilters recordType =
          recordTypeService.getByUuid_readOnly(recordTypeUuid);
      // Identifier values go into the CSV map next to the text fields, and are read back from it
      // to name document field files.
      final String recordIdentifierFieldUuid = recordType.getIdentifierFieldUuid();
      final List<ReadOnlyRecordSourceField> indexableFields =
          recordType.getDefinition().getRecordFieldsReadOnly().stream()
              .filter(ReadOnlyRecordSourceField::getIsIndexable)
              .toList();
      if (indexableFields.isEmpty()) {
        return;
      }
      // Text fields are those whose type resolves to STRING; an XL_TEXT subtype is kept only while
      // the xl-text indexing toggle is on.
      List<String> indexableTextFieldUuids = indexableFields.stream()
          .filter(field -> STRING.equals(Type.getType(field.getType())))
          .filter(field -> !RecordFieldSubtype.XL_TEXT.equals(field.getSubType()) ||
              featureToggleClient.isFeatureEnabled(
                  "ae.intelligent-search.xl-text-field-indexing"))
          .map(ReadOnlyRecordSourceField::getUuid)
          .toList();
      // Document fields are kept only while the document-field indexing toggle is on, and the
      // toggle is checked once for each field.
      List<String> indexableDocumentFieldUuids = indexableFields.stream()
          .filter(field ->
              (featureToggleClient.isFeatureEnabled("ae.intelligent-search.document-field-indexing")
                  && DOCUMENT.equals(Type.getType(field.getType()))))
          .map(ReadOnlyRecordSourceField::getUuid)
          .toList();
      if (indexableTextFieldUuids.isEmpty() && indexableDocumentFieldUuids.isEmpty()) {
        return;
      }

      // One query covers all requested identifiers; see queryRecordData for how the filter and
      // page size are built.
      final DataSubset<TypedValue, TypedValue> dataSubset = queryRecordData(
          recordIdentifiers,
          recordType,
          indexableTextFieldUuids,
          indexableDocumentFieldUuids);

      if (!dataSubset.getData().isEmpty()) {
        final List<String> recordBatchFilePaths = new ArrayList<>();
        final List<String> metadataFiles = new ArrayList<>();
        List<SemanticSearchDataFile> dataFiles = new ArrayList<>();
        // Each row maps field-UUID values to field values and is split into CSV fields and
        // document fields. Both maps are LinkedHashMaps, so the fields keep the row's order.
        dataSubset.getData().forEach(recordData -> {
          @SuppressWarnings("unchecked") LinkedHashMap<TypedValue, TypedValue> recordTyped =
              (LinkedHashMap<TypedValue, TypedValue>) recordData.getValue();
          LinkedHashMap<String, TypedValue> recordInstanceForCsv = new LinkedHashMap<>();
          LinkedHashMap<String, TypedValue> recordInstanceDocuments = new LinkedHashMap<>();
          for (Entry<TypedValue, TypedValue> entry : recordTyped.entrySet()) {
            final String fieldUuid = entry.getKey().getValue().toString();
            // Null or empty text values are dropped, so a record whose text fields are all blank
            // keeps only its identifier entry.
            if (indexableTextFieldUuids.contains(fieldUuid) ||
                recordIdentifierFieldUuid.equals(fieldUuid)) {
              String fieldValue =
                  entry.getValue().getValue() == null ? "" : entry.getValue().getValue().toString();
              if (!Strings.isNullOrEmpty(fieldValue)) {
                recordInstanceForCsv.put(fieldUuid, entry.getValue());
              }
            } else if (indexableDocumentFieldUuids.contains(fieldUuid)) {
              recordInstanceDocuments.put(fieldUuid, entry.getValue());
            }
          }
          // More than one entry means the identifier plus at least one non-empty text field. For
          // example, identifier 42 with a blank description gives size 1, so no CSV file is made,
          // but document field files below may still be created.
          if (recordInstanceForCsv.entrySet().size() > 1
              && !indexableTextFieldUuids.isEmpty()) {
            dataFiles.add(new RecordCsvDataFile(documentsDir, recordTypeUuid,
                recordIdentifierFieldUuid, recordInstanceForCsv));
          }
          // Should have record id no matter what
          String recordIdentifier = recordInstanceForCsv.get(recordIdentifierFieldUuid)
              .getValue().toString();
          // Should have document id here.
          for (Entry<String, TypedValue> entry : recordInstanceDocuments.entrySet()) {
            // One file is made for each document field of the record, and its value is cast to
            // Long before it is passed on.
            dataFiles.add(new RecordDocumentFieldDataFile(documentsDir, recordTypeUuid,
                recordIdentifier, entry.getKey(), (Long) entry.getValue().getValue(),
                contentServiceSupplier, recordsSemanticSearchConfiguration));
          }
        });
        // Keyed by the S3 sub-path that each file reports. These keys are the document ids sent to
        // the hash lookup, and they are later matched against the sub-paths of the pre-signed
        // URLs.
        final Map<String, SemanticSearchDataFile> recordDataFileMap = dataFiles.stream().collect(
            Collectors.toMap(SemanticSearchDataFile::getS3SubPath, file -> file));
        // Only files whose stored hash is missing or differs are written and uploaded below.
        final Set<String> updatedRecords = getUpdatedDocumentIds(recordDataFileMap);

        RecordIndexEvent requestIndexEvent = request.getIndexEvent();

        // When nothing has changed, the request's index event is closed at once as completed with
        // zero counts. Without an event nothing is recorded, and the method still carries on with
        // empty path lists.
        if (updatedRecords.isEmpty() && requestIndexEvent != null) {
          writeCompletedIndexEvent(requestIndexEvent);
        }

        for (String documentId : updatedRecords) {
          SemanticSearchDataFile dataFile = recordDataFileMap.get(documentId);
          // A null return from either write call means that path is not collected; a file whose
          // data path is missing later yields no upload request.
          String dataFilePath = dataFile.writeDataFile();
          if (dataFilePath != null) {
            recordBatchFilePaths.add(dataFilePath);
          }
          String metadataFilePath = dataFile.writeMetadataFile();
          if (metadataFilePath != null) {
            metadataFiles.add(metadataFilePath);
          }
        }
        try {
          // Any RuntimeException here, including the one thrown when URLs cannot be obtained, is
          // logged, and the rest of this batch is skipped.
          List<PresignedRecordUploadRequest> presignedRecordUploadRequests =
              getPresignedRecordUploadRequests(
                  requestIndexEvent == null ? null : requestIndexEvent.getId(),
                  recordBatchFilePaths,
                  metadataFiles,
                  recordType,
                  recordIdentifiers,
                  indexableDocumentFieldUuids,
                  recordDataFileMap);
          // Each offer waits up to 6 seconds and is tried at most 10 times, about a minute per
          // request. If every try fails, the request is dropped without any log. An interrupt sets
          // the flag again and stops retrying this request, so run's loop ends after this batch.
          for (PresignedRecordUploadRequest uploadRequest : presignedRecordUploadRequests) {
            boolean added = false;
            int tries = 0;
            while (!added && tries < 10) {
              try {
                added = documentPathQueue.offer(uploadRequest, 6, SECONDS);
                tries++;
              } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                break;
              }
            }
          }
        } catch (RuntimeException e) {
          // Keep the exception from escaping so other record types can still be indexed.
          LOG.debug(String.format("Exception in IndexableRecordProducer: %s", e));
        }
      }
    } catch (Exception e) {
      LOG.debug(String.format("Exception in IndexableRecordProducer: %s", e));
    }
  }

  /**
   * Builds an OR of equality filters on the identifier field, one per identifier, and selects the
   * text and document columns. It reads page 0 with a page size equal to the identifier count, so
   * every match fits one page. For example, identifiers {7, 9} give id = 7 OR id = 9 with a page
   * size of 2. Field references are turned on only when the record type's enabled-features bitmask
   * has that flag.
   */
  private DataSubset<TypedValue, TypedValue> queryRecordData(Set<Object> recordIdentifiers,
      ReadOnlyRecordTypeWithDefaultFilters recordType, List<String> indexableTextFieldUuids,
      List<String> indexableDocumentFieldUuids) {
    int currentPage = 0; // always 0, all identifiers are fetched in a single page
    final List<Criteria> criteriaList = recordIdentifiers.stream().map(recordIdentifier ->
        (FilterOpLiteral.eq(recordType.getIdentifierFieldUuid(),
            new TypedValue(recordType.getIdentifierFieldTypeId(), recordIdentifier)))).collect(
        Collectors.toList());
    final Query.Builder<TypedValue> queryBuilder =
        TypedValueQuery.builder().setRecordQuerySource(RecordQuerySource.OTHER);
    queryBuilder.select(Stream.concat(indexableTextFieldUuids.stream(),
            indexableDocumentFieldUuids.stream())
        .map(Selector::column).collect(Collectors.toList()));
    final Query<TypedValue> query = queryBuilder
        .supportsFieldReferences(isFeatureEnabled(recordType.getEnabledFeatures(),
            RTD_FIELD_REFERENCES_BITMASK))
        .criteria(or(criteriaList)).page(currentPage, recordIdentifiers.size()).build();
    return recordDataReadService.queryRecords(recordType, query);
  }

  /**
   * Asks the service for the stored hash of every key and returns the ids whose stored value is
   * null or differs from that file's generateHash(). Ids left out of a success response are never
   * returned. Any response other than the success type marks every file as updated; for example,
   * an error response for 3 files returns all 3.
   */
  private Set<String> getUpdatedDocumentIds(
      Map<String, SemanticSearchDataFile> recordDataFileMap) {
    Set<String> updatedRecords = new HashSet<>();
    KnowledgeBaseFeatureResponse documentHashesResponse =
        recordsSemanticSearchRestClient.getDocumentHashes(
            recordDataFileMap.keySet().stream().toList());
    if (documentHashesResponse instanceof GetDocumentsTableKeySuccessResponse documentsTableKeySuccessResponse) {
      for (DocumentValue documentValue : documentsTableKeySuccessResponse.documentValues()) {
        if (documentValue.documentValue() == null ||
            !documentValue.documentValue()
                .equals(recordDataFileMap.get(documentValue.documentId())
                    .generateHash())) {
          updatedRecords.add(documentValue.documentId());
        }
      }
    } else {
      // Hashes are unavailable, so every file is treated as changed and nothing is skipped.
      updatedRecords = recordDataFileMap.keySet();
    }
    return updatedRecords;
  }

  /**
   * Marks the event finished now with all three counts at zero and saves it through the event
   * service. It is used only when no file needs uploading.
   */
  private void writeCompletedIndexEvent(RecordIndexEvent recordIndexEvent) {
    recordIndexEvent.setStatus(RecordIndexEventStatus.COMPLETED);
    recordIndexEvent.setEndTimeMs(Instant.now().toEpochMilli());
    recordIndexEvent.setInProgressCount(0);
    recordIndexEvent.setFailedCount(0);
    recordIndexEvent.setSuccessCount(0);
    recordIndexEventService.update(recordIndexEvent);
  }

  /**
   * Builds candidate S3 objects for each identifier: one for each document field plus one for the
   * record itself. It keeps only those whose path is a key of recordDataFileMap; for example, 2
   * identifiers and 1 document field give 4 candidates. It asks for pre-signed URLs for the kept
   * objects and pairs each URL with its data file. Unchanged files are in the map too, so they get
   * URLs, but they are dropped because their data paths were not written in this batch. A
   * non-success response throws RuntimeException, which createRecordsBatch catches.
   */
  public List<PresignedRecordUploadRequest> getPresignedRecordUploadRequests(
      Long indexEventId,
      List<String> recordBatchFilePaths,
      List<String> metadataFiles,
      ReadOnlyRecordTypeWithDefaultFilters recordType,
      Set<Object> recordIdentifiers,
      List<String> documentFieldUuids,
      Map<String, SemanticSearchDataFile> recordDataFileMap) {

    // Maps from path to File for the data and metadata files written in this batch; the mapping
    // step uses them to test whether a file was written.
    Map<String, File> recordsFilePathMapping = recordBatchFilePaths.stream()
        .collect(Collectors.toMap(path -> path, File::new));
    Map<String, File> metadataFileMapping = metadataFiles.stream()
        .collect(Collectors.toMap(path -> path, File::new));

    List<S3ObjectMetadata> presignedUrlS3Objects = recordIdentifiers.stream()
        .flatMap(recordIdentifier -> Stream.concat(
                documentFieldUuids.stream().map(documentFieldUuid ->
                    new RecordsSemanticSearchDocumentS3ObjectMetadata(recordType.getUuid(),
                        recordIdentifier.toString(),
                        documentFieldUuid)),
                Stream.of(
                    new RecordsSemanticSearchS3ObjectMetadata(recordType.getUuid(),
                        recordIdentifier.toString()))))
        .filter(s3ObjectMetadata -> recordDataFileMap.containsKey(
            s3ObjectTransformer.getObjectPathsFromS3Objects(List.of(s3ObjectMetadata)).get(0)))
        .toList();

    KnowledgeBaseFeatureResponse getPresignedKnowledgeBaseFeatureResponse =
        recordsSemanticSearchRestClient.getPresignedUrls(presignedUrlS3Objects);
    if (getPresignedKnowledgeBaseFeatureResponse instanceof
        PresignedUrlSuccessResponse presignedUrlSuccessResponse) {
      // Map each pre-signed URL back to the local data and metadata file paths.
      return presignedUrlSuccessResponse.getPresignedUrls().stream()
          .map(presignedUrl -> {
            // A URL's sub-path is the same key used in recordDataFileMap, which links the URL back
            // to the file that produced it.
            SemanticSearchDataFile dataFile = recordDataFileMap.get(presignedUrl.getS3SubPath());
            String recordFilePath = dataFile.getDataFileLocalPath();
            if (!recordsFilePathMapping.containsKey(recordFilePath)) {
              return null;
            }
            return new PresignedRecordUploadRequest(
                indexEventId,
                recordsFilePathMapping.get(recordFilePath).getPath(),
                metadataFileMapping.get(dataFile.getMetadataFileLocalPath()).getPath(),
                presignedUrl,
                presignedUrlSuccessResponse.getHeaders(),
                dataFile.generateHash()
            );
          }).filter(Objects::nonNull).toList();
    }
    // Reached for any response other than the success type; the exception carries no message.
    throw new RuntimeException();
  }

  /**
   * Reads the current thread's flag without clearing it, unlike Thread.interrupted(), so run's
   * loop condition can check it repeatedly.
   */
  public boolean isInterrupted() {
    return Thread.currentThread().isInterrupted();
  }
}
