// Stand-in for the host platform's LegacyServiceProvider: the host's content service.
package com.torneno.common.config;

import com.torneno.recorddocuments.RecordDocumentUtil;
import com.torneno.suiteapi.content.ContentService;

public class LegacyServiceProvider {
    public ContentService getExtendedContentService() {
        return RecordDocumentUtil.getContentService();
    }
}
