// Stand-in for the host platform's ContentService: folders and documents in memory, each document
// with its versions (numbered from 1).
package com.torneno.suiteapi.content;

import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Checks no permissions, so no method here ever throws PrivilegeException, unlike the platform's
 * ContentService, which throws it when the caller lacks rights to the content.
 */
public class ContentService {
    private final Map<Long, List<Content>> versions = new ConcurrentHashMap<>();

    public void add(Content content) {
        versions.put(content.getId(), new CopyOnWriteArrayList<>(List.of(content)));
    }

    public Document createVersion(Long id, byte[] bytes) throws InvalidContentException {
        List<Content> history = versions.get(id);
        if (history == null || !(history.get(history.size() - 1) instanceof Document current)) {
            throw new InvalidContentException("No document with id " + id);
        }
        Document next = new Document(id, current.getUuid(), current.getParent(), current.getExtension(),
            history.size() + 1, bytes);
        history.add(next);
        return next;
    }

    public Content getVersion(Long id, Integer version)
            throws InvalidContentException, InvalidVersionException, PrivilegeException {
        List<Content> history = id == null ? null : versions.get(id);
        if (history == null) {
            throw new InvalidContentException("No content with id " + id);
        }
        if (ContentConstants.VERSION_CURRENT.equals(version)) {
            return history.get(history.size() - 1);
        }
        if (version == null || version < 1 || version > history.size()) {
            throw new InvalidVersionException("No version " + version + " of content " + id);
        }
        return history.get(version - 1);
    }

    public Document[] download(Long id, Integer version, Boolean preview)
            throws InvalidContentException, InvalidVersionException, PrivilegeException {
        if (getVersion(id, version) instanceof Document document) {
            return new Document[] {document};
        }
        throw new InvalidContentException("Content " + id + " is not a document");
    }
}
