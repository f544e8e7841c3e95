/*
 * Runs a full sync of the "case" record type on a started host and checks what lands in the
 * knowledge base. The first MANUAL sync must upload a CSV and a document field for records 1 to 3,
 * each with a .metadata.json, and must move the success and size metrics. A SCHEDULED sync with
 * unchanged data must then upload nothing. After one row's title is edited, a third sync must
 * re-upload only that record's CSV. Each sync waits for its index event through syncAndWait, and
 * metrics are compared against a snapshot taken before the first sync.
 */
package com.torneno.semanticsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.example.ExampleHost;
import com.torneno.record.recordindexevent.RecordIndexEvent;
import com.torneno.record.recordindexevent.RecordIndexEventStatus;
import com.torneno.record.service.RecordTypeService;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class IndexAfterSyncTest extends HostTestSupport {
    @Test
    void syncIndexesEachRecordAndThenOnlyWhatChanged() throws Exception {
        ExampleHost host = start(DATA);
        // Snapshot of the global counters before any sync. The collector may already hold counts
        // from earlier tests, so the asserts below use differences from this snapshot through
        // delta rather than absolute values.
        Map<String, Long> metricsBefore = ProductMetricsAggregatedDataCollector.getData();

        RecordIndexEvent first = syncAndWait(host, "case", "MANUAL");

        assertEquals(RecordIndexEventStatus.COMPLETED, first.getStatus());
        // 6 is three records times two content objects (CSV and document field), half of the 12
        // keys built below; the other half are the .metadata.json files.
        assertEquals(6, first.getSuccessCount());
        Set<String> expected = new TreeSet<>();
        for (String id : new String[] {"1", "2", "3"}) {
            expected.addAll(List.of("case/" + id + "/record.csv", "case/" + id + "/record.csv.metadata.json",
                "case/" + id + "/fields/file", "case/" + id + "/fields/file.metadata.json"));
        }
        Map<String, String> indexed = host.objects();
        assertEquals(expected, indexed.keySet());
        // Records 1 and 3 reference the same document, so their file entries hold the same value,
        // while record 2 has its own.
        assertEquals(List.of("501_1", "502_1", "501_1"), List.of(indexed.get("case/1/fields/file"),
            indexed.get("case/2/fields/file"), indexed.get("case/3/fields/file")));
        // The CSV holds a header and one row per field (field uuid, value), with CRLF line ends.
        assertEquals("recordFieldUuid,recordFieldValue\r\ntitle,Printer jams\r\nnotes,Tray 2\r\n",
            Files.readString(knowledgeBase.resolve("objects/case/1/record.csv")));
        assertEquals("Roller worn", Files.readString(knowledgeBase.resolve("objects/case/3/fields/file")));
        Map<String, Long> metrics = ProductMetricsAggregatedDataCollector.getData();
        String prefix = "record.smartSearch.";
        assertEquals(1, delta(metricsBefore, metrics, prefix + "index.success"));
        // Five text values fall in the 0–255 length bucket, and three documents fall in the 0–1mb
        // size bucket.
        assertEquals(5, delta(metricsBefore, metrics, prefix + "field.indexed.textFieldLength.01_0_255"));
        assertEquals(3, delta(metricsBefore, metrics, prefix + "field.indexed.documentFieldSize.01_0_1mb"));

        // Same data with a scheduled cause: zero successes and an identical object map show that
        // unchanged records are not re-uploaded.
        RecordIndexEvent unchanged = syncAndWait(host, "case", "SCHEDULED");

        assertEquals(RecordIndexEventStatus.COMPLETED, unchanged.getStatus());
        assertEquals(0, unchanged.getSuccessCount());
        assertEquals(indexed, host.objects());

        // Edits the definition's row at index 1 in place, which the asserts below show is record
        // 2, so the next sync sees exactly one changed record.
        bean(host, RecordTypeService.class).getByUuid_readOnly("case").getDefinition().getRows().get(1)
            .put("title", "Currency fixed");
        RecordIndexEvent changed = syncAndWait(host, "case", "MANUAL");

        assertEquals(1, changed.getSuccessCount());
        Map<String, String> after = host.objects();
        assertNotEquals(indexed.get("case/2/record.csv"), after.get("case/2/record.csv"));
        // Restores the old CSV in the copy so the full-map equality proves that nothing else
        // changed, including record 2's document and metadata.
        after.put("case/2/record.csv", indexed.get("case/2/record.csv"));
        assertEquals(indexed, after);
    }

    /**
     * Change of one counter between two snapshots. A missing key counts as 0, so a counter first
     * created during this test still gives its full count.
     */
    private static long delta(Map<String, Long> before, Map<String, Long> after, String key) {
        return after.getOrDefault(key, 0L) - before.getOrDefault(key, 0L);
    }
}
