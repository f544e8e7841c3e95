/*
 * Tracks running record index events until the remote service reports that each one has finished.
 * run loads the RUNNING events, then repeatedly sleeps for the configured interval and reloads
 * them. For each event whose uploads are no longer pending, it asks the REST client for the index
 * status and writes the result back through the event service. The record type map and the two
 * deques are shared with the batch producer and the record consumer, and are only read here to
 * tell whether an event still has work waiting. The loop ends once no event has RUNNING status.
 */
package com.torneno.semanticsearch.indexing;

import com.torneno.documentChat.api.RecordsSemanticSearchRestClient;
import com.torneno.documentChat.models.knowledgeBase.GetIndexStatusSuccessResponse;
import com.torneno.documentChat.models.knowledgeBase.KnowledgeBaseFeatureErrorResponse;
import com.torneno.documentChat.models.knowledgeBase.KnowledgeBaseFeatureResponse;
import com.torneno.documentChat.models.knowledgeBase.SyncInfo;
import com.torneno.record.recordindexevent.RecordIndexEvent;
import com.torneno.record.recordindexevent.RecordIndexEventStatus;
import com.torneno.record.recordindexevent.service.RecordIndexEventService;
import com.torneno.semanticsearch.config.RecordsSemanticSearchConfiguration;
import com.torneno.semanticsearch.metrics.RecordsSemanticSearchProductMetricsLogger;
import com.torneno.semanticsearch.models.PresignedRecordUploadRequest;
import com.torneno.semanticsearch.models.RecordsSemanticSearchIndex;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingDeque;

public class IndexStatusPoller implements Runnable {

  private final RecordsSemanticSearchRestClient recordsSemanticSearchRestClient;
  private final RecordIndexEventService recordIndexEventService;
  private final RecordsSemanticSearchConfiguration configuration;
  private final Map<String, RecordsSemanticSearchIndex> indexableRecordTypes;
  private final BlockingDeque<RecordsSemanticSearchIndex> indexableRecordsQueue;
  private final BlockingDeque<PresignedRecordUploadRequest> documentPathQueue;


  public IndexStatusPoller(
      final RecordsSemanticSearchRestClient recordsSemanticSearchRestClient,
      final RecordIndexEventService recordIndexEventService,
      final RecordsSemanticSearchConfiguration recordsSemanticSearchConfiguration,
      final Map<String, RecordsSemanticSearchIndex> indexableRecordTypes,
      final BlockingDeque<RecordsSemanticSearchIndex> indexableRecordsQueue,
      final BlockingDeque<PresignedRecordUploadRequest> documentPathQueue) {

    this.recordsSemanticSearchRestClient = recordsSemanticSearchRestClient;
    this.recordIndexEventService = recordIndexEventService;
    this.configuration = recordsSemanticSearchConfiguration;
    this.indexableRecordTypes = indexableRecordTypes;
    this.indexableRecordsQueue = indexableRecordsQueue;
    this.documentPathQueue = documentPathQueue;
  }

