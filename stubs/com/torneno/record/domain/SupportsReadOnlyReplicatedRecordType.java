// Stand-in for the host platform's replicated record type definition: its fields and its synced
// rows (each row a map from field uuid to value).
package com.torneno.record.domain;

import com.torneno.record.sources.ReadOnlyRecordSourceField;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SupportsReadOnlyReplicatedRecordType {
    private final List<ReadOnlyRecordSourceField> fields;
    private final List<Map<String, Object>> rows = new CopyOnWriteArrayList<>();

    public SupportsReadOnlyReplicatedRecordType(List<ReadOnlyRecordSourceField> fields) {
        this.fields = List.copyOf(fields);
    }

    public List<ReadOnlyRecordSourceField> getRecordFieldsReadOnly() {
        return fields;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }
}
