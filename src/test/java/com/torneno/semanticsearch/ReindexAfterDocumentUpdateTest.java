/*
 * Checks what follows an update to a record document. On a started host, a new version of document
 * 501 must re-upload the file for both case records that reference it. The observer must request
 * indexing only for documents in record document folders, and only while the record-documents
 * feature setting is on. The second test sends content UPDATE events straight to the observer's
 * registrations and captures requests through RecordingSearchService.
 */
package com.torneno.semanticsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torneno.content.ContentServiceEventType;
import com.torneno.example.ExampleHost;
import com.torneno.record.service.RecordDataReadService;
import com.torneno.record.service.RecordTypeService;
import com.torneno.recorddocuments.RecordDocumentUtil;
import com.torneno.semanticsearch.models.RecordsSemanticSearchIndex;
import com.torneno.suiteapi.content.Content;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class ReindexAfterDocumentUpdateTest extends HostTestSupport {
    @Test
    void newVersionReuploadsTheDocumentForEveryRecordReferencingIt() throws Exception {
        ExampleHost host = start(DATA);
        syncAndWait(host, "case", "MANUAL");
        Map<String, String> expected = new TreeMap<>(host.objects());
        // Records 1 and 3 both reference document 501, so both file entries move to the new
        // version; every other object must stay as it was after the sync.
        expected.put("case/1/fields/file", "501_2");
        expected.put("case/3/fields/file", "501_2");

        host.newVersion(501L, "Roller replaced");

        // Polls until the objects match, as the re-upload may complete after newVersion returns.
        assertEquals(expected, await(() -> Optional.of(host.objects()).filter(expected::equals)));
        assertEquals("Roller replaced", Files.readString(knowledgeBase.resolve("objects/case/1/fields/file")));
    }

    @Test
    void onlyDocumentsInRecordDocumentFoldersAreIndexedWhileTheFeatureIsOn() throws Exception {
        ExampleHost host = start(DATA);
        RecordsSemanticSearchIndex[] indexed = new RecordsSemanticSearchIndex[1];
        // Built with INLINE and the host's services, so each update's outcome is expected in the
        // slot as soon as updateDocument returns.
        SemanticSearchIndexAfterRecordDocumentUpdateObserver observer = new SemanticSearchIndexAfterRecordDocumentUpdateObserver(
            new RecordingSearchService(indexed), INLINE, bean(host, RecordTypeService.class),
            bean(host, RecordDataReadService.class));

        // Document 601 must produce no request. Document 501 must produce one for case, covering
        // records 1 and 3, with no sync id.
        updateDocument(observer, 601L);
        assertNull(indexed[0]);

        updateDocument(observer, 501L);
        assertEquals("case", indexed[0].getRecordTypeUuid());
        assertNull(indexed[0].getSyncId());
        assertEquals(Set.of(1, 3), indexed[0].getRecordIdentifiers());

        // Clears the slot so the last assert sees only what happens with the feature off.
        indexed[0] = null;
        set("feature.record-documents", "false");
        updateDocument(observer, 501L);
        assertNull(indexed[0]);
    }

    private static void updateDocument(SemanticSearchIndexAfterRecordDocumentUpdateObserver observer, Long id)
            throws Exception {
        // Creates a new content version for the document, then dispatches it as an UPDATE event to
        // the observer's registrations.
        Content document = RecordDocumentUtil.getContentService().createVersion(id, "new".getBytes(StandardCharsets.UTF_8));
        ExampleHost.dispatch(observer.getRegistrations(), ContentServiceEventType.UPDATE, new Content[] {document});
    }
}
