package com.torneno.semanticsearch.indexing;

import com.torneno.documentChat.api.RecordsSemanticSearchRestClient;
import com.torneno.record.recordindexevent.service.RecordIndexEventService;
import com.torneno.semanticsearch.config.RecordsSemanticSearchConfiguration;
import com.torneno.semanticsearch.models.PresignedRecordUploadRequest;
import com.torneno.semanticsearch.models.RecordsSemanticSearchIndex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Runs indexing as four thread pools connected by shared queues: batch producers, record
 * producers, record consumers and one status poller. Every new request tops the pools back up to
 * their configured sizes.
 */
public class ThreadedIndexingService {

    /**
     * Capacity of indexableRecordsQueue. Once 100,000 batches are waiting, inserts block or fail
     * until a consumer takes some.
     */
    private static final Integer MAX_CONCURRENT_RECORD_BATCHES = 100_000;

    private final IndexableRunnerProvider indexableRunnerProvider;
    private final RecordBatchGenerator recordBatchGenerator;
    private final RecordsSemanticSearchConfiguration configuration;
    private final RestClientProvider restClientProvider;
    private final RecordIndexEventService recordIndexEventService;

    private final Map<String, RecordsSemanticSearchIndex> indexableRecordTypes;
    private final BlockingQueue<String> indexableRecordTypesQueue;
    private final BlockingDeque<RecordsSemanticSearchIndex> indexableRecordsQueue;
    private final BlockingDeque<PresignedRecordUploadRequest> documentPathQueue;

    private RecordsSemanticSearchRestClient indexableRecordBatchProducerClient;
    private RecordsSemanticSearchRestClient indexableRecordProducerClient;
    private RecordsSemanticSearchRestClient indexableRecordConsumerClient;
    private RecordsSemanticSearchRestClient indexStatusPollerClient;

    private File tempDirectory;

    private ExecutorService indexableRecordBatchProducerService;
    private ExecutorService indexableRecordProducerService;
    private ExecutorService indexableRecordConsumerService;
    private ExecutorService indexStatusPollerService;

    /**
     * Constructor for ThreadedIndexingService
     *
     * @param indexableRunnerProvider provides indexable runners for orchestrating HTTP requests
     * @param recordBatchGenerator provides batches of record indices
     * @param configuration configuration that determines various thread counts used
     * @param restClientProvider wrapper to generate concrete rest clients for the indexing threads to use
     * @param recordIndexEventService service passed to the index status poller
     */
    public ThreadedIndexingService(
            IndexableRunnerProvider indexableRunnerProvider,
            RecordBatchGenerator recordBatchGenerator,
            RecordsSemanticSearchConfiguration configuration,
            RestClientProvider restClientProvider,
            RecordIndexEventService recordIndexEventService
    ) {
        this.indexableRunnerProvider = indexableRunnerProvider;
        this.recordBatchGenerator = recordBatchGenerator;
        this.configuration = configuration;
        this.restClientProvider = restClientProvider;
        this.recordIndexEventService = recordIndexEventService;

        indexableRecordTypes = new ConcurrentHashMap<>();
        indexableRecordTypesQueue = new LinkedBlockingQueue<>();
        indexableRecordsQueue = new LinkedBlockingDeque<>(MAX_CONCURRENT_RECORD_BATCHES);
        // The capacity bounds how many upload requests can wait at once. LinkedBlockingDeque
        // rejects a capacity below 1, so this setting must be positive.
        documentPathQueue = new LinkedBlockingDeque<>(
                configuration.getNumberOfConcurrentRecordsIndexed()
        );
    }

    /**
     * Uses the given map and queues as they are instead of creating new ones.
     */
    public ThreadedIndexingService(
            IndexableRunnerProvider indexableRunnerProvider,
            RecordBatchGenerator recordBatchGenerator,
            RecordsSemanticSearchConfiguration configuration,
            RestClientProvider restClientProvider,
            RecordIndexEventService recordIndexEventService,
            Map<String, RecordsSemanticSearchIndex> indexableRecordTypes,
            BlockingQueue<String> indexableRecordTypesQueue,
            BlockingDeque<RecordsSemanticSearchIndex> indexableRecordsQueue,
            BlockingDeque<PresignedRecordUploadRequest> documentPathQueue
    ) {
        this.indexableRunnerProvider = indexableRunnerProvider;
        this.recordBatchGenerator = recordBatchGenerator;
        this.configuration = configuration;
        this.restClientProvider = restClientProvider;
        this.recordIndexEventService = recordIndexEventService;

        this.indexableRecordTypes = indexableRecordTypes;
        this.indexableRecordTypesQueue = indexableRecordTypesQueue;
        this.indexableRecordsQueue = indexableRecordsQueue;
        this.documentPathQueue = documentPathQueue;
    }

