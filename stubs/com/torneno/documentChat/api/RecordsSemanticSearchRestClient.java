// Stand-in for the host platform's client of the remote AI-skill knowledge base, which can't be had:
// it does the work on a local store, the folder named by the host setting knowledgeBase.dir (default
// "knowledge-base"). Objects live under objects/ and the hash of each object's last upload under
// hashes/, so they persist between runs; what each index event uploaded is counted in memory.
package com.torneno.documentChat.api;

import com.torneno.documentChat.models.S3ObjectMetadata;
import com.torneno.documentChat.models.knowledgeBase.DocumentValue;
import com.torneno.documentChat.models.knowledgeBase.GetDocumentsListSuccessResponse;
import com.torneno.documentChat.models.knowledgeBase.GetDocumentsTableKeySuccessResponse;
import com.torneno.documentChat.models.knowledgeBase.GetIndexStatusSuccessResponse;
import com.torneno.documentChat.models.knowledgeBase.KnowledgeBaseFeatureErrorResponse;
import com.torneno.documentChat.models.knowledgeBase.KnowledgeBaseFeatureResponse;
import com.torneno.documentChat.models.knowledgeBase.PresignedUrl;
import com.torneno.documentChat.models.knowledgeBase.PresignedUrlSuccessResponse;
import com.torneno.documentChat.models.knowledgeBase.SyncInfo;
import com.torneno.documentChat.models.recordssemanticsearch.RecordsSemanticSearchDocumentS3ObjectMetadata;
import com.torneno.documentChat.models.recordssemanticsearch.RecordsSemanticSearchS3ObjectMetadata;
import com.torneno.generativeai.api.GenerativeAiClient;
import com.torneno.hoststandin.HostSettings;
import com.torneno.object.remote.aiskill.AiSkillConfiguration;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.tracing.SafeTracer;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.apache.http.impl.client.CloseableHttpClient;

public class RecordsSemanticSearchRestClient {
    private static final String METADATA_SUFFIX = ".metadata.json";
    private static final String RECORD_OBJECT_NAME = "record.csv";
    private static final String FIELDS_FOLDER = "fields";
    private static final KnowledgeBaseFeatureResponse SUCCESS = new KnowledgeBaseFeatureResponse() {
    };
    /**
     * Per store and index event id: the number of documents uploaded and the time of the last upload.
     */
    private static final Map<String, long[]> UPLOADS = new ConcurrentHashMap<>();

    private final Path store;

    public RecordsSemanticSearchRestClient(GenerativeAiClient generativeAiClient, CloseableHttpClient httpClient,
            ServiceContextProvider serviceContextProvider, SafeTracer safeTracer,
            AiSkillConfiguration aiSkillConfiguration) {
        this.store = Path.of(Objects.requireNonNullElse(HostSettings.get("knowledgeBase.dir"), "knowledge-base"))
            .toAbsolutePath().normalize();
    }

    public KnowledgeBaseFeatureResponse createDatasource() {
        try {
            Files.createDirectories(store.resolve("objects"));
            Files.createDirectories(store.resolve("hashes"));
            return SUCCESS;
        } catch (IOException e) {
            return new KnowledgeBaseFeatureErrorResponse(e);
        }
    }

    public boolean isAiSkillAccessible() {
        return Files.isDirectory(store.resolve("objects")) && Files.isDirectory(store.resolve("hashes"));
    }

    public static String getRecordsSemanticSearchComponentS3ObjectPath(String recordTypeUuid, String recordIdentifier) {
        return String.join("/", recordTypeUuid, recordIdentifier, RECORD_OBJECT_NAME);
    }

    public static String getRecordsSemanticSearchComponentMetadataS3ObjectPath(String recordTypeUuid,
            String recordIdentifier) {
        return getRecordsSemanticSearchComponentS3ObjectPath(recordTypeUuid, recordIdentifier) + METADATA_SUFFIX;
    }

    public static String getRecordsSemanticSearchComponentDocumentS3ObjectPath(String recordTypeUuid,
            String recordIdentifier, String fieldUuid) {
        return String.join("/", recordTypeUuid, recordIdentifier, FIELDS_FOLDER, fieldUuid);
    }

    public static String getRecordsSemanticSearchComponentDocumentMetadataS3ObjectPath(String recordTypeUuid,
            String recordIdentifier, String fieldUuid) {
        return getRecordsSemanticSearchComponentDocumentS3ObjectPath(recordTypeUuid, recordIdentifier, fieldUuid)
            + METADATA_SUFFIX;
    }

    /**
     * The inverse of the path helpers; null for a path that none of them makes.
     */
    public static S3ObjectMetadata parseMetadataFromS3Path(String path) {
        String[] parts = (path.endsWith(METADATA_SUFFIX) ? path.substring(0, path.length() - METADATA_SUFFIX.length())
            : path).split("/");
        if (parts.length == 3 && parts[2].equals(RECORD_OBJECT_NAME)) {
            return new RecordsSemanticSearchS3ObjectMetadata(parts[0], parts[1]);
        }
        if (parts.length == 4 && parts[2].equals(FIELDS_FOLDER)) {
            return new RecordsSemanticSearchDocumentS3ObjectMetadata(parts[0], parts[1], parts[3]);
        }
        return null;
    }

