/*
 * Turns queued record type ids into index batch requests. Each pass takes an id from the type
 * queue, looks up the pending entry for that id in the shared map and, when the REST client
 * reports the AI skill accessible, gets the requests from the batch generator and offers them to
 * the record deque. The map entry is then removed whatever the outcome, and that removal is how
 * the status poller learns batching for the type is over. The loop runs until the thread's
 * interrupt flag is set.
 */
package com.torneno.semanticsearch.indexing;

import com.torneno.documentChat.api.RecordsSemanticSearchRestClient;
import com.torneno.semanticsearch.models.RecordsSemanticSearchIndex;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexableRecordBatchProducer implements Runnable {

  private static final Logger LOG = LoggerFactory.getLogger(IndexableRecordBatchProducer.class);

  private final Map<String, RecordsSemanticSearchIndex> indexableRecordTypes;
  private final BlockingQueue<String> indexableRecordTypesQueue;
  private final BlockingDeque<RecordsSemanticSearchIndex> indexableRecordsQueue;
  private final RecordBatchGenerator recordBatchGenerator;
  private RecordsSemanticSearchRestClient recordsSemanticSearchRestClient;

  public IndexableRecordBatchProducer(
      final Map<String, RecordsSemanticSearchIndex> indexableRecordTypes,
      final BlockingQueue<String> indexableRecordTypesQueue,
      final BlockingDeque<RecordsSemanticSearchIndex> indexableRecordsQueue,
      final RecordBatchGenerator recordBatchGenerator,
      RecordsSemanticSearchRestClient recordsSemanticSearchRestClient) {
    this.indexableRecordTypes = indexableRecordTypes;
    this.indexableRecordTypesQueue = indexableRecordTypesQueue;
    this.indexableRecordsQueue = indexableRecordsQueue;
    this.recordBatchGenerator = recordBatchGenerator;
    this.recordsSemanticSearchRestClient = recordsSemanticSearchRestClient;
  }

  @Override
  public void run() {
    while (!isInterrupted()) {
      String recordTypeId;
      try {
        recordTypeId = indexableRecordTypesQueue.take();
      } catch (InterruptedException e) {
        // Restoring the flag lets the while check see the interrupt and stop the loop.
        Thread.currentThread().interrupt();
        continue;
      }

      RecordsSemanticSearchIndex entry = indexableRecordTypes.get(recordTypeId);
      // An id with no map entry is skipped without queuing anything.
      if (entry == null) {
        continue;
      }
      try {
        // When the skill is not accessible nothing is queued, but the finally block still removes
        // the entry.
        if (recordsSemanticSearchRestClient.isAiSkillAccessible()) {
          List<RecordsSemanticSearchIndex> indexRequests = recordBatchGenerator.getRecordIdentifierQueue(entry);
          for (RecordsSemanticSearchIndex request : indexRequests) {
            boolean entryAdded = false;
            int tries = 0;
            // Each offer waits up to 6 seconds. After 10 timed-out attempts, about 60 seconds in
            // all, the request is left unqueued and the next one is tried.
            while (!entryAdded && tries < 10) {
              try {
                entryAdded = indexableRecordsQueue.offer(request, 6L, TimeUnit.SECONDS);
                tries++;
              } catch (InterruptedException e) {
                // This breaks only the retry loop; the flag stays set, so the outer loop stops
                // after the finally block runs.
                Thread.currentThread().interrupt();
                break;
              }
            }
          }
        }
      } catch (Exception e) {
        // Any exception from the accessibility check, the generator or the queuing is logged with
        // the record type id, and the loop carries on.
        LOG.error(String.format("Unable to queue index requests for record type %s", recordTypeId), e);
      } finally {
        // Removal always runs, even on failure, so IndexStatusPoller stops treating this record
        // type as pending. Only this entry is removed, not a newer request queued meanwhile.
        indexableRecordTypes.computeIfPresent(recordTypeId, (id, pending) -> pending == entry ? null : pending);
      }
    }
  }

  public boolean isInterrupted() {
    return Thread.currentThread().isInterrupted();
  }
}
