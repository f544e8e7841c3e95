// Stand-in for the host platform's SyncedRecordsRowCountQuery: each type's synced row count.
package com.torneno.record.service;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncedRecordsRowCountQuery {
    public Map<SupportsReadOnlyReplicatedRecordType, Integer> countSyncedRecordRows(
            List<SupportsReadOnlyReplicatedRecordType> recordTypes) {
        Map<SupportsReadOnlyReplicatedRecordType, Integer> counts = new HashMap<>();
        recordTypes.forEach(recordType -> counts.put(recordType, recordType.getRows().size()));
        return counts;
    }
}
