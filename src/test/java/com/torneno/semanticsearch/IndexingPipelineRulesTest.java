/*
 * Checks the indexing pipeline parts taken from a started host. RecordBatchGenerator must split
 * requests into batches of ten. ThreadedIndexingService must merge requests per record type in its
 * pending map and queue. The runnables from IndexableRunnerProvider must end on interrupt.
 * IndexStatusPoller must close index events by the status that the REST client reports. Several
 * tests hand the service or poller their own maps and queues, or override one queue method or
 * getIndexStatus, so they can pause a worker thread or script its answers. Latches pass control
 * between the test thread and the worker at exact points.
 */
package com.torneno.semanticsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.documentChat.api.RecordsSemanticSearchRestClient;
import com.torneno.documentChat.models.knowledgeBase.GetIndexStatusSuccessResponse;
import com.torneno.documentChat.models.knowledgeBase.KnowledgeBaseFeatureErrorResponse;
import com.torneno.documentChat.models.knowledgeBase.KnowledgeBaseFeatureResponse;
import com.torneno.documentChat.models.knowledgeBase.SyncInfo;
import com.torneno.example.ExampleHost;
import com.torneno.record.recordindexevent.RecordIndexEvent;
import com.torneno.record.recordindexevent.RecordIndexEventStatus;
import com.torneno.record.recordindexevent.service.RecordIndexEventService;
import com.torneno.record.replicaloadevent.ReplicaLoadEvent;
import com.torneno.record.service.RecordTypeService;
import com.torneno.semanticsearch.config.RecordsSemanticSearchConfiguration;
import com.torneno.semanticsearch.indexing.IndexStatusPoller;
import com.torneno.semanticsearch.indexing.IndexableRunnerProvider;
import com.torneno.semanticsearch.indexing.RecordBatchGenerator;
import com.torneno.semanticsearch.indexing.RestClientProvider;
import com.torneno.semanticsearch.indexing.ThreadedIndexingService;
import com.torneno.semanticsearch.models.RecordsSemanticSearchIndex;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class IndexingPipelineRulesTest extends HostTestSupport {
    /**
     * Builds a request with an optional sync id. With no identifiers the set is empty, which the
     * batching test below shows means the whole record type. List.of rejects a null identifier.
     */
    private static RecordsSemanticSearchIndex request(String recordType, Long syncId, Object... identifiers) {
        return RecordsSemanticSearchIndex.builder(recordType, syncId)
            .recordIdentifiers(new HashSet<>(List.of(identifiers))).build();
    }

    /** The host's indexing service parts, on the given map and queues. */
    private static ThreadedIndexingService service(ExampleHost host, Map<String, RecordsSemanticSearchIndex> pending,
            BlockingQueue<String> recordTypeQueue, LinkedBlockingDeque<RecordsSemanticSearchIndex> batches) {
        // Only the pending map, the record type queue and the batch deque come from the caller, so
        // a test can inspect or block them. The last deque, capped at 30 entries, is created fresh
        // for each service.
        return new ThreadedIndexingService(bean(host, IndexableRunnerProvider.class),
            bean(host, RecordBatchGenerator.class), bean(host, RecordsSemanticSearchConfiguration.class),
            bean(host, RestClientProvider.class), bean(host, RecordIndexEventService.class), pending, recordTypeQueue,
            batches, new LinkedBlockingDeque<>(30));
    }

    @Test
    void givenIdentifiersAreSplitIntoBatchesOfTen() {
        RecordBatchGenerator generator = bean(start(DATA), RecordBatchGenerator.class);
        RecordIndexEvent event = new RecordIndexEvent(9L, 0L);
        // Twenty-three identifiers, 1 to 23, under sync id 4.
        RecordsSemanticSearchIndex request = request("case", 4L, IntStream.rangeClosed(1, 23).boxed().toArray());
        request.setIndexEvent(event);

        List<RecordsSemanticSearchIndex> batches = generator.getRecordIdentifierQueue(request);

        // 23 splits as 10 + 10 + 3: full batches of ten, with the remainder in the last batch.
        assertEquals(List.of(10, 10, 3), batches.stream().map(batch -> batch.getRecordIdentifiers().size()).toList());
        // The union equals the 23 requested identifiers, and the batch sizes sum to 23, so no
        // identifier is lost or repeated across batches.
        assertEquals(request.getRecordIdentifiers(), batches.stream().flatMap(batch -> batch.getRecordIdentifiers().stream())
            .collect(Collectors.toSet()));
        // Each batch keeps the request's sync id and the very same event object.
        batches.forEach(batch -> {
            assertEquals(4L, batch.getSyncId());
            assertSame(event, batch.getIndexEvent());
        });
        // A record type the host does not know yields an empty list, not an exception.
        assertTrue(generator.getRecordIdentifierQueue(request("unknown", null)).isEmpty());
    }

    @Test
    void aWholeTypeIsReadPageByPageAndBatched() throws Exception {
        ExampleHost host = start(DATA);
        List<Map<String, Object>> rows = bean(host, RecordTypeService.class).getByUuid_readOnly("plain").getDefinition().getRows();
        rows.clear();
        // Replaces the type's rows with 12,001 ids, so a whole-type request must read every row of
        // a large type.
        IntStream.rangeClosed(1, 12_001).forEach(id -> rows.add(Map.of("id", id)));

        List<RecordsSemanticSearchIndex> batches = bean(host, RecordBatchGenerator.class)
            .getRecordIdentifierQueue(request("plain", null));

        // 12,001 identifiers in batches of ten give 1,200 full batches plus one batch holding a
        // single id, 1,201 in all.
        assertEquals(1201, batches.size());
        assertEquals(IntStream.rangeClosed(1, 12_001).boxed().collect(Collectors.toSet()),
            batches.stream().flatMap(batch -> batch.getRecordIdentifiers().stream()).collect(Collectors.toSet()));
    }

    @Test
    void requestsForAPendingRecordTypeAreMerged() {
        ExampleHost host = start(DATA);
        Map<String, RecordsSemanticSearchIndex> pending = new HashMap<>();
        // take parks forever on a latch that nothing counts down. Any thread taking from this
        // queue never removes a type, so the queue keeps exactly what the service added. The
        // return is never reached.
        BlockingQueue<String> recordTypeQueue = new LinkedBlockingQueue<>() {
            @Override
            public String take() throws InterruptedException {
                new CountDownLatch(1).await();
                return null;
            }
        };
        ThreadedIndexingService service = service(host, pending, recordTypeQueue, new LinkedBlockingDeque<>());
        // Entry placed directly in the map without going through the queue; the asserts expect it
        // to be gone once the requests below arrive.
        pending.put("stale", request("stale", null));

        // The first t1 request is accepted, and the next merges into it: {1,2} plus {3} gives
        // {1,2,3}.
        assertTrue(service.addIndexRequest(request("t1", null, 1, 2)));
        service.addIndexRequest(request("t1", null, 3));
        service.addIndexRequest(request("t2", null, 1));
        // An empty set means the whole type. So t2's {1} followed by a whole-type request becomes
        // whole-type (empty), and t3 stays whole-type when {5} arrives after it, the same result
        // in the other order.
        service.addIndexRequest(request("t2", null));
        service.addIndexRequest(request("t3", null));
        service.addIndexRequest(request("t3", null, 5));

        assertFalse(pending.containsKey("stale"));
        assertEquals(Set.of(1, 2, 3), pending.get("t1").getRecordIdentifiers());
        assertEquals(Set.of(), pending.get("t2").getRecordIdentifiers());
        assertEquals(Set.of(), pending.get("t3").getRecordIdentifiers());
        // Each type is queued once, in first-arrival order, even though each got two requests.
        assertEquals(List.of("t1", "t2", "t3"), new ArrayList<>(recordTypeQueue));
    }

    @Test
    void requestsArrivingWhileABatchProducerHoldsARecordTypeAreAllIndexed() throws Exception {
        set(CONFIG + "numberOfIndexableRecordBatchProducerThreads", "1");
        // The setting above limits the pipeline to one batch-producer thread, so blocking that
        // thread inside offer halts all batch production while the requests below arrive.
        ExampleHost host = start(DATA);
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // offer signals held and then waits for release, pinning the producer thread after it has
        // built its first batch and before the batch is enqueued.
        LinkedBlockingDeque<RecordsSemanticSearchIndex> batches = new LinkedBlockingDeque<>() {
            @Override
            public boolean offer(RecordsSemanticSearchIndex batch, long timeout, TimeUnit unit) throws InterruptedException {
                held.countDown();
                release.await();
                return super.offer(batch, timeout, unit);
            }
        };
        // Concurrent map, because the producer thread and the test thread both use it here.
        Map<String, RecordsSemanticSearchIndex> pending = new ConcurrentHashMap<>();
        ThreadedIndexingService service = service(host, pending, new LinkedBlockingQueue<>(), batches);
        service.addIndexRequest(request("case", null, 1));
        // From here on the producer holds the "case" request for record 1.
        held.await();

        service.addIndexRequest(request("note", null, 7));
        // The test expects "case" in the pending map while its batch is held, before the second
        // case request is added.
        assertTrue(pending.containsKey("case"));
        service.addIndexRequest(request("case", null, 2));
        release.countDown();

        // Polls until case records 1 and 2 and note record 7 all exist, showing that requests
        // added during the hold are not dropped.
        await(() -> Optional.of(host.objects().keySet())
            .filter(paths -> paths.containsAll(List.of("case/1/record.csv", "case/2/record.csv", "note/7/record.csv"))));
    }

    @Test
    void indexingThreadsStopWhenInterrupted() throws Exception {
        ExampleHost host = start(DATA);
        IndexableRunnerProvider provider = bean(host, IndexableRunnerProvider.class);
        RecordsSemanticSearchRestClient client = bean(host, RestClientProvider.class).getRecordsSemanticSearchRestClient();
        // Each runner gets empty queues, so its first blocking read has nothing to take. The loop
        // waits for that, interrupts the thread, and expects it to end within five seconds.
        for (Runnable runner : List.of(
            provider.getIndexableRecordBatchProducer(new HashMap<>(), new LinkedBlockingQueue<>(), new LinkedBlockingDeque<>(), client),
            provider.getIndexableRecordProducer(new LinkedBlockingDeque<>(), new LinkedBlockingDeque<>(), knowledgeBase.toFile(), client),
            provider.getIndexableRecordConsumer(new LinkedBlockingDeque<>(), client))) {
            Thread thread = new Thread(runner);
            thread.start();
            // Spins until the thread is parked, so the interrupt hits a blocked call and not a
            // thread that has yet to start waiting.
            while (thread.getState() != Thread.State.WAITING) {
                Thread.onSpinWait();
            }

            thread.interrupt();
            thread.join(5000);

            assertFalse(thread.isAlive());
        }
    }

    @Test
    void pollerClosesEachEventByTheStatusTheKnowledgeBaseReports() {
        set(CONFIG + "indexStatusPollIntervalInSeconds", "0");
        RecordIndexEventService events = new RecordIndexEventService();
        RecordIndexEvent succeeded = events.get(events.create(1000));
        RecordIndexEvent failed = events.get(events.create(1000));
        RecordIndexEvent lost = events.get(events.create(1000));
        RecordIndexEvent slow = events.get(events.create(1000));
        // Scripted answers per event id, consumed in order by remove(). "slow" answers IN_PROGRESS
        // first and then SUCCESS, so it must be polled twice. An extra call for any id throws,
        // because its deque is then empty.
        Map<Long, Queue<KnowledgeBaseFeatureResponse>> answers = Map.of(
            succeeded.getId(), new ArrayDeque<>(List.of(status("SUCCESS", 4500L, 3))),
            failed.getId(), new ArrayDeque<>(List.of(status("FAILED", 2000L, 0))),
            lost.getId(), new ArrayDeque<>(List.of(new KnowledgeBaseFeatureErrorResponse(new IllegalStateException()))),
            slow.getId(), new ArrayDeque<>(List.of(status("IN_PROGRESS", 1500L, 1), status("SUCCESS", 3000L, 5))));
        // Client built with null constructor arguments; getIndexStatus is overridden to hand out
        // the scripted answers.
        RecordsSemanticSearchRestClient client = new RecordsSemanticSearchRestClient(null, null, null, null, null) {
            @Override
            public KnowledgeBaseFeatureResponse getIndexStatus(Long indexEventId) {
                return answers.get(indexEventId).remove();
            }
        };
        Map<String, Long> metricsBefore = ProductMetricsAggregatedDataCollector.getData();

        // run is called on the test thread with a zero poll interval and is expected to return
        // once all four events are closed, so the asserts follow directly.
        new IndexStatusPoller(client, events, new RecordsSemanticSearchConfiguration(), new HashMap<>(),
            new LinkedBlockingDeque<>(), new LinkedBlockingDeque<>()).run();

        assertEquals(RecordIndexEventStatus.COMPLETED, succeeded.getStatus());
        // The end time is the reported update time (4500), not the local clock.
        assertEquals(4500L, succeeded.getEndTimeMs());
        assertEquals(3, succeeded.getSuccessCount());
        assertEquals(RecordIndexEventStatus.FAILED, failed.getStatus());
        // An error response closes the event as FAILED with an end time but no success count.
        assertEquals(RecordIndexEventStatus.FAILED, lost.getStatus());
        assertNotNull(lost.getEndTimeMs());
        assertNull(lost.getSuccessCount());
        assertEquals(RecordIndexEventStatus.COMPLETED, slow.getStatus());
        assertEquals(5, slow.getSuccessCount());
        Map<String, Long> metrics = ProductMetricsAggregatedDataCollector.getData();
        // Two successes (succeeded and slow). Only one of the two FAILED events adds to the failed
        // counter.
        assertEquals(2, metrics.get("record.smartSearch.index.success") - metricsBefore.getOrDefault("record.smartSearch.index.success", 0L));
        assertEquals(1, metrics.get("record.smartSearch.index.failed") - metricsBefore.getOrDefault("record.smartSearch.index.failed", 0L));
        // Durations are update time minus the creation value of 1000: 4500−1000 = 3500 for
        // succeeded, 2000−1000 = 1000 for failed, 3000−1000 = 2000 for slow. The lost event adds
        // nothing.
        assertEquals(3500 + 1000 + 2000, metrics.get("record.smartSearch.index.durationMs")
            - metricsBefore.getOrDefault("record.smartSearch.index.durationMs", 0L));
    }

    @Test
    void anEventCompletedWhileThePollerSleepsIsNotPolled() throws Exception {
        CountDownLatch listed = new CountDownLatch(1);
        // Counts down each time the poller lists events by status; the test needs only the first
        // listing, after which the poller uses its default interval.
        RecordIndexEventService events = new RecordIndexEventService() {
            @Override
            public List<RecordIndexEvent> getAllByStatus(RecordIndexEventStatus status) {
                listed.countDown();
                return super.getAllByStatus(status);
            }
        };
        RecordIndexEvent event = events.get(events.create(1000));
        // Any poll returns an error, which would mark the event FAILED. The final assert seeing
        // COMPLETED therefore shows the event was never polled.
        RecordsSemanticSearchRestClient client = new RecordsSemanticSearchRestClient(null, null, null, null, null) {
            @Override
            public KnowledgeBaseFeatureResponse getIndexStatus(Long indexEventId) {
                return new KnowledgeBaseFeatureErrorResponse(new IllegalStateException("polled"));
            }
        };
        Thread poller = new Thread(new IndexStatusPoller(client, events, new RecordsSemanticSearchConfiguration(),
            new HashMap<>(), new LinkedBlockingDeque<>(), new LinkedBlockingDeque<>()));
        poller.start();
        // Blocks until the poller has listed the still-running event.
        listed.await();

        // Completes the event from the test thread while the poller waits out its interval. The
        // join then expects the poller to find nothing open and end on its own.
        event.setStatus(RecordIndexEventStatus.COMPLETED);
        events.update(event);
        poller.join();

        assertEquals(RecordIndexEventStatus.COMPLETED, event.getStatus());
    }

    @Test
    void aPendingDocumentRequestDoesNotStopThePoller() {
        set(CONFIG + "indexStatusPollIntervalInSeconds", "0");
        RecordIndexEventService events = new RecordIndexEventService();
        RecordIndexEvent event = events.get(events.create(1000));
        // Ties the event to a replica load for "case", while the pending map below still holds an
        // unprocessed case request.
        event.setReplicaLoadEvent(new ReplicaLoadEvent(4L, "case", 3L));
        RecordsSemanticSearchRestClient client = new RecordsSemanticSearchRestClient(null, null, null, null, null) {
            @Override
            public KnowledgeBaseFeatureResponse getIndexStatus(Long indexEventId) {
                return status("SUCCESS", 2000L, 3);
            }
        };

        // The pending case request is never consumed, yet run must still return and complete the
        // event.
        new IndexStatusPoller(client, events, new RecordsSemanticSearchConfiguration(),
            new HashMap<>(Map.of("case", request("case", null, 1))), new LinkedBlockingDeque<>(), new LinkedBlockingDeque<>()).run();

        assertEquals(RecordIndexEventStatus.COMPLETED, event.getStatus());
    }

    /**
     * Successful status response. In the tests above, the update time becomes the event's end time
     * and the count becomes its success count.
     */
    private static KnowledgeBaseFeatureResponse status(String status, Long updateTime, int successCount) {
        return new GetIndexStatusSuccessResponse(new SyncInfo(status, updateTime, successCount, 0, 0));
    }
}
