// Stand-in for the host platform's Document: one version of a document's bytes.
package com.torneno.suiteapi.knowledge;

import com.torneno.suiteapi.common.exceptions.AppianStorageException;
import com.torneno.suiteapi.content.Content;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Never throws AppianStorageException from getInputStream, unlike the platform's Document, which
 * throws it when stored bytes can't be read.
 */
public class Document extends Content {
    private final String extension;
    private final Integer latestVersionId;
    private final byte[] bytes;

    public Document(Long id, String uuid, Long parent, String extension, Integer latestVersionId, byte[] bytes) {
        super(id, uuid, parent);
        this.extension = extension;
        this.latestVersionId = latestVersionId;
        this.bytes = bytes.clone();
    }

    public Integer getLatestVersionId() {
        return latestVersionId;
    }

    public InputStream getInputStream() throws AppianStorageException {
        return new ByteArrayInputStream(bytes);
    }

    public Integer getSize() {
        return bytes.length;
    }

    public String getExtension() {
        return extension;
    }
}
