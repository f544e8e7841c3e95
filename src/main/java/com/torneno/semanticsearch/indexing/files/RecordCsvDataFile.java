/*
 * Builds the CSV data file and JSON metadata file for one record's text fields, writing both into
 * tempDirectory under file names derived from their S3 object paths. The entry in recordData keyed
 * by recordIdentifierFieldUuid locates and names the record but is left out of the CSV rows and
 * the hash. generateHash caches its result in the hash field, so changes made to the passed-in
 * recordData map after the first call are not reflected in it.
 */
package com.torneno.semanticsearch.indexing.files;

import com.torneno.semanticsearch.models.metadata.FieldConfiguration;
import com.torneno.semanticsearch.models.metadata.MetadataFieldsSpecification;
import com.torneno.semanticsearch.models.metadata.MetadataFile;
import com.torneno.semanticsearch.models.metadata.RecordBasedStructureMetadata;
import com.torneno.semanticsearch.models.metadata.RecordsDocumentStructureConfiguration;
import com.torneno.semanticsearch.models.metadata.RecordsMetadataAttributes;
import com.torneno.suiteapi.type.TypedValue;
import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

import static com.torneno.documentChat.api.RecordsSemanticSearchRestClient.getRecordsSemanticSearchComponentMetadataS3ObjectPath;
import static com.torneno.documentChat.api.RecordsSemanticSearchRestClient.getRecordsSemanticSearchComponentS3ObjectPath;
import static com.torneno.semanticsearch.metrics.RecordsSemanticSearchProductMetricsLogger.recordTextLengthMetric;

/**
 * Represents data and metadata files to be indexed from a record full-text search-enabled field.
 *
 * <p>Data files are written as a CSV file containing one row per field contributing to the record's text index. Each
 * row contains the full-text search-enabled field's JCR UUID and value.
 * <p>Metadata files contain metadata associated with this Record including the Record Type JCR UUID and Record
 * identifier
 */
public class RecordCsvDataFile implements SemanticSearchDataFile {
    /**
     * CSVFormat.withHeader writes these names as the first row; writeMetadataFile refers to the
     * same two column names, so renaming one here requires renaming it there too.
     */
    private static final String[] CSV_HEADERS = {
        "recordFieldUuid",
        "recordFieldValue",
    };

    private final File tempDirectory;
    private final String recordTypeUuid;
    private final String recordIdentifierFieldUuid;
    /**
     * Insertion order sets both the CSV row order and the order in which field hashes are
     * concatenated. The map must hold the identifier key, or get returns null and getS3SubPath,
     * writeMetadataFile and getMetadataFileLocalPath throw NullPointerException.
     */
    private final LinkedHashMap<String, TypedValue> recordData;

    /**
     * Null until generateHash first runs, then reused on every later call.
     */
    private String hash;

    public RecordCsvDataFile(
        File tempDirectory,
        String recordTypeUuid,
        String recordIdentifierFieldUuid,
        LinkedHashMap<String, TypedValue> recordData
    ) {
        this.tempDirectory = tempDirectory;
        this.recordTypeUuid = recordTypeUuid;
        this.recordIdentifierFieldUuid = recordIdentifierFieldUuid;
        this.recordData = recordData;
    }

    /**
     * Return the path where this data file should be stored in S3.
     */
    @Override
    public String getS3SubPath() {
        // The identifier value's string form becomes part of the object path, and therefore also
        // part of the local data file name.
        return getRecordsSemanticSearchComponentS3ObjectPath(
            recordTypeUuid, recordData.get(recordIdentifierFieldUuid).getValue().toString()
        );
    }

    /**
     * Return a hash reflecting the contents of the data file managed by this instance. Hashes of all fields except
     * the record identifier field are concatenated and hashed again.
     */
    @Override
    public String generateHash() {
        if (hash != null) {
            return hash;
        }

        StringBuilder concatenatedFieldHashes = new StringBuilder();
        for (Entry<String, TypedValue> entry : recordData.entrySet()) {
            if (entry.getKey().equals(recordIdentifierFieldUuid)) {
                continue;
            }
            // Each field contributes a 32-character hex digest of the TypedValue's own string
            // form. With two non-identifier fields, the 64-character concatenation is hashed again
            // to 32 characters, so reordering the fields changes the result.
            concatenatedFieldHashes.append(DigestUtils.md5Hex(entry.getValue().toString()));
        }
        this.hash = DigestUtils.md5Hex(concatenatedFieldHashes.toString());

        return hash;
    }

    @Override
    public String writeDataFile() {
        String documentPath = getDataFileLocalPath();
        try (
            BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(documentPath), StandardCharsets.UTF_8)
            );
            CSVPrinter printer = new CSVPrinter(writer, CSVFormat.DEFAULT.withHeader(CSV_HEADERS))
        ) {
            for (Entry<String, TypedValue> recordField : recordData.entrySet()) {
                // Ensure the record identifier field is not written to CSV
                String fieldUuid = recordField.getKey();
                // The value is converted before the identifier check, so a null value in any
                // entry, including the identifier's, throws NullPointerException.
                String fieldValue = recordField.getValue().getValue().toString();
                if (fieldUuid.equals(recordIdentifierFieldUuid)) {
                    continue;
                }

                // Records the length in UTF-16 characters: for example, a 300-character value is
                // counted in the "02_256_4k" bucket.
                recordTextLengthMetric(fieldValue.length());
                String[] row = {fieldUuid, fieldValue};
                printer.printRecord((Object[]) row);
            }
        } catch (IOException e) {
            // Wrapped as unchecked because the interface method declares no checked exceptions.
            throw new RuntimeException(e);
        }
        return documentPath;
    }

    @Override
    public String writeMetadataFile() {
        String recordIdentifier = recordData.get(recordIdentifierFieldUuid).getValue().toString();
        // The metadata marks recordFieldValue as the text column and recordFieldUuid as a metadata
        // column, matching CSV_HEADERS.
        MetadataFile metadataFile = new MetadataFile(
            new RecordsMetadataAttributes(recordTypeUuid, recordIdentifier),
            new RecordsDocumentStructureConfiguration(
                new RecordBasedStructureMetadata(
                    List.of(
                        new FieldConfiguration("recordFieldValue")
                    )
                ),
                new MetadataFieldsSpecification(List.of(new FieldConfiguration("recordFieldUuid")))
            )
        );
        String documentPath = getMetadataFileLocalPath();
        try (
            BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(documentPath), StandardCharsets.UTF_8)
            )
        ) {
            writer.write(new Gson().toJson(metadataFile));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return documentPath;
    }

    @Override
    public String getDataFileLocalPath() {
        // Replacing slashes with underscores flattens the S3 sub-path into a single file name
        // directly inside tempDirectory, so "a/b/c" becomes "a_b_c".
        return tempDirectory + File.separator + getS3SubPath().replace("/", "_");
    }

    @Override
    public String getMetadataFileLocalPath() {
        String recordIdentifier = recordData.get(recordIdentifierFieldUuid).getValue().toString();
        // Uses the separate metadata object path so that the metadata file name differs from the
        // data file name built in getDataFileLocalPath.
        return tempDirectory + File.separator + getRecordsSemanticSearchComponentMetadataS3ObjectPath(
            recordTypeUuid, recordIdentifier
        ).replace("/", "_");
    }
}
