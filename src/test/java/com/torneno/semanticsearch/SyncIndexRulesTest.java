/*
 * Checks the rules applied before a sync turns into indexing. SemanticSearchIndexAfterSyncObserver
 * must skip types without indexable fields and scheduled syncs of types where those are not
 * indexed. It must also apply the document row limit to immediate syncs only.
 * RecordsSemanticSearchServiceImpl.index must queue requests up to the row limit and fail the
 * index event above it. The enabled check needs the toggle, a supported region and a cloud site.
 * Observer requests land in the indexed slot, and the service's queue is replaced by a list.
 */
package com.torneno.semanticsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.example.ExampleHost;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.recordindexevent.RecordIndexEvent;
import com.torneno.record.recordindexevent.RecordIndexEventStatus;
import com.torneno.record.recordindexevent.service.RecordIndexEventService;
import com.torneno.record.replicaloadevent.ReplicaLoadEvent;
import com.torneno.record.replicaloadevent.service.ReplicaLoadEventService;
import com.torneno.record.service.RecordTypeService;
import com.torneno.record.service.ReplicaLoadCause;
import com.torneno.record.service.SyncedRecordsRowCountQuery;
import com.torneno.record.service.events.RecordSyncEventType;
import com.torneno.record.service.events.SyncEventInfo;
import com.torneno.semanticsearch.indexing.ThreadedIndexingService;
import com.torneno.semanticsearch.models.RecordsSemanticSearchIndex;
import com.torneno.suite.cfg.FeatureToggleConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SyncIndexRulesTest extends HostTestSupport {
    /**
     * Slot written by RecordingSearchService. JUnit creates a new test instance per method, so
     * each test starts with it empty, and tests reset it to null before checking that nothing was
     * indexed.
     */
    private final RecordsSemanticSearchIndex[] indexed = new RecordsSemanticSearchIndex[1];

    @Test
    void observerIndexesOnlyTypesWithIndexableFieldsAndScheduledSyncsWhereEnabled() throws Exception {
        ExampleHost host = start(DATA);
        SemanticSearchIndexAfterSyncObserver observer = observer(host);

        // plain has no indexable fields, so even a manual sync gives no request. article's
        // scheduled sync gives none either.
        sync(observer, "plain", ReplicaLoadCause.MANUAL, Set.of());
        assertNull(indexed[0]);
        sync(observer, "article", ReplicaLoadCause.SCHEDULED, Set.of());
        assertNull(indexed[0]);

        // A manual sync carries the event's sync id 5 and its identifiers straight into the
        // request.
        sync(observer, "article", ReplicaLoadCause.MANUAL, Set.of("A"));
        assertEquals("article", indexed[0].getRecordTypeUuid());
        assertEquals(5L, indexed[0].getSyncId());
        assertEquals(Set.of("A"), indexed[0].getRecordIdentifiers());

        // case is indexed on a scheduled sync, unlike article.
        sync(observer, "case", ReplicaLoadCause.SCHEDULED, Set.of());
        assertEquals("case", indexed[0].getRecordTypeUuid());
    }

    @Test
    void observerChecksTheRowLimitOnImmediateSyncsOnly() throws Exception {
        ExampleHost host = start(DATA);
        SemanticSearchIndexAfterSyncObserver observer = observer(host);
        RecordIndexEventService events = bean(host, RecordIndexEventService.class);
        ReplicaLoadEventService loads = bean(host, ReplicaLoadEventService.class);
        // Latest index event for case, linked through a replica load of 3 rows. The row limit
        // check closes this event when the limit is exceeded.
        RecordIndexEvent latest = events.get(events.create(0));
        ReplicaLoadEvent load = loads.create("case", 3);
        load.setRecordIndexEvent(latest);
        loads.update(load);

        set(CONFIG + "maxNumberRowsForDocuments", "3");
        // Limit 3 with 3 rows is allowed, so the limit is inclusive and the latest event stays
        // RUNNING.
        sync(observer, "case", ReplicaLoadCause.IMMEDIATE_SYNC, Set.of(1));
        assertNotNull(indexed[0]);
        assertEquals(RecordIndexEventStatus.RUNNING, latest.getStatus());

        indexed[0] = null;
        set(CONFIG + "maxNumberRowsForDocuments", "2");
        // Limit 2 with 3 rows gives no request, and the latest index event becomes FAILED with an
        // end time.
        sync(observer, "case", ReplicaLoadCause.IMMEDIATE_SYNC, Set.of(1));
        assertNull(indexed[0]);
        assertEquals(RecordIndexEventStatus.FAILED, latest.getStatus());
        assertNotNull(latest.getEndTimeMs());

        // Same limit of 2, but a manual sync is not checked against it and still indexes.
        sync(observer, "case", ReplicaLoadCause.MANUAL, Set.of());
        assertNotNull(indexed[0]);
    }

    @Test
    void indexQueuesSyncsUpToTheRowLimitAndFailsTheIndexEventAboveIt() throws Exception {
        ExampleHost host = start(DATA);
        List<RecordsSemanticSearchIndex> queued = new ArrayList<>();
        // Subclass built with null arguments whose addIndexRequest only records the request in the
        // list.
        ThreadedIndexingService queue = new ThreadedIndexingService(null, null, null, null, null, null, null, null, null) {
            @Override
            public boolean addIndexRequest(RecordsSemanticSearchIndex request) {
                return queued.add(request);
            }
        };
        RecordIndexEventService events = bean(host, RecordIndexEventService.class);
        ReplicaLoadEventService loads = bean(host, ReplicaLoadEventService.class);
        // Built by hand so that it uses the recording queue above.
        RecordsSemanticSearchServiceImpl service = new RecordsSemanticSearchServiceImpl(new FeatureToggleClient(),
            new FeatureToggleConfiguration(), queue, loads, events, bean(host, RecordsSemanticSearchRowLimitCalculator.class));
        set(CONFIG + "maxNumberRowsPerRecordType", "4");

        // A load of 4 rows against a limit of 4 is accepted. The queued request gets a RUNNING
        // index event tied to that load.
        ReplicaLoadEvent equal = loads.create("article", 4);
        assertTrue(service.index(RecordsSemanticSearchIndex.builder("article", equal.getId()).build()));
        assertEquals(1, queued.size());
        assertSame(equal, queued.get(0).getIndexEvent().getReplicaLoadEvent());
        assertEquals(RecordIndexEventStatus.RUNNING, queued.get(0).getIndexEvent().getStatus());

        // 5 rows exceeds 4, so index returns false and queues nothing. A FAILED index event tied
        // to this load becomes the type's latest.
        ReplicaLoadEvent over = loads.create("article", 5);
        assertFalse(service.index(RecordsSemanticSearchIndex.builder("article", over.getId()).build()));
        assertEquals(1, queued.size());
        assertEquals(RecordIndexEventStatus.FAILED, events.getLatestRecordIndexEvent("article").getStatus());
        assertSame(over, events.getLatestRecordIndexEvent("article").getReplicaLoadEvent());

        // A request without a sync id is queued without creating an index event, as the unchanged
        // event count shows.
        int eventCount = events.getAll().size();
        assertTrue(service.index(RecordsSemanticSearchIndex.builder("article", null).build()));
        assertEquals(2, queued.size());
        assertEquals(eventCount, events.getAll().size());
    }

    @Test
    void recordsSemanticSearchIsEnabledOnlyWithToggleSupportedRegionAndCloudSite() {
        // The same instance gives different answers after each setting change, so the settings are
        // read on every call.
        RecordsSemanticSearchService service = bean(start(DATA), RecordsSemanticSearchService.class);
        assertTrue(service.isRecordsSemanticSearchEnabled());

        set("suite.cloudSite", "false");
        assertFalse(service.isRecordsSemanticSearchEnabled());
        set("suite.cloudSite", "true");
        set("aiSkill.region", "EU");
        // Region EU fails the check even with the cloud site on.
        assertFalse(service.isRecordsSemanticSearchEnabled());
        set("aiSkill.region", "us");
        set(TOGGLE, "false");
        assertFalse(service.isRecordsSemanticSearchEnabled());
    }

    private SemanticSearchIndexAfterSyncObserver observer(ExampleHost host) {
        return new SemanticSearchIndexAfterSyncObserver(new RecordingSearchService(indexed), INLINE,
            bean(host, RecordTypeService.class), bean(host, SyncedRecordsRowCountQuery.class),
            bean(host, RecordsSemanticSearchRowLimitCalculator.class), bean(host, RecordIndexEventService.class));
    }

    private static void sync(SemanticSearchIndexAfterSyncObserver observer, String recordType, ReplicaLoadCause cause,
            Set<Object> identifiers) {
        // Immediate-sync causes are dispatched as IMMEDIATE_SYNC_SUCCESS and all other causes as
        // BULK_LOAD_SUCCESS, each with sync id 5.
        RecordSyncEventType eventType = cause.isAnyTypeOfImmediateSync() ? RecordSyncEventType.IMMEDIATE_SYNC_SUCCESS
            : RecordSyncEventType.BULK_LOAD_SUCCESS;
        ExampleHost.dispatch(observer.getRegistrations(), eventType,
            new SyncEventInfo(recordType, 5L, identifiers, cause.getCode()));
    }
}
