package com.torneno.semanticsearch.utils;

import java.util.Arrays;

/**
 * The document types, by upper-case extension, that the knowledge base can index.
 */
public enum ValidDocumentType {
    TXT, MD, HTML, DOC, DOCX, CSV, XLS, XLSX, PDF;

    public static boolean isValidDocumentType(String upperCaseExtension) {
        return Arrays.stream(values()).anyMatch(type -> type.name().equals(upperCaseExtension));
    }
}
