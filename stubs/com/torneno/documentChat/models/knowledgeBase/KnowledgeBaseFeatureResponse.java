// Stand-in for the host platform's knowledge-base response type.
package com.torneno.documentChat.models.knowledgeBase;

public interface KnowledgeBaseFeatureResponse {
}
