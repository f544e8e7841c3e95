/*
 * Checks the cleanup job against a real index: one host indexes cases and articles, a second host
 * starts on changed data over the same knowledge-base folder, and the job must delete exactly the
 * stored entries the changed data no longer backs. Further tests cover the weekly schedule, the
 * feature toggle and a listing that fails after its first page.
 */
package com.torneno.semanticsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.documentChat.api.RecordsSemanticSearchRestClient;
import com.torneno.documentChat.models.knowledgeBase.KnowledgeBaseFeatureErrorResponse;
import com.torneno.documentChat.models.knowledgeBase.KnowledgeBaseFeatureResponse;
import com.torneno.example.ExampleHost;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.service.RecordDataReadService;
import com.torneno.record.service.RecordTypeService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.quartz.CronExpression;
import org.quartz.JobExecutionException;

class CleanupJobTest extends HostTestSupport {
    /** The test data without case record 2, with the case's document field not indexable, and without the articles. */
    private static String changedData() {
        // Index 1 of the record types is the article type and index 1 of the case rows is the row
        // with id 2, as laid out in DATA.
        JsonObject data = JsonParser.parseString(DATA).getAsJsonObject();
        JsonArray types = data.getAsJsonArray("recordTypes");
        types.remove(1);
        JsonObject caseType = types.get(0).getAsJsonObject();
        caseType.getAsJsonArray("rows").remove(1);
        for (JsonElement field : caseType.getAsJsonArray("fields")) {
            if (field.getAsJsonObject().get("uuid").getAsString().equals("file")) {
                field.getAsJsonObject().addProperty("indexable", false);
            }
        }
        return data.toString();
    }

    /**
     * Each call starts its own host; the returned map is the store as indexed, before any change.
     */
    private Map<String, String> indexCasesAndArticles() throws Exception {
        ExampleHost host = start(DATA);
        syncAndWait(host, "case", "MANUAL");
        syncAndWait(host, "article", "MANUAL");
        return host.objects();
    }

    @Test
    void cleanupDeletesTheEntriesOfGoneRecordsFieldsAndTypes() throws Exception {
        Map<String, String> expected = new TreeMap<>(indexCasesAndArticles());
        // Entries of case record 2, of any document field and of the article type are expected to
        // go; everything else stays.
        expected.keySet().removeIf(path -> path.startsWith("case/2/") || path.contains("/fields/")
            || path.startsWith("article/"));
        ExampleHost host = start(changedData());

        host.cleanup();

        assertEquals(expected, host.objects());
        assertEquals(4, expected.size());
        // The job also removes the stored hash files under hashes/, not just the listed objects.
        assertFalse(Files.exists(knowledgeBase.resolve("hashes/case/2/record.csv")));
        assertFalse(Files.exists(knowledgeBase.resolve("hashes/case/1/fields/file")));
    }

    @Test
    void theCleanupIsScheduledEverySaturdayAllYear() throws Exception {
        CronExpression schedule = new CronExpression(bean(start(DATA), RecordsSemanticSearchCleanupJob.class).getCronExpression());
        ZoneId zone = schedule.getTimeZone().toZoneId();

        // From a Monday noon in the schedule's own time zone, the next firing is the following
        // Saturday at 00:30.
        Date next = schedule.getNextValidTimeAfter(Date.from(LocalDateTime.of(2027, 3, 1, 12, 0).atZone(zone).toInstant()));

        assertEquals(LocalDateTime.of(2027, 3, 6, 0, 30), LocalDateTime.ofInstant(next.toInstant(), zone));
    }

    @Test
    void cleanupDeletesNothingWhileTheToggleIsOff() throws Exception {
        Map<String, String> indexed = indexCasesAndArticles();
        ExampleHost host = start(changedData());
        set(TOGGLE, "false");

        host.cleanup();

        assertEquals(indexed, host.objects());
    }

    @Test
    void aFailedLaterPageFailsTheJobAndKeepsTheEarlierDeletions() throws Exception {
        indexCasesAndArticles();
        ExampleHost host = start(changedData());
        // The first listing page holds only two objects and every later page fails, so the job
        // stops partway.
        RecordsSemanticSearchRestClient client = new RecordsSemanticSearchRestClient(null, null, null, null, null) {
            @Override
            public KnowledgeBaseFeatureResponse getDocumentsList(Integer batchSize, String prefix, String token) {
                return token == null ? super.getDocumentsList(2, prefix, null)
                    : new KnowledgeBaseFeatureErrorResponse(new IllegalStateException("page lost"));
            }
        };
        // The job is built by hand so it uses this client together with the host's record
        // services.
        RecordsSemanticSearchCleanupJob job = new RecordsSemanticSearchCleanupJob(new FeatureToggleClient(), client,
            bean(host, RecordDataReadService.class), bean(host, RecordTypeService.class));

        JobExecutionException failure = assertThrows(JobExecutionException.class, () -> job.execute(null));

        assertEquals("page lost", failure.getCause().getMessage());
        Map<String, String> left = host.objects();
        // Deletions from the page that was read stay done, the article entry among them; entries
        // on unread pages, such as case record 2, are left.
        assertFalse(left.containsKey("article/A/record.csv"));
        assertTrue(left.containsKey("case/2/record.csv"));
        assertEquals(12, left.size());
    }
}
