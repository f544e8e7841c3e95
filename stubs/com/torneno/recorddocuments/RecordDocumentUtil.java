// Stand-in for the host platform's RecordDocumentUtil: a record type's document folder has the uuid
// "record-documents-" + the record type's uuid. The feature is the host setting feature.record-documents.
package com.torneno.recorddocuments;

import com.torneno.hoststandin.HostSettings;
import com.torneno.suiteapi.content.ContentService;

public final class RecordDocumentUtil {
    private static final String FOLDER_UUID_PREFIX = "record-documents-";
    private static final ContentService CONTENT_SERVICE = new ContentService();

    private RecordDocumentUtil() {
    }

    public static boolean isRecordDocumentsFeatureEnabled() {
        return HostSettings.isOn("feature.record-documents");
    }

    public static ContentService getContentService() {
        return CONTENT_SERVICE;
    }

    public static boolean isRecordDocumentFolder(String folderUuid) {
        return folderUuid != null && folderUuid.startsWith(FOLDER_UUID_PREFIX);
    }

    public static String getRecordTypeUUID(String folderUuid) {
        return folderUuid.substring(FOLDER_UUID_PREFIX.length());
    }

    public static String getRecordDocumentFolderUuid(String recordTypeUuid) {
        return FOLDER_UUID_PREFIX + recordTypeUuid;
    }
}