  /**
   * Runs the loop to poll for index status updates.
   */
  @Override
  public void run() {

    // This first load only decides whether the loop is entered; the list is loaded again after the
    // sleep, before any status is polled.
    List<RecordIndexEvent> inProgressRecordIndexEvents = getInProgressIndexEvents();

    while (!inProgressRecordIndexEvents.isEmpty()) {

      // sleep between polls to backoff
      try {
        // The wait comes first in each pass, so even the first status request is delayed by one
        // interval.
        Thread.sleep(configuration.getIndexStatusPollIntervalInMillis());
      } catch (InterruptedException e) {
        // An interrupt during the sleep ends run with an unchecked exception that wraps the
        // InterruptedException.
        throw new RuntimeException(e);
      }
      // Fetched again after the sleep, so an event completed meanwhile is not polled and failed.
      inProgressRecordIndexEvents = getInProgressIndexEvents();

      for (RecordIndexEvent recordIndexEvent : inProgressRecordIndexEvents) {
        //Only poll the status once all index requests of this event are done uploading.
        if (isIndexRequestDoneUploading(recordIndexEvent)) {
          KnowledgeBaseFeatureResponse indexStatusResponse = recordsSemanticSearchRestClient.getIndexStatus(
              recordIndexEvent.getId());

          // Only these two response types are handled; any other response leaves the event
          // unchanged until the next pass.
          if (indexStatusResponse instanceof GetIndexStatusSuccessResponse successResponse) {
            SyncInfo syncInfo = successResponse.getSyncInfo();

            String indexStatus = syncInfo.getStatus();

            // Any status other than IN_PROGRESS ends the job: SUCCESS becomes COMPLETED, and every
            // other value, null included, becomes FAILED.
            if (!Objects.equals(indexStatus, "IN_PROGRESS")) {
              // On success mark record as completed, otherwise mark record of failed
              if (Objects.equals(indexStatus, "SUCCESS")) {
                recordIndexEvent.setStatus(RecordIndexEventStatus.COMPLETED);
                RecordsSemanticSearchProductMetricsLogger.recordSuccessfulIndexJob();
              } else {
                recordIndexEvent.setStatus(RecordIndexEventStatus.FAILED);
                RecordsSemanticSearchProductMetricsLogger.recordFailedIndexJob();
              }
              // The end time comes from the service's update time rather than the local clock. The
              // logged duration is that time minus the stored start, so a start of 1000 and an
              // update time of 4500 log 3500.
              recordIndexEvent.setEndTimeMs(syncInfo.getUpdateTime());

              RecordsSemanticSearchProductMetricsLogger.recordIndexJobDuration(recordIndexEvent.getEndTimeMs() - recordIndexEvent.getStartTimeMs());
              RecordsSemanticSearchProductMetricsLogger.recordSuccessDocumentCount(syncInfo.getSuccessCount());
              RecordsSemanticSearchProductMetricsLogger.recordFailedDocumentCount(syncInfo.getFailedCount());
            }
            // Counts are copied on every successful poll, including while the status is still
            // IN_PROGRESS. The stored event therefore shows partial progress while its status
            // stays RUNNING and it is polled again.
            recordIndexEvent.setSuccessCount(syncInfo.getSuccessCount());
            recordIndexEvent.setFailedCount(syncInfo.getFailedCount());
            recordIndexEvent.setInProgressCount(syncInfo.getInProgressCount());
            // Saving a COMPLETED or FAILED status is what drops the event from the next RUNNING
            // query and lets the loop end.
            recordIndexEventService.update(recordIndexEvent);

          } else if (indexStatusResponse instanceof KnowledgeBaseFeatureErrorResponse) {
            //if we're unable to get the job updates when the job is done we stop tracking this job and consider it failed
            recordIndexEvent.setStatus(RecordIndexEventStatus.FAILED);
            // No service time is available here, so the local clock supplies the end time; no
            // counts or metrics are recorded on this path.
            recordIndexEvent.setEndTimeMs(Instant.now().toEpochMilli());
            recordIndexEventService.update(recordIndexEvent);
          }
        }
      }

      // Reloaded after each pass so that the while condition sees the events finished above.
      inProgressRecordIndexEvents = getInProgressIndexEvents();
    }
  }

  /**
   * Returns false while the event still has work pending in any of three places: the record type's
   * map entry waiting to be batched under the same sync id, a batch in the record deque, or a
   * document in the upload deque.
   */
  private boolean isIndexRequestDoneUploading(RecordIndexEvent indexEvent) {
    // When all three collections are empty nothing can be pending, so the per-event scans are
    // skipped.
    if (indexableRecordTypes.isEmpty() && indexableRecordsQueue.isEmpty() && documentPathQueue.isEmpty()) {
      return true;
    }
    String recordTypeUuid = indexEvent.getReplicaLoadEvent().getRecordTypeUuid();
    Long syncId = indexEvent.getReplicaLoadEvent().getId();
    RecordsSemanticSearchIndex pendingRequest = indexableRecordTypes.get(recordTypeUuid);
    // The map holds at most one request per record type UUID; a request with a different sync id
    // belongs to another load and does not hold back this event.
    if (pendingRequest != null && Objects.equals(pendingRequest.getSyncId(), syncId)) {
      return false;
    }

    // Each queued batch is matched to this event by the id of the index event it carries.
    if (indexableRecordsQueue.stream()
        .anyMatch(indexRequest -> Objects.equals(indexRequest.getIndexEvent().getId(), indexEvent.getId()))) {
      return false;
    }

    // noneMatch returns true for an empty deque; equals is called on getIndexEventId, so that id
    // must not be null.
    return documentPathQueue.stream()
        .noneMatch(uploadRequest -> uploadRequest.getIndexEventId().equals(indexEvent.getId()));
  }

  /**
   * Only RUNNING events count as in progress here; events with any other status are never polled.
   */
  private List<RecordIndexEvent> getInProgressIndexEvents() {
    return recordIndexEventService.getAllByStatus(RecordIndexEventStatus.RUNNING);
  }
}
