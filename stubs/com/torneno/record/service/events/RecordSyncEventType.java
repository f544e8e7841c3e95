// Stand-in for the host platform's record sync event types.
package com.torneno.record.service.events;

public enum RecordSyncEventType {
    BULK_LOAD_SUCCESS, IMMEDIATE_SYNC_SUCCESS
}
