package com.torneno.semanticsearch.metrics;

import static com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector.recordData;

/**
 * This class collects feature-specific product metrics related to Records semantic search. All metrics collected by
 * this class are grouped under the "record.smartSearch." namespace.
 */
public final class RecordsSemanticSearchProductMetricsLogger {
    /**
     * No trailing dot. Each key template adds its own separator.
     */
    private static final String RECORDS_SEMANTIC_SEARCH_METRICS_PREFIX = "record.smartSearch";

    // Field length metric prefixes
    private static final String TEXT_FIELD_LENGTH_METRIC_KEY_TEMPLATE = String.format(
        "%s.field.indexed.textFieldLength.%s", RECORDS_SEMANTIC_SEARCH_METRICS_PREFIX, "%s"
    );
    /**
     * The trailing "%s" is inserted literally, so the template keeps one placeholder for the
     * bucket label, for example "record.smartSearch.field.indexed.documentFieldSize.%s".
     */
    private static final String DOCUMENT_FIELD_INDEXED_SIZE_METRIC_KEY_TEMPLATE = String.format(
        "%s.field.indexed.documentFieldSize.%s", RECORDS_SEMANTIC_SEARCH_METRICS_PREFIX, "%s"
    );
    private static final String DOCUMENT_FIELD_SKIPPED_SIZE_METRIC_KEY_TEMPLATE = String.format(
        "%s.field.skipped.documentFieldSize.%s", RECORDS_SEMANTIC_SEARCH_METRICS_PREFIX, "%s"
    );

    // Indexing job metrics
    private static final String INDEX_JOB_SUCCESS_COUNT_METRIC = String.format(
        "%s.index.success", RECORDS_SEMANTIC_SEARCH_METRICS_PREFIX
    );
    private static final String INDEX_JOB_FAILED_COUNT_METRIC = String.format(
        "%s.index.failed", RECORDS_SEMANTIC_SEARCH_METRICS_PREFIX
    );
    private static final String INDEX_JOB_DURATION_METRIC = String.format(
        "%s.index.durationMs", RECORDS_SEMANTIC_SEARCH_METRICS_PREFIX
    );
    private static final String INDEX_JOB_SUCCESS_DOCUMENT_COUNT_METRIC = String.format(
        "%s.index.successDocumentCount", RECORDS_SEMANTIC_SEARCH_METRICS_PREFIX
    );
    private static final String INDEX_JOB_FAILED_DOCUMENT_COUNT_METRIC = String.format(
        "%s.index.failedDocumentCount", RECORDS_SEMANTIC_SEARCH_METRICS_PREFIX
    );


    /**
     * Only static methods. The private constructor blocks instances.
     */
    private RecordsSemanticSearchProductMetricsLogger() {
        // Prevent instantiation of utility class
    }

    /**
     * Record a new text field length for a captured record, bucketed by length.
     *
     * @param textLength Length of the text
     */
    public static void recordTextLengthMetric(int textLength) {
        String value;
        // Upper bounds are inclusive. For example, 255 goes to "01_0_255", 256 to "02_256_4k", and
        // 4001 to "03_4k_14k". The two-digit prefix makes the labels sort in bucket order.
        if (textLength <= 255) {
            value = "01_0_255";
        } else if (textLength <= 4000) {
            value = "02_256_4k";
        } else if (textLength <= 14000) {
            value = "03_4k_14k";
        } else if (textLength <= 24000) {
            value = "04_14k_24k";
        } else if (textLength <= 34000) {
            value = "05_24k_34k";
        } else if (textLength <= 44000) {
            value = "06_34k_44k";
        } else if (textLength <= 54000) {
            value = "07_44k_54k";
        } else if (textLength <= 64000) {
            value = "08_54k_64k";
        } else {
            value = "09_64k+";
        }
        // Fills the template's remaining placeholder. Each call counts once under the chosen
        // bucket key.
        recordData(String.format(TEXT_FIELD_LENGTH_METRIC_KEY_TEMPLATE, value));
    }

    /**
     * Record a new document size for an indexed document-typed field in a captured record, bucketed by size.
     *
     * @param fileSize Size of indexed document in bytes
     */
    public static void recordDocumentFieldSizeMetrics(long fileSize) {
        // The indexed and skipped metrics share one bucketing and differ only in template.
        recordFileSizeMetric(DOCUMENT_FIELD_INDEXED_SIZE_METRIC_KEY_TEMPLATE, fileSize);
    }

    /**
     * Record a new document size for a skipped document-typed field in a captured record, bucketed by size.
     *
     * @param fileSize Size of skipped document in bytes
     */
    public static void recordSkippedDocumentFieldSizeMetric(long fileSize) {
        recordFileSizeMetric(DOCUMENT_FIELD_SKIPPED_SIZE_METRIC_KEY_TEMPLATE, fileSize);
    }

    /**
     * Metrics related to the success rate of record/document indexing jobs.
     */
    public static void recordSuccessfulIndexJob() {
        recordData(INDEX_JOB_SUCCESS_COUNT_METRIC);
    }

    public static void recordFailedIndexJob() {
        recordData(INDEX_JOB_FAILED_COUNT_METRIC);
    }

    /**
     * Metrics related to the duration of indexing jobs.
     *
     * @param durationMillis Duration of respective job in milliseconds
     */
    public static void recordIndexJobDuration(long durationMillis) {
        // Uses the overload that takes a value, so the duration is reported, not just counted.
        recordData(INDEX_JOB_DURATION_METRIC, durationMillis);
    }

    public static void recordSuccessDocumentCount(int successDocumentCount) {
        recordData(INDEX_JOB_SUCCESS_DOCUMENT_COUNT_METRIC, successDocumentCount);
    }

    public static void recordFailedDocumentCount(int failedDocumentCount) {
        recordData(INDEX_JOB_FAILED_DOCUMENT_COUNT_METRIC, failedDocumentCount);
    }

    /**
     * Record a new file size for an indexed or skipped document-typed field in a captured record, bucketed by size.
     *
     * @param metricPrefix Substring for MetricKey indicating cause of metric
     * @param fileSize Size of indexed document in bytes
     */
    private static void recordFileSizeMetric(String metricPrefix, long fileSize) {
        // metricPrefix must be a template with exactly one %s. Without it, String.format ignores
        // the label and every size collapses into one key.
        String value;
        // Math.pow returns double, so the comparison is made in double. 1 * 1024^2 = 1048576
        // bytes: 1048576 goes to "01_0_1mb", and 1048577 to "02_1mb_2mb".
        if (fileSize <= 1 * Math.pow(1024, 2)) {
            value = "01_0_1mb";
        } else if (fileSize <= 2 * Math.pow(1024, 2)) {
            value = "02_1mb_2mb";
        } else if (fileSize <= 5 * Math.pow(1024, 2)) {
            value = "03_2mb_5mb";
        } else if (fileSize <= 10 * Math.pow(1024, 2)) {
            value = "04_5mb_10mb";
        } else if (fileSize <= 25 * Math.pow(1024, 2)) {
            value = "05_10mb_25mb";
        } else if (fileSize <= 50 * Math.pow(1024, 2)) {
            value = "06_25mb_50mb";
        } else {
            // Anything above 50 * 1048576 = 52428800 bytes falls here.
            value = "07_50mb+";
        }
        recordData(String.format(metricPrefix, value));
    }
}