    private static String getObjectPath(S3ObjectMetadata metadata) {
        if (metadata instanceof RecordsSemanticSearchDocumentS3ObjectMetadata document) {
            return getRecordsSemanticSearchComponentDocumentS3ObjectPath(document.getRecordTypeUuid(),
                document.getRecordIdentifier(), document.getRecordFieldUuid());
        }
        return getRecordsSemanticSearchComponentS3ObjectPath(metadata.getRecordTypeUuid(), metadata.getRecordIdentifier());
    }

    public KnowledgeBaseFeatureResponse getDocumentHashes(List<String> paths) {
        List<DocumentValue> values = new ArrayList<>();
        try {
            for (String path : paths) {
                Path hash = store.resolve("hashes").resolve(path);
                values.add(new DocumentValue(path, Files.exists(hash) ? Files.readString(hash) : null));
            }
            return new GetDocumentsTableKeySuccessResponse(values);
        } catch (IOException e) {
            return new KnowledgeBaseFeatureErrorResponse(e);
        }
    }

    public KnowledgeBaseFeatureResponse getPresignedUrls(List<S3ObjectMetadata> objects) {
        return new PresignedUrlSuccessResponse(objects.stream().map(RecordsSemanticSearchRestClient::getObjectPath)
            .map(path -> new PresignedUrl(store.resolve("objects").resolve(path).toUri().toString(), path)).toList(),
            Map.of());
    }

    public KnowledgeBaseFeatureResponse uploadDocumentToPresignedUrl(PresignedUrl url, String localPath,
            Map<String, String> headers, String hash, Long indexEventId) {
        try {
            copy(localPath, Path.of(URI.create(url.getUrl())));
            Path hashFile = store.resolve("hashes").resolve(url.getS3SubPath());
            Files.createDirectories(hashFile.getParent());
            Files.writeString(hashFile, hash, StandardCharsets.UTF_8);
            if (indexEventId != null) {
                UPLOADS.merge(store + "#" + indexEventId, new long[] {1, System.currentTimeMillis()},
                    (counted, added) -> new long[] {counted[0] + 1, added[1]});
            }
            return SUCCESS;
        } catch (IOException e) {
            return new KnowledgeBaseFeatureErrorResponse(e);
        }
    }

    public KnowledgeBaseFeatureResponse uploadMetadataToPresignedUrl(PresignedUrl url, String localPath,
            Map<String, String> headers) {
        try {
            copy(localPath, Path.of(URI.create(url.getUrl() + METADATA_SUFFIX)));
            return SUCCESS;
        } catch (IOException e) {
            return new KnowledgeBaseFeatureErrorResponse(e);
        }
    }

    private static void copy(String localPath, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        Files.copy(Path.of(localPath), target, StandardCopyOption.REPLACE_EXISTING);
    }

    public KnowledgeBaseFeatureResponse getIndexStatus(Long indexEventId) {
        long[] uploads = UPLOADS.get(store + "#" + indexEventId);
        if (uploads == null) {
            return new KnowledgeBaseFeatureErrorResponse(
                new IllegalStateException("Nothing was uploaded for index event " + indexEventId));
        }
        return new GetIndexStatusSuccessResponse(new SyncInfo("SUCCESS", uploads[1], (int) uploads[0], 0, 0));
    }

    /**
     * The stored object paths in sorted order, at most batchSize of them, after the path that
     * paginationToken names; the token returned names the last path listed, or is null on the last page.
     */
    public KnowledgeBaseFeatureResponse getDocumentsList(Integer batchSize, String prefix, String paginationToken) {
        Path objects = store.resolve("objects");
        try (Stream<Path> files = Files.walk(objects)) {
            List<String> paths = files.filter(Files::isRegularFile)
                .map(file -> objects.relativize(file).toString().replace(java.io.File.separatorChar, '/'))
                .filter(path -> path.startsWith(prefix))
                .filter(path -> paginationToken == null || path.compareTo(paginationToken) > 0)
                .sorted().limit(batchSize + 1L).toList();
            if (paths.size() <= batchSize) {
                return new GetDocumentsListSuccessResponse(null, paths);
            }
            List<String> page = paths.subList(0, batchSize);
            return new GetDocumentsListSuccessResponse(page.get(batchSize - 1), page);
        } catch (IOException e) {
            return new KnowledgeBaseFeatureErrorResponse(e);
        }
    }

    public KnowledgeBaseFeatureResponse deleteRecords(List<S3ObjectMetadata> objects) {
        try {
            for (S3ObjectMetadata object : objects) {
                String path = getObjectPath(object);
                Files.deleteIfExists(store.resolve("objects").resolve(path));
                Files.deleteIfExists(store.resolve("objects").resolve(path + METADATA_SUFFIX));
                Files.deleteIfExists(store.resolve("hashes").resolve(path));
            }
            return SUCCESS;
        } catch (IOException e) {
            return new KnowledgeBaseFeatureErrorResponse(e);
        }
    }

    public static class S3ObjectTransformerRecordsSemanticSearchImpl {
        public List<String> getObjectPathsFromS3Objects(List<S3ObjectMetadata> objects) {
            return objects.stream().map(RecordsSemanticSearchRestClient::getObjectPath).toList();
        }
    }
}