    /**
     * Add a new index requests to the queue along with a list of records
     * If the existing queue is not empty add new unique record type to the queue
     * Then start indexing and polling
     *
     * @param request new indexing request to add to the queue
     */
    public synchronized boolean addIndexRequest(RecordsSemanticSearchIndex request) {
        try {
            String recordTypeUuid = request.getRecordTypeUuid();

            // If there's no more indices to process, re-init the MAP tracking indexable record types.
            // While batch producers run, an entry missing from the queue is one a producer holds.
            if (indexableRecordTypesQueue.isEmpty() && !indexableRecordTypes.keySet().isEmpty()
                && (indexableRecordBatchProducerService == null || indexableRecordBatchProducerService.isTerminated())) {
                indexableRecordTypes.clear();
            }

            // A record type still queued is merged rather than queued again. If both requests
            // list identifiers, they are combined. A request with no identifiers turns the entry
            // into a whole-type index. An entry that already covers the whole type stays as it is.
            // An entry a batch producer already holds is replaced, and the record type queued again.
            if (indexableRecordTypes.containsKey(recordTypeUuid) && indexableRecordTypesQueue.contains(recordTypeUuid)) {
                if (
                    !request.getRecordIdentifiers().isEmpty() &&
                    !indexableRecordTypes.get(recordTypeUuid).getRecordIdentifiers().isEmpty()
                ) {
                    indexableRecordTypes.get(recordTypeUuid).getRecordIdentifiers().addAll(request.getRecordIdentifiers());
                } else if (
                    request.getRecordIdentifiers().isEmpty() &&
                    !indexableRecordTypes.get(recordTypeUuid).getRecordIdentifiers().isEmpty()
                ) {
                    indexableRecordTypes.get(recordTypeUuid).clearRecordIdentifiers();
                }
            } else {
                // Each record type UUID is in the queue at most once.
                indexableRecordTypes.put(recordTypeUuid, request);
                indexableRecordTypesQueue.add(recordTypeUuid);
            }

            // The pools are checked and topped up on every request. An IOException can only come
            // from creating the temporary directory, and it makes this method return false.
            startIndexing();
            startPolling();
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    /**
     * Orchestrates starting indexing threads, always begins new index requests
     */
    void startIndexing() throws IOException {
        // The directory is recreated if it was deleted. This must happen before the record
        // producers are built, because they receive tempDirectory.
        if (tempDirectory == null || !tempDirectory.exists()) {
            tempDirectory = Files.createTempDirectory("record_indexing").toFile();
        }

        batchRecordRequests();
        producePresignedRecordUploadRequests();
        uploadPresignedRecordRequests();
    }

    /**
     * If the thread pool is not started, start it And
     * Check if thread# is lower than expected, add more threads to the pool.
     */
    private void batchRecordRequests() {
        // A pool that was never created or has been shut down is replaced with a new one.
        if (
            indexableRecordBatchProducerService == null ||
            indexableRecordBatchProducerService.isShutdown() ||
            indexableRecordBatchProducerService.isTerminated()
        ) {
            indexableRecordBatchProducerService = Executors.newFixedThreadPool(
                    configuration.getNumberOfIndexableRecordBatchProducerThreads()
            );
        }

        // One client is created lazily and shared by every thread in this stage.
        if (indexableRecordBatchProducerClient == null) {
            indexableRecordBatchProducerClient = restClientProvider.getRecordsSemanticSearchRestClient();
        }

        // Submits only the missing runners. For example, with 4 configured and 1 active, 3 are
        // submitted. getActiveCount ignores tasks still waiting in the pool's queue, so those are
        // not counted.
        for (
            int i = ((ThreadPoolExecutor) indexableRecordBatchProducerService).getActiveCount();
            i < configuration.getNumberOfIndexableRecordBatchProducerThreads();
            i++
        ) {
            IndexableRecordBatchProducer indexableRecordBatchProducer = indexableRunnerProvider.getIndexableRecordBatchProducer(
                    indexableRecordTypes,
                    indexableRecordTypesQueue,
                    indexableRecordsQueue,
                    indexableRecordBatchProducerClient
            );
            try {
                indexableRecordBatchProducerService.execute(indexableRecordBatchProducer);
            } catch (RejectedExecutionException ignored) {
                // no-op as when the pool is terminated the tasks are not executed and throw this exception
            }
        }
    }

    /**
     * If the thread pool is not started, start it And
     * Check if thread# is lower than expected, add more threads to the pool.
     */
    private void producePresignedRecordUploadRequests() {
        if (
            indexableRecordProducerService == null ||
            indexableRecordProducerService.isShutdown() ||
            indexableRecordProducerService.isTerminated()
        ) {
            indexableRecordProducerService = Executors.newFixedThreadPool(
                    configuration.getNumberOfIndexableRecordProducerThreads()
            );
        }

        // One client is created lazily and shared by every record producer.
        if (indexableRecordProducerClient == null) {
            indexableRecordProducerClient = restClientProvider.getRecordsSemanticSearchRestClient();
        }

        // Same top-up rule as the batch producers: the count starts at the number of active
        // threads.
        for (
            int i = ((ThreadPoolExecutor) indexableRecordProducerService).getActiveCount();
            i < configuration.getNumberOfIndexableRecordProducerThreads();
            i++
        ) {
            IndexableRecordProducer indexableRecordProducer = indexableRunnerProvider.getIndexableRecordProducer(
                    indexableRecordsQueue,
                    documentPathQueue,
                    tempDirectory,
                    indexableRecordProducerClient
            );
            try {
                indexableRecordProducerService.execute(indexableRecordProducer);
            } catch (RejectedExecutionException ignored) {
                // no-op as when the pool is terminated the tasks are not executed and throw this exception
            }
        }
    }

    /**
     * If the thread pool is not started, start it And
     * Check if thread# is lower than expected, add more threads to the pool.
     */
    private void uploadPresignedRecordRequests() {
        if (
            indexableRecordConsumerService == null ||
            indexableRecordConsumerService.isShutdown() ||
            indexableRecordConsumerService.isTerminated()
        ) {
            indexableRecordConsumerService = Executors.newFixedThreadPool(
                    configuration.getNumberOfIndexableRecordConsumerThreads()
            );
        }

        // One client is created lazily and shared by every consumer.
        if (indexableRecordConsumerClient == null) {
            indexableRecordConsumerClient = restClientProvider.getRecordsSemanticSearchRestClient();
        }

        // Same top-up rule: only the missing consumers are submitted.
        for (
            int i = ((ThreadPoolExecutor) indexableRecordConsumerService).getActiveCount();
            i < configuration.getNumberOfIndexableRecordConsumerThreads();
            i++
        ) {
            IndexableRecordConsumer indexableRecordConsumer = indexableRunnerProvider.getIndexableRecordConsumer(
                    documentPathQueue,
                    indexableRecordConsumerClient
            );
            try {
                indexableRecordConsumerService.execute(indexableRecordConsumer);
            } catch (RejectedExecutionException ignored) {
                // when the pool is terminated the tasks are not executed, and it throws this exception
            }
        }
    }

    /**
     * If the thread pool is not started, or has stopped, start it and submit a status poller if none is running
     */
    void startPolling() {
        if (
            indexStatusPollerService == null ||
            indexStatusPollerService.isShutdown() ||
            indexStatusPollerService.isTerminated()
        ) {
            indexStatusPollerService = Executors.newFixedThreadPool(
                    configuration.getNumberOfIndexStatusPollerThreads()
            );
        }

        if (indexStatusPollerClient == null) {
            indexStatusPollerClient = restClientProvider.getRecordsSemanticSearchRestClient();
        }

        // A poller is submitted only when none is active, and at most one per call, whatever the
        // configured pool size.
        if (((ThreadPoolExecutor) indexStatusPollerService).getActiveCount() == 0) {
            IndexStatusPoller indexStatusPoller = new IndexStatusPoller(
                    indexStatusPollerClient,
                    recordIndexEventService,
                    configuration,
                    indexableRecordTypes,
                    indexableRecordsQueue,
                    documentPathQueue
            );
            indexStatusPollerService.execute(indexStatusPoller);
        }
    }

    /**
     * Returns the live map, so changes made by the caller affect the indexing threads.
     */
    public Map<String, RecordsSemanticSearchIndex> getIndexableRecordTypes() {
        return indexableRecordTypes;
    }

    public BlockingQueue<String> getIndexableRecordTypesQueue() {
        return indexableRecordTypesQueue;
    }
}
