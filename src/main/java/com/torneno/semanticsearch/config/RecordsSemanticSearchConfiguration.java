/*
 * Reads the semantic search tuning values from the bundle named in RESOURCE_BUNDLE. Each getter
 * passes a key and a fallback value to the inherited getInt or getDouble, and the getters hold no
 * state of their own.
 */
package com.torneno.semanticsearch.config;

import com.torneno.common.config.AbstractConfiguration;

public class RecordsSemanticSearchConfiguration extends AbstractConfiguration {
    private static final String RESOURCE_BUNDLE = "conf.documentChat.recordsSemanticSearch";

    public RecordsSemanticSearchConfiguration() {
        super(RESOURCE_BUNDLE, true);
    }

    public Integer getNumberOfConcurrentRecordsIndexed() {
        return getInt("numberOfConcurrentRecordsIndexed", 30);
    }

    public Integer getNumberOfIndexableRecordBatchProducerThreads() {
        return getInt("numberOfIndexableRecordBatchProducerThreads", 2);
    }

    public Integer getNumberOfIndexableRecordProducerThreads() {
        return getInt("numberOfIndexableRecordProducerThreads", 10);
    }

    public Integer getNumberOfIndexableRecordConsumerThreads() {
        return getInt("numberOfIndexableRecordConsumerThreads", 15);
    }

    public Integer getNumberOfIDeleteableRecordConsumerThreads() {
        return getInt("numberOfDeleteableRecordConsumerThreads", 10);
    }

    public Integer getNumberOfIndexStatusPollerThreads() {
        return getInt("numberOfIndexStatusPollerThreads", 1);
    }

    /**
     * The key holds seconds while the result is milliseconds. The int is widened to long before
     * the multiplication so large settings cannot overflow; the default of 300 gives 300,000.
     */
    public Long getIndexStatusPollIntervalInMillis() {
        return (long) getInt("indexStatusPollIntervalInSeconds", 300) * 1000L;
    }

    public Integer getMaxNumberOfIndexableTextFieldsPerRecordType() {
        return getInt("maxNumberOfIndexableTextFieldsPerRecordType", 3);
    }

    public Integer getMaxNumberOfIndexableDocumentFieldsPerRecordType() {
        return getInt("maxNumberOfIndexableDocumentFieldsPerRecordType", 1);
    }

    public Integer getMaxNumberOfIndexableTextWithDocumentFieldsPerRecordType() {
        return getInt("maxNumberOfIndexableTextWithDocumentFieldsPerRecordType", 1);
    }

    public Integer getMaxNumberOfIndexableXlTextFieldsPerRecordType() {
        return getInt("maxNumberOfIndexableXlTextFieldsPerRecordType", 1);
    }

    public Integer getMaxNumberOfIndexableTextWithXlTextFieldsPerRecordType() {
        return getInt("maxNumberOfIndexableTextWithXlTextFieldsPerRecordType", 1);
    }

    public Integer getMaxDocumentFieldSize() {
        // Math.pow returns a double, so the product is cast back to int: 5 × 1024² = 5,242,880.
        return getInt("maxDocumentFieldSize", (int) (5 * Math.pow(1024, 2)));
    }

    /* Row limits configurations*/
    public Integer getMaxNumberRowsPerRecordType() {
        // The XL text and document row limits below default to 100,000, a tenth of this per-type
        // default.
        return getInt("maxNumberRowsPerRecordType", 1_000_000);
    }

    public Integer getMaxNumberRowsForXLTextFields() {
        return getInt("maxNumberRowsForXLTextFields", 100_000);
    }

    public Integer getMaxNumberRowsForDocuments() {
        return getInt("maxNumberRowsForDocuments", 100_000);
    }

    /**
     * Unlike the other getters this reads a Double through getDouble; its default of 0.1 is a
     * fraction, not a row count.
     */
    public Double getMaxNumberRowsBuffer() {
        return getDouble("maxNumberRowsBuffer", 0.1);
    }
}
