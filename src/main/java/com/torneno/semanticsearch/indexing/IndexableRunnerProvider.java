/*
 * Holds the shared record, event, content, toggle and configuration services and builds the three
 * pipeline stages: a batch producer, the record producer and a consumer. Services are injected
 * once in the constructor, while queues, the documents directory and the REST client are passed on
 * each call. A caller links the stages by passing the same deque instance to the stage that fills
 * it and the stage that drains it.
 */
package com.torneno.semanticsearch.indexing;

import com.torneno.documentChat.api.RecordsSemanticSearchRestClient;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.recordindexevent.service.RecordIndexEventService;
import com.torneno.record.service.RecordDataReadService;
import com.torneno.record.service.RecordTypeService;
import com.torneno.semanticsearch.config.RecordsSemanticSearchConfiguration;
import com.torneno.semanticsearch.models.PresignedRecordUploadRequest;
import com.torneno.semanticsearch.models.RecordsSemanticSearchIndex;
import com.torneno.suiteapi.content.ContentService;

import java.io.File;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.function.Supplier;

public class IndexableRunnerProvider {

  private final RecordDataReadService recordDataReadService;
  private final RecordTypeService recordTypeService;
  private final RecordIndexEventService recordIndexEventService;
  /**
   * Passed only to the batch producer; the record producer gets the remaining services.
   */
  private final RecordBatchGenerator recordBatchGenerator;
  private final Supplier<ContentService> contentServiceSupplier;
  private final FeatureToggleClient featureToggleClient;
  private final RecordsSemanticSearchConfiguration recordsSemanticSearchConfiguration;


  public IndexableRunnerProvider(RecordDataReadService recordDataReadService,
      RecordTypeService recordTypeService,
      RecordIndexEventService recordIndexEventService,
      RecordBatchGenerator recordBatchGenerator,
      Supplier<ContentService> contentServiceSupplier,
      FeatureToggleClient featureToggleClient,
      RecordsSemanticSearchConfiguration recordsSemanticSearchConfiguration) {
    this.recordDataReadService = recordDataReadService;
    this.recordTypeService = recordTypeService;
    this.recordIndexEventService = recordIndexEventService;
    this.recordBatchGenerator = recordBatchGenerator;
    this.contentServiceSupplier = contentServiceSupplier;
    this.featureToggleClient = featureToggleClient;
    this.recordsSemanticSearchConfiguration = recordsSemanticSearchConfiguration;
  }

  /**
   * Builds a new batch producer on each call; it gets the record-type map, both queues, the batch
   * generator and the REST client, but none of the other services.
   */
  public IndexableRecordBatchProducer getIndexableRecordBatchProducer(
      Map<String, RecordsSemanticSearchIndex> indexableRecordTypes,
      BlockingQueue<String> indexableRecordTypesQueue,
      BlockingDeque<RecordsSemanticSearchIndex> indexableRecordsQueue,
      RecordsSemanticSearchRestClient recordsSemanticSearchRestClient
  ) {
    return new IndexableRecordBatchProducer(indexableRecordTypes,
        indexableRecordTypesQueue,
        indexableRecordsQueue,
        recordBatchGenerator, recordsSemanticSearchRestClient
    );
  }

  /**
   * Builds a new record producer on each call, which creates its own pre-signed path transformer;
   * the injected services are the same instances for every producer made here.
   */
  public IndexableRecordProducer getIndexableRecordProducer(
      BlockingDeque<RecordsSemanticSearchIndex> indexableRecordsQueue,
      BlockingDeque<PresignedRecordUploadRequest> documentPathQueue,
      File documentsDir,
      RecordsSemanticSearchRestClient recordsSemanticSearchRestClient
  ) {
    return new IndexableRecordProducer(
        indexableRecordsQueue,
        documentPathQueue,
        documentsDir,
        recordsSemanticSearchRestClient,
        recordDataReadService,
        recordTypeService,
        recordIndexEventService,
        contentServiceSupplier,
        featureToggleClient,
        recordsSemanticSearchConfiguration
    );
  }

  /**
   * The consumer gets only the upload-request deque and the REST client, and none of the injected
   * services.
   */
  public IndexableRecordConsumer getIndexableRecordConsumer(
      BlockingDeque<PresignedRecordUploadRequest> documentPathQueue,
      RecordsSemanticSearchRestClient recordsSemanticSearchRestClient
  ) {
    return new IndexableRecordConsumer(documentPathQueue, recordsSemanticSearchRestClient);
  }
}
