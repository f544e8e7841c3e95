// Stand-in for the host platform's record index event statuses.
package com.torneno.record.recordindexevent;

public enum RecordIndexEventStatus {
    RUNNING, COMPLETED, FAILED
}
