/*
 * Gives each test a fresh temporary knowledge-base folder and a set of host settings held as
 * system properties, starts example hosts on the shared test data, and after each test closes
 * those hosts and clears every property it set. syncAndWait joins a sync to its index event by the
 * sync id and polls with await until that event has stopped running.
 */
package com.torneno.semanticsearch;

import static org.junit.jupiter.api.Assertions.fail;

import com.torneno.example.ExampleHost;
import com.torneno.object.async.AsyncRunService;
import com.torneno.record.recordindexevent.RecordIndexEvent;
import com.torneno.record.recordindexevent.RecordIndexEventStatus;
import com.torneno.record.recordindexevent.service.RecordIndexEventService;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the module as the example host does, on a temporary knowledge-base folder, with every
 * feature on and a one-second index status poll.
 */
abstract class HostTestSupport {
    /**
     * Property of the main records smart search toggle.
     */
    static final String TOGGLE = "feature.ae.intelligent-search.records-smart-search";
    /**
     * Prefix of the module's configuration properties.
     */
    static final String CONFIG = "conf.documentChat.recordsSemanticSearch.";
    /**
     * Four record types: case with an integer id, a text, an XL text and a document field; article
     * with a string key, one text field and no scheduled indexing; note with only an XL text
     * field; and plain with no indexable field. Case rows 1 and 3 share document 501, which sits
     * with 502 in folder 100, the case record-document folder, while 601 lies in the ordinary
     * folder 200.
     */
    static final String DATA = """
        {"recordTypes": [
          {"uuid": "case", "identifierField": "id", "scheduledIndexing": true,
           "fields": [{"uuid": "id", "type": "integer"}, {"uuid": "title", "type": "string", "indexable": true},
             {"uuid": "notes", "type": "string", "subtype": "XL_TEXT", "indexable": true},
             {"uuid": "file", "type": "document", "indexable": true}],
           "rows": [{"id": 1, "title": "Printer jams", "notes": "Tray 2", "file": 501},
             {"id": 2, "title": "Wrong currency", "notes": "", "file": 502},
             {"id": 3, "title": "Second printer", "notes": "Same model", "file": 501}]},
          {"uuid": "article", "identifierField": "key", "scheduledIndexing": false,
           "fields": [{"uuid": "key", "type": "string"}, {"uuid": "body", "type": "string", "indexable": true}],
           "rows": [{"key": "A", "body": "Clear the jam"}]},
          {"uuid": "note", "identifierField": "id", "scheduledIndexing": true,
           "fields": [{"uuid": "id", "type": "integer"}, {"uuid": "text", "type": "string", "subtype": "XL_TEXT", "indexable": true}],
           "rows": [{"id": 7, "text": "Long text"}]},
          {"uuid": "plain", "identifierField": "id", "scheduledIndexing": true,
           "fields": [{"uuid": "id", "type": "integer"}, {"uuid": "code", "type": "string"}],
           "rows": [{"id": 1, "code": "X"}]}],
         "folders": [{"id": 100, "recordType": "case"}, {"id": 200, "uuid": "shared"}],
         "documents": [{"id": 501, "folder": 100, "extension": "txt", "text": "Roller worn"},
           {"id": 502, "folder": 100, "extension": "pdf", "text": "Invoice"},
           {"id": 601, "folder": 200, "extension": "txt", "text": "Floor plan"}]}
        """;

    /** Runs each task at once on the calling thread, so an observer's work is done when it returns. */
    static final AsyncRunService INLINE = new AsyncRunService() {
        @Override
        public void runAsyncRunnable(Runnable runnable) {
            runnable.run();
        }
    };

    /**
     * JUnit makes a new folder per test; it is handed to hosts as knowledgeBase.dir, so every host
     * in one test shares it.
     */
    @TempDir
    Path knowledgeBase;
    /**
     * Keys set during this test, cleared afterwards so no setting leaks into the next test.
     */
    private final Set<String> settings = new HashSet<>();
    private final List<ExampleHost> hosts = new ArrayList<>();

    /**
     * Runs before each test, so a test overrides a setting by calling set again.
     */
    @BeforeEach
    void hostSettings() {
        set(TOGGLE, "true");
        set("feature.ae.intelligent-search.xl-text-field-indexing", "true");
        set("feature.ae.intelligent-search.document-field-indexing", "true");
        set("feature.record-documents", "true");
        set("suite.cloudSite", "true");
        set("aiSkill.region", "eu");
        set("aiSkill.supportedRegions", "us,eu");
        set(CONFIG + "indexStatusPollIntervalInSeconds", "1");
        set("knowledgeBase.dir", knowledgeBase.toString());
    }

    /**
     * Hosts close first, then the properties are cleared.
     */
    @AfterEach
    void stopHosts() {
        hosts.forEach(ExampleHost::close);
        settings.forEach(System::clearProperty);
    }

    /**
     * Both these defaults and a test's own settings pass through here, so all of them get cleared.
     */
    void set(String key, String value) {
        settings.add(key);
        System.setProperty(key, value);
    }

    /**
     * Keeps the host so it is closed after the test.
     */
    ExampleHost start(String data) {
        ExampleHost host = new ExampleHost(data);
        hosts.add(host);
        return host;
    }

    static <T> T bean(ExampleHost host, Class<T> type) {
        return host.getContext().getBean(type);
    }

    /**
     * Polls every 50 ms for up to 30 seconds and returns the first value the condition gives; on
     * timeout fail throws, so nothing is returned, and an interrupt becomes an
     * IllegalStateException.
     */
    static <T> T await(Supplier<Optional<T>> condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            Optional<T> result = condition.get();
            if (result.isPresent()) {
                return result.get();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return fail("Timed out waiting");
    }

    /** Syncs and waits until the sync's index event is no longer running. */
    static RecordIndexEvent syncAndWait(ExampleHost host, String recordType, String cause) throws Exception {
        // An empty identifier list syncs the whole type.
        Long syncId = host.sync(recordType, cause, List.of());
        RecordIndexEventService events = bean(host, RecordIndexEventService.class);
        // The index event is matched to its sync through the replica load event id, which is the
        // sync id, and returned once its status is anything but RUNNING, whether it succeeded or
        // failed.
        return await(() -> events.getAll().stream().filter(event -> event.getReplicaLoadEvent() != null
                && syncId.equals(event.getReplicaLoadEvent().getId()) && event.getStatus() != RecordIndexEventStatus.RUNNING)
            .findFirst());
    }
}
