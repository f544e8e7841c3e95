/*
 * Scheduled Quartz job that pages through the object paths listed by the records semantic search
 * service and deletes index entries whose record type or record can no longer be found, or whose
 * document field is gone or no longer indexable. Each page's paths are parsed into metadata and
 * checked through the record type service and the record data read service. Failing entries are
 * collected and removed with one delete call per page, and then the next page is fetched with the
 * returned pagination token. The feature toggle gates each run, and any error response or uncaught
 * exception ends the run as a JobExecutionException.
 */
package com.torneno.semanticsearch;

import com.torneno.documentChat.api.RecordsSemanticSearchRestClient;
import com.torneno.documentChat.models.S3ObjectMetadata;
import com.torneno.documentChat.models.knowledgeBase.GetDocumentsListSuccessResponse;
import com.torneno.documentChat.models.knowledgeBase.KnowledgeBaseFeatureErrorResponse;
import com.torneno.documentChat.models.knowledgeBase.KnowledgeBaseFeatureResponse;
import com.torneno.documentChat.models.recordssemanticsearch.RecordsSemanticSearchDocumentS3ObjectMetadata;
import com.torneno.documentChat.models.recordssemanticsearch.RecordsSemanticSearchS3ObjectMetadata;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.features.FeatureToggleClient;
import com.torneno.quartz.BackgroundJob;
import com.torneno.record.domain.ReadOnlyRecordTypeWithDefaultFilters;
import com.torneno.record.service.RecordDataReadService;
import com.torneno.record.service.RecordTypeService;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Quartz will not start a second run of this job while one is still executing, so two sweeps do
 * not page through and delete from the same listing at the same time.
 */
@DisallowConcurrentExecution
public class RecordsSemanticSearchCleanupJob implements BackgroundJob {
  private static final Logger LOG = LoggerFactory.getLogger(RecordsSemanticSearchCleanupJob.class);
  /**
   * Page size requested on every listing call; the deletions found on one page go out together in
   * a single deleteRecords call.
   */
  private static final Integer BATCH_SIZE = 1000;
  /**
   * Paths ending with this suffix are skipped by the sweep, so they are never parsed or added to a
   * deletion list.
   */
  private static final String METADATA_FILE_EXTENSION = ".metadata.json";

  /**
   * These fields are filled by injection when the no-argument constructor is used; the
   * four-argument constructor sets all four directly instead.
   */
  @Autowired
  private FeatureToggleClient featureToggleClient;

  @Autowired
  private RecordsSemanticSearchRestClient recordsSemanticSearchRestClient;

  @Autowired
  private RecordDataReadService recordDataReadService;

  @Autowired
  private RecordTypeService recordTypeService;

  public RecordsSemanticSearchCleanupJob() {

  }

  public RecordsSemanticSearchCleanupJob(
      FeatureToggleClient featureToggleClient,
      RecordsSemanticSearchRestClient recordsSemanticSearchRestClient,
      RecordDataReadService recordDataReadService,
      RecordTypeService recordTypeService) {
    this.featureToggleClient = featureToggleClient;
    this.recordsSemanticSearchRestClient = recordsSemanticSearchRestClient;
    this.recordDataReadService = recordDataReadService;
    this.recordTypeService = recordTypeService;
  }

  @Override
  public boolean isEnabled() {
    return featureToggleClient.isFeatureEnabled("ae.intelligent-search.records-smart-search");
  }

  @Override
  public String getCronExpression() {
    // Quartz fields are seconds, minutes, hours, day of month, month, day of week; '?' leaves day
    // of month unset because day of week is 7 (Saturday).
    String cronExpression = "0 30 0 ? * 7";
    LOG.info(String.format("Schedule for Records Semantic Search cleanup job is (%s)", cronExpression));
    return cronExpression;
  }

  @Override
  public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
    // The toggle is checked again at run time, so a firing that happens after the feature is
    // switched off returns without listing or deleting anything.
    if (!isEnabled()) {
      LOG.info("Skipping cleanup of Records Semantic Search indices");
      return;
    }

    LOG.info("Started cleanup of invalid Records Semantic Search indices");

