/*
 * Decides whether records semantic search is available and accepts index requests, applying a
 * row-limit gate to requests tied to a sync. A request with a sync id gets a new index event,
 * which is linked to its replica load event. The request is then rejected when the synced row
 * count exceeds the limit for its record type; every other request is handed to the threaded
 * indexing service.
 */
package com.torneno.semanticsearch;

import com.torneno.features.FeatureToggleClient;
import com.torneno.record.recordindexevent.RecordIndexEvent;
import com.torneno.record.recordindexevent.RecordIndexEventStatus;
import com.torneno.record.recordindexevent.service.RecordIndexEventService;
import com.torneno.record.replicaloadevent.ReplicaLoadEvent;
import com.torneno.record.replicaloadevent.service.ReplicaLoadEventService;
import com.torneno.semanticsearch.indexing.ThreadedIndexingService;
import com.torneno.semanticsearch.models.RecordsSemanticSearchIndex;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;

import java.time.Instant;

public class RecordsSemanticSearchServiceImpl extends SemanticSearchServiceImpl implements RecordsSemanticSearchService {
  private final FeatureToggleClient featureToggleClient;
  private final FeatureToggleConfiguration featureToggleConfiguration;
  private final ThreadedIndexingService threadedIndexingService;
  private final ReplicaLoadEventService replicaLoadEventService;
  private final RecordIndexEventService recordIndexEventService;
  private final RecordsSemanticSearchRowLimitCalculator recordsSemanticSearchRowLimit;

  public RecordsSemanticSearchServiceImpl(
      FeatureToggleClient featureToggleClient,
      FeatureToggleConfiguration featureToggleConfiguration,
      ThreadedIndexingService threadedIndexingService,
      ReplicaLoadEventService replicaLoadEventService,
      RecordIndexEventService recordIndexEventService,
      RecordsSemanticSearchRowLimitCalculator recordsSemanticSearchRowLimit
  ) {
    this.featureToggleClient = featureToggleClient;
    this.featureToggleConfiguration = featureToggleConfiguration;
    this.threadedIndexingService = threadedIndexingService;
    this.replicaLoadEventService = replicaLoadEventService;
    this.recordIndexEventService = recordIndexEventService;
    this.recordsSemanticSearchRowLimit = recordsSemanticSearchRowLimit;
  }

  /**
   * All three conditions must hold: the feature toggle, region support inherited from the base
   * service, and either the configuration flag or a cloud site.
   */
  public boolean isRecordsSemanticSearchEnabled() {
    return featureToggleClient.isFeatureEnabled("ae.intelligent-search.records-smart-search") &&
        isKnowledgeBaseRegionSupported() &&
        (featureToggleConfiguration.getBoolean("appian-engineering", false) ||
            ConfigurationFactory.getConfiguration(SuiteConfiguration.class).isCloudSite());
  }

  public boolean index(RecordsSemanticSearchIndex request) {
    // Requests without a sync id skip event creation and the row-limit check and go straight to
    // the indexing queue.
    if (request.getSyncId() != null) {
      Long recordIndexEventId = recordIndexEventService.create(Instant.now().toEpochMilli());
      request.setIndexEvent(recordIndexEventService.get(recordIndexEventId));

      RecordIndexEvent recordIndexEvent = recordIndexEventService.get(recordIndexEventId);
      ReplicaLoadEvent replicaLoadEvent = replicaLoadEventService.get(request.getSyncId());
      replicaLoadEvent.setRecordIndexEvent(recordIndexEvent);
      // The replica load event is linked and saved before the limit check, so the link to the
      // index event persists even when the request is rejected.
      replicaLoadEventService.update(replicaLoadEvent);

      // Only a count strictly above the limit fails: with a limit of 1000, 1000 synced rows
      // proceed to indexing, while 1001 mark the event FAILED, stamp its end time and return false
      // without queueing.
      if (replicaLoadEvent.getTotalSyncedRows().intValue() > recordsSemanticSearchRowLimit.getIndexRowLimitForRecordType(request.getRecordTypeUuid()).intValue()) {
        recordIndexEvent.setStatus(RecordIndexEventStatus.FAILED);
        recordIndexEvent.setEndTimeMs(Instant.now().toEpochMilli());
        recordIndexEventService.update(recordIndexEvent);
        return false;
      }
    }

    // The result reports whether the threaded indexing service accepted the request.
    return threadedIndexingService.addIndexRequest(request);
  }
}
