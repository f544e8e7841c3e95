package com.torneno.semanticsearch.indexing.files;

import com.torneno.semanticsearch.config.RecordsSemanticSearchConfiguration;
import com.torneno.semanticsearch.models.metadata.MetadataFile;
import com.torneno.semanticsearch.models.metadata.RecordDocumentMetadataAttributes;
import com.torneno.semanticsearch.utils.ValidDocumentType;
import com.torneno.suiteapi.common.exceptions.AppianStorageException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;
import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Supplier;

import org.slf4j.Logger;

import static com.torneno.documentChat.api.RecordsSemanticSearchRestClient.getRecordsSemanticSearchComponentDocumentMetadataS3ObjectPath;
import static com.torneno.documentChat.api.RecordsSemanticSearchRestClient.getRecordsSemanticSearchComponentDocumentS3ObjectPath;
import static com.torneno.semanticsearch.metrics.RecordsSemanticSearchProductMetricsLogger.recordDocumentFieldSizeMetrics;
import static com.torneno.semanticsearch.metrics.RecordsSemanticSearchProductMetricsLogger.recordSkippedDocumentFieldSizeMetric;
import static org.slf4j.LoggerFactory.getLogger;

/**
 * Represents a data and metadata file to be indexed from a record document-type field.
 *
 * <p>Data files for record document-type fields are not written - a copy of the Document referenced by the field value
 * is copied instead.
 * <p>Metadata files are written to provide metadata to the indexing pipeline including the Record Type JCR UUID,
 * Record identifier, and field JCR UUID.
 */
public class RecordDocumentFieldDataFile implements SemanticSearchDataFile {
    private static final Logger LOG = getLogger(RecordDocumentFieldDataFile.class);

    private final File tempDirectory;
    private final String recordTypeUuid;
    private final String recordIdentifier;
    private final String recordDocumentFieldUuid;
    /**
     * Passed to ContentService.download. The Document is fetched lazily on first use, not at
     * construction.
     */
    private final Long documentId;
    private final Supplier<ContentService> contentServiceSupplier;
    private final RecordsSemanticSearchConfiguration recordsSemanticSearchConfiguration;

    /**
     * Cached after the first download, so hashing, validation and copying share one download.
     */
    private Document document;
    private String hash;

    public RecordDocumentFieldDataFile(
        File tempDirectory,
        String recordTypeUuid,
        String recordIdentifier,
        String recordDocumentFieldUuid,
        Long documentId,
        Supplier<ContentService> contentServiceSupplier,
        RecordsSemanticSearchConfiguration recordsSemanticSearchConfiguration
    ) {
        this.tempDirectory = tempDirectory;
        this.recordTypeUuid = recordTypeUuid;
        this.recordIdentifier = recordIdentifier;
        this.recordDocumentFieldUuid = recordDocumentFieldUuid;
        this.documentId = documentId;
        this.contentServiceSupplier = contentServiceSupplier;
        this.recordsSemanticSearchConfiguration = recordsSemanticSearchConfiguration;
    }

    /**
     * Return the path where this data file should be stored in S3.
     */
    @Override
    public String getS3SubPath() {
        return getRecordsSemanticSearchComponentDocumentS3ObjectPath(
            recordTypeUuid, recordIdentifier, recordDocumentFieldUuid
        );
    }

    /**
     * Return a hash using the content document's id and latest version id.
     */
    @Override
    public String generateHash() {
        if (hash != null) {
            return hash;
        }

        Document contentDocument = getContentDocument();
        // Combines the document id and latest version id. For example, id 42 with latest version 7
        // gives "42_7", and a new version changes the hash. No validation happens here, so
        // oversized or unsupported documents still get a hash.
        hash = String.format("%d_%d", contentDocument.getId(), contentDocument.getLatestVersionId());
        return hash;
    }

    @Override
    public String writeDataFile() {
        // Returns null instead of a path when the document is rejected. Callers must handle a null
        // path.
        if (!validateContentDocument()) {
            return null;
        }

        // Copy Document instead of writing a new file.
        String documentPath = getDataFileLocalPath();
        Document contentDocument = getContentDocument();
        try (InputStream documentStream = contentDocument.getInputStream()) {
            // A copy of the same record's document still waiting for upload from another batch is
            // replaced.
            Files.copy(documentStream, Path.of(documentPath), StandardCopyOption.REPLACE_EXISTING);
            // Recorded only after the copy succeeds. The Integer size is widened to long.
            recordDocumentFieldSizeMetrics(contentDocument.getSize());
        } catch (AppianStorageException | IOException e) {
            throw new RuntimeException(e);
        }
        return documentPath;
    }

    @Override
    public String writeMetadataFile() {
        // Validation runs again here. The document is cached, so there is no second download, but
        // an oversized document logs the error and records the skipped metric again.
        if (!validateContentDocument()) {
            return null;
        }

        MetadataFile metadataFile = new MetadataFile(
            new RecordDocumentMetadataAttributes(recordTypeUuid, recordIdentifier, recordDocumentFieldUuid),
            null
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

    /**
     * Return the path where the data file should be copied locally. The filename will be a combination of Record
     * Type UUID, record identifier, and Document field UUID.
     */
    @Override
    public String getDataFileLocalPath() {
        return tempDirectory + File.separator + getS3SubPath().replace("/", "_");
    }

    @Override
    public String getMetadataFileLocalPath() {
        return tempDirectory + File.separator + getRecordsSemanticSearchComponentDocumentMetadataS3ObjectPath(
            recordTypeUuid, recordIdentifier, recordDocumentFieldUuid
        ).replace("/", "_");
    }

    /**
     * Download and return this Record's referenced Document. Downloads the document from Appian only once and caches
     * the result after.
     */
    private Document getContentDocument() {
        if (document == null) {
            ContentService contentService = contentServiceSupplier.get();
            try {
                // Only the first element of the returned array is used. Content, version and
                // privilege errors become unchecked. AppianStorageException is not caught here.
                this.document = contentService.download(documentId, -1, false)[0];
            } catch (InvalidContentException | InvalidVersionException | PrivilegeException e) {
                throw new RuntimeException(e);
            }
        }
        return this.document;
    }

    /**
     * Return true if the Document content document is a valid file to be indexed. Documents with size greater than
     * the configured maximum document field size are rejected with an error log message, as are documents whose
     * extension is not a valid document type.
     */
    private boolean validateContentDocument() {
        Document contentDocument = getContentDocument();
        // Reached only if the download returned a null element, since download errors already
        // threw.
        if (contentDocument == null) {
            return false;
        }

        // Both values are unboxed in the comparison, so a null size or a null configured maximum
        // throws NullPointerException. The check is strict: a size equal to the maximum is
        // accepted.
        Integer documentSize = contentDocument.getSize();
        Integer maxDocumentFieldSize = recordsSemanticSearchConfiguration.getMaxDocumentFieldSize();
        if (documentSize > maxDocumentFieldSize) {
            // The skipped size metric is recorded before logging, once for each validation call.
            recordSkippedDocumentFieldSizeMetric(documentSize);
            LOG.error(
                "Document with id {} has size {} bytes greater than max size of {} bytes - skipping Document upload",
                contentDocument.getId(),
                documentSize,
                maxDocumentFieldSize
            );
            return false;
        }
        // The extension is upper-cased before lookup. A null extension throws
        // NullPointerException.
        return ValidDocumentType.isValidDocumentType(contentDocument.getExtension().toUpperCase());
    }
}
