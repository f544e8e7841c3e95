/*
 * Calls the module's sys functions through a host started on the shared test data, checks how
 * their results follow the system properties, and checks that a wrong number of arguments throws
 * IllegalArgumentException.
 */
package com.torneno.semanticsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.core.expr.portable.Value;
import com.torneno.example.ExampleHost;
import com.torneno.exceptions.ObjectNotFoundException;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class FunctionsTest extends HostTestSupport {
    @Test
    void recordsSemanticSearchIsEnabledFollowsTheSettings() {
        ExampleHost host = start(DATA);
        // With region eu and supported regions us,eu, set before each test, the feature is on.
        assertEquals(true, host.eval("recordsSemanticSearchIsEnabled"));

        set("aiSkill.region", "ap");
        // ap is not a supported region, so the same call now returns false.
        assertEquals(false, host.eval("recordsSemanticSearchIsEnabled"));
        assertThrows(IllegalArgumentException.class, () -> host.eval("recordsSemanticSearchIsEnabled", "extra"));
    }

    @Test
    void configurationMapHoldsTheSevenSettings() {
        ExampleHost host = start(DATA);
        set(CONFIG + "maxDocumentFieldSize", "42");
        set(CONFIG + "maxNumberRowsBuffer", "0.5");

        // The setting maxNumberRowsBuffer comes back under the key maxNumRecordsBuffer; values are
        // wrapped in Value, and the text-field maximum is 3 with no setting.
        Map<?, ?> map = (Map<?, ?>) host.eval("recordsSemanticSearchGetConfigurationMap");

        assertEquals(Set.of("maxNumberOfIndexableTextFieldsPerRecordType", "maxNumberOfIndexableDocumentFieldsPerRecordType",
            "maxNumberOfIndexableTextWithDocumentFieldsPerRecordType", "maxNumberOfIndexableXlTextFieldsPerRecordType",
            "maxNumberOfIndexableTextWithXlTextFieldsPerRecordType", "maxDocumentFieldSize", "maxNumRecordsBuffer"), map.keySet());
        assertEquals(42, ((Value) map.get("maxDocumentFieldSize")).getValue());
        assertEquals(0.5, ((Value) map.get("maxNumRecordsBuffer")).getValue());
        assertEquals(3, ((Value) map.get("maxNumberOfIndexableTextFieldsPerRecordType")).getValue());
        assertThrows(IllegalArgumentException.class, () -> host.eval("recordsSemanticSearchGetConfigurationMap", "x"));
    }

    @Test
    void indexRowLimitDependsOnTheIndexableFieldsWithDocumentsFirst() {
        ExampleHost host = start(DATA);
        set(CONFIG + "maxNumberRowsPerRecordType", "10");
        set(CONFIG + "maxNumberRowsForXLTextFields", "20");
        set(CONFIG + "maxNumberRowsForDocuments", "30");

        // case has a document field, so the documents limit of 30 wins over its XL text field;
        // note has XL text but no document, giving 20; article has only plain text, giving 10.
        assertEquals(30, host.eval("getIndexRowLimitForRecordType", "case"));
        assertEquals(20, host.eval("getIndexRowLimitForRecordType", "note"));
        assertEquals(10, host.eval("getIndexRowLimitForRecordType", "article"));
        // An unknown record type fails with the not-found error as the cause, and no argument at
        // all is rejected.
        RuntimeException unknown = assertThrows(RuntimeException.class,
            () -> host.eval("getIndexRowLimitForRecordType", "unknown"));
        assertTrue(unknown.getCause() instanceof ObjectNotFoundException);
        assertThrows(IllegalArgumentException.class, () -> host.eval("getIndexRowLimitForRecordType"));
    }
}
