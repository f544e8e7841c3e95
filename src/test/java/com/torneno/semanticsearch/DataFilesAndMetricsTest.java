/*
 * Tests the files written for the knowledge base and the metrics they record, without starting a
 * host: CSV data and metadata files for a record's text fields, copies of document field values
 * under their size and type limits, and the buckets of the text-length and document-size metrics.
 * The metric collector keeps totals across tests, so each check compares counts taken before and
 * after.
 */
package com.torneno.semanticsearch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.recorddocuments.RecordDocumentUtil;
import com.torneno.semanticsearch.config.RecordsSemanticSearchConfiguration;
import com.torneno.semanticsearch.indexing.files.RecordCsvDataFile;
import com.torneno.semanticsearch.indexing.files.RecordDocumentFieldDataFile;
import com.torneno.semanticsearch.metrics.RecordsSemanticSearchProductMetricsLogger;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DataFilesAndMetricsTest extends HostTestSupport {
    /**
     * Prefix shared by every metric key checked here.
     */
    private static final String METRICS = "record.smartSearch.field.";

    /**
     * Builds a case record file whose "id" is an integer and whose remaining fields are string
     * pairs in the order given, e.g. csv(7, "title", "x") gives id 7 and title "x".
     */
    private RecordCsvDataFile csv(Object identifier, String... fieldsAndValues) {
        LinkedHashMap<String, TypedValue> data = new LinkedHashMap<>();
        data.put("id", new TypedValue(AppianTypeLong.INTEGER, identifier));
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            data.put(fieldsAndValues[i], new TypedValue(AppianTypeLong.STRING, fieldsAndValues[i + 1]));
        }
        return new RecordCsvDataFile(knowledgeBase.toFile(), "case", "id", data);
    }

    @Test
    void csvHashCoversTheTextFieldsInOrderButNotTheIdentifier() throws Exception {
        RecordCsvDataFile file = csv(7, "title", "a,b", "notes", "x");

        // Identifier 8 instead of 7 leaves the hash unchanged, while another value or another
        // field order changes it.
        assertEquals(csv(8, "title", "a,b", "notes", "x").generateHash(), file.generateHash());
        assertNotEquals(csv(7, "title", "a,b", "notes", "y").generateHash(), file.generateHash());
        assertNotEquals(csv(7, "notes", "x", "title", "a,b").generateHash(), file.generateHash());
        // The data file has a header row and one CRLF-terminated row per text field, quotes the
        // value containing a comma, and leaves the identifier out.
        assertEquals("recordFieldUuid,recordFieldValue\r\ntitle,\"a,b\"\r\nnotes,x\r\n",
            Files.readString(Path.of(file.writeDataFile())));
        String metadata = Files.readString(Path.of(file.writeMetadataFile()));
        // The metadata carries the record type and the identifier as a string.
        assertTrue(metadata.contains("\"recordTypeUuid\":\"case\",\"recordIdentifier\":\"7\""), metadata);
        assertTrue(metadata.contains("RECORD_BASED_STRUCTURE_METADATA"), metadata);
    }

    /**
     * Adds a document of the given size, all zero bytes, in folder 100, then makes a file for
     * field "file" of the case record with the same id.
     */
    private RecordDocumentFieldDataFile document(long id, String extension, int size) {
        RecordDocumentUtil.getContentService().add(new Document(id, "d" + id, 100L, extension, 1, new byte[size]));
        return documentFile(id);
    }

    private RecordDocumentFieldDataFile documentFile(long id) {
        return new RecordDocumentFieldDataFile(knowledgeBase.toFile(), "case", String.valueOf(id), "file", id,
            RecordDocumentUtil::getContentService, new RecordsSemanticSearchConfiguration());
    }

    @Test
    void documentsOverTheMaximumSizeOrOfAnInvalidTypeAreNotCopied() throws Exception {
        set(CONFIG + "maxDocumentFieldSize", "10");
        Map<String, Long> before = ProductMetricsAggregatedDataCollector.getData();

        RecordDocumentFieldDataFile atMaximum = document(9001, "pdf", 10);
        // A document of exactly the limit is copied byte for byte, so the limit is inclusive.
        assertArrayEquals(new byte[10], Files.readAllBytes(Path.of(atMaximum.writeDataFile())));
        assertEquals("9001_1", atMaximum.generateHash());
        // At 11 bytes neither file is written, and an "exe" document is not copied even at one
        // byte.
        RecordDocumentFieldDataFile tooLarge = document(9002, "txt", 11);
        assertNull(tooLarge.writeDataFile());
        assertNull(tooLarge.writeMetadataFile());
        assertNull(document(9003, "exe", 1).writeDataFile());

        Map<String, Long> after = ProductMetricsAggregatedDataCollector.getData();
        String skipped = METRICS + "skipped.documentFieldSize.01_0_1mb";
        // Only the first of the three documents was copied, and the skipped count in the smallest
        // size bucket rises by two.
        assertEquals(2, after.get(skipped) - before.getOrDefault(skipped, 0L));
    }

    @Test
    void aNewVersionReplacesTheCopyOfTheSameDocumentStillWaitingForUpload() throws Exception {
        // The first copy is written with the three-byte original.
        document(9004, "txt", 3).writeDataFile();
        RecordDocumentUtil.getContentService().createVersion(9004L, "new".getBytes(StandardCharsets.UTF_8));

        // A fresh file for the same document, made after the new version, must copy the new
        // content in place of the pending copy.
        String copy = documentFile(9004).writeDataFile();

        assertEquals("new", Files.readString(Path.of(copy)));
    }

    @Test
    void textLengthsAndDocumentSizesFallIntoTheirBuckets() {
        Map<String, Long> before = ProductMetricsAggregatedDataCollector.getData();
        // Each bucket's upper bound is inclusive: 255 is in 0_255, 256 and 4000 both in 256_4k,
        // 4001 in 4k_14k, 64000 in 54k_64k and 64001 in 64k+; for sizes, 1,048,576 bytes is still
        // 0_1mb and one more byte is 1mb_2mb, while 52,428,800 is 25mb_50mb and one more is 50mb+.
        for (int length : new int[] {255, 256, 4000, 4001, 64000, 64001}) {
            RecordsSemanticSearchProductMetricsLogger.recordTextLengthMetric(length);
        }
        for (long size : new long[] {1_048_576, 1_048_577, 52_428_800, 52_428_801}) {
            RecordsSemanticSearchProductMetricsLogger.recordDocumentFieldSizeMetrics(size);
        }
        Map<String, Long> after = ProductMetricsAggregatedDataCollector.getData();
        Map<String, Integer> expected = Map.of("indexed.textFieldLength.01_0_255", 1, "indexed.textFieldLength.02_256_4k", 2,
            "indexed.textFieldLength.03_4k_14k", 1, "indexed.textFieldLength.08_54k_64k", 1,
            "indexed.textFieldLength.09_64k+", 1, "indexed.documentFieldSize.01_0_1mb", 1,
            "indexed.documentFieldSize.02_1mb_2mb", 1, "indexed.documentFieldSize.06_25mb_50mb", 1,
            "indexed.documentFieldSize.07_50mb+", 1);
        // Counts are compared as differences because other tests add to the same totals.
        expected.forEach((key, count) -> assertEquals(count.longValue(),
            after.get(METRICS + key) - before.getOrDefault(METRICS + key, 0L), key));
    }
}