    try {
      // All lookups and deletions run inside runRunnableAsAdminWithException; any exception thrown
      // in the lambda, including the RuntimeExceptions built from error responses, reaches the
      // catch below and is rethrown as JobExecutionException.
      SpringSecurityContextHelper.runRunnableAsAdminWithException(() -> {
        // Initial request to retrieve first list of indexed documents
        KnowledgeBaseFeatureResponse initialBatchResponse = recordsSemanticSearchRestClient.getDocumentsList(
            BATCH_SIZE, "", null);

        // Only a success response starts the sweep; an error response fails the job before
        // anything is deleted.
        if (initialBatchResponse instanceof GetDocumentsListSuccessResponse successResponse) {
          // The token is read before its page is processed, so a page that arrives with a null
          // token is still checked and cleaned before the loop ends.
          String currentPaginationToken = successResponse.getPaginationToken();
          List<String> documentObjectPaths = successResponse.getDocumentObjectIds();

          // Iterate through paginated responses until there are no more pages of indexed data
          while (documentObjectPaths != null && !documentObjectPaths.isEmpty()) {
            // A fresh list per page keeps each delete call to that page's entries; if a later page
            // fails, the deletions from earlier pages have already been sent.
            List<S3ObjectMetadata> documentsForDeletion = new ArrayList<>();

            // Check each indexed record/document to see if its record type, field and record still exist
            for (String documentObjectPath : documentObjectPaths) {
              if (!documentObjectPath.endsWith(METADATA_FILE_EXTENSION)) { // Skip metadata files
                S3ObjectMetadata s3ObjectMetadata = RecordsSemanticSearchRestClient.parseMetadataFromS3Path(
                    documentObjectPath);

                // Only record-level and document-level metadata are checked; a path that parses to
                // any other metadata type is left in the index.
                if (s3ObjectMetadata instanceof RecordsSemanticSearchS3ObjectMetadata recordsSemanticSearchS3ObjectMetadata) {
                  try {
                    ReadOnlyRecordTypeWithDefaultFilters recordType = recordTypeService.getByUuid_readOnly(
                        recordsSemanticSearchS3ObjectMetadata.getRecordTypeUuid());
                    // The fetched record is discarded: only an ObjectNotFoundException from the
                    // type or record lookup marks the entry for deletion, while any other
                    // exception ends the whole run.
                    queryRecord(recordType, recordsSemanticSearchS3ObjectMetadata.getRecordIdentifier());
                  } catch (ObjectNotFoundException e) {
                    documentsForDeletion.add(s3ObjectMetadata);
                  }
                } else if (s3ObjectMetadata instanceof RecordsSemanticSearchDocumentS3ObjectMetadata recordsSemanticSearchDocumentS3ObjectMetadata) {
                  try {
                    ReadOnlyRecordTypeWithDefaultFilters recordType = recordTypeService.getByUuid_readOnly(
                        recordsSemanticSearchDocumentS3ObjectMetadata.getRecordTypeUuid());
                    Optional<ReadOnlyRecordSourceField> fieldDefinition = recordType.getRecordSourceFieldByUuid(
                        recordsSemanticSearchDocumentS3ObjectMetadata.getRecordFieldUuid());
                    // A document entry is deleted without querying its record when the field is
                    // missing from the record type or no longer indexable; otherwise it is deleted
                    // only if the record lookup fails.
                    if (fieldDefinition.isEmpty() || !fieldDefinition.get().getIsIndexable()) {
                      documentsForDeletion.add(s3ObjectMetadata);
                    } else {
                      queryRecord(recordType, recordsSemanticSearchDocumentS3ObjectMetadata.getRecordIdentifier());
                    }
                  } catch (ObjectNotFoundException e) {
                    documentsForDeletion.add(s3ObjectMetadata);
                  }
                }
              }
            }

            // Called once per page, even with an empty list when every entry on the page still
            // resolves.
            recordsSemanticSearchRestClient.deleteRecords(documentsForDeletion);

            // Next request to retrieve next list of indexed documents
            if (currentPaginationToken == null) {
              documentObjectPaths = null;
            } else {
              KnowledgeBaseFeatureResponse nextBatchResponse = recordsSemanticSearchRestClient.getDocumentsList(
                  BATCH_SIZE, "", currentPaginationToken);
              // A non-success response for a later page throws with the service's error message,
              // ending the sweep partway through the listing.
              if (nextBatchResponse instanceof GetDocumentsListSuccessResponse) {
                successResponse = (GetDocumentsListSuccessResponse) nextBatchResponse;
              } else {
                throw new RuntimeException(((KnowledgeBaseFeatureErrorResponse) nextBatchResponse).getError().getMessage());
              }
              currentPaginationToken = successResponse.getPaginationToken();
              documentObjectPaths = successResponse.getDocumentObjectIds();
            }
          }
        } else {
          throw new RuntimeException(((KnowledgeBaseFeatureErrorResponse) initialBatchResponse).getError().getMessage());
        }
        LOG.info("Completed cleanup of invalid Records Semantic Search indices");
      });
    } catch (Exception e) {
      LOG.error("Error during cleanup of invalid Records Semantic Search indices", e);
      throw new JobExecutionException(e);
    }

  }

  /**
   * Tests that a record exists by fetching only its identifier field; callers treat the declared
   * ObjectNotFoundException as the sign that the record is gone.
   */
  private void queryRecord(ReadOnlyRecordTypeWithDefaultFilters recordType, String s3RecordIdentifier) throws ObjectNotFoundException {
    Long identifierFieldTypeId = recordType.getIdentifierFieldTypeId();

    TypedValue recordIdTv;
    // Integer identifier fields take an Integer value, so the identifier text from the path is
    // parsed, e.g. "42" becomes 42. A non-numeric identifier throws NumberFormatException, which
    // the per-entry catch does not handle, so the run ends. Other identifier types receive the
    // text unchanged.
    if (AppianTypeLong.INTEGER.equals(identifierFieldTypeId)) {
      recordIdTv = new TypedValue(identifierFieldTypeId, Integer.parseInt(s3RecordIdentifier));
    } else {
      recordIdTv = new TypedValue(identifierFieldTypeId, s3RecordIdentifier);
    }

    recordDataReadService.getRecordWithRequestedFields(recordType, recordIdTv,
        List.of(recordType.getIdentifierFieldUuid()));
  }
}
