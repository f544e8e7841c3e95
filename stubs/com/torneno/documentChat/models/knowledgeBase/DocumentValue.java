// Stand-in for the host platform's DocumentValue: an object path and its stored hash (null if none).
package com.torneno.documentChat.models.knowledgeBase;

public record DocumentValue(String documentId, String documentValue) {
}
