// Stand-in for the host platform's RecordQuerySource: who asks a query (not used by the evaluation).
package com.torneno.common.query;

public enum RecordQuerySource {
    OTHER
}
