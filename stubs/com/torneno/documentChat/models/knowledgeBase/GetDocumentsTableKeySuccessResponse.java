// Stand-in for the host platform's document-hashes response.
package com.torneno.documentChat.models.knowledgeBase;

import java.util.List;

public record GetDocumentsTableKeySuccessResponse(List<DocumentValue> documentValues) implements KnowledgeBaseFeatureResponse {
}
