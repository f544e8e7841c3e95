// Stand-in for the host platform's ReplicaLoadEventService: keeps the replica loads in memory; saving
// one links its index event back to it.
package com.torneno.record.replicaloadevent.service;

import com.torneno.record.replicaloadevent.ReplicaLoadEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ReplicaLoadEventService {
    private final Map<Long, ReplicaLoadEvent> events = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1);

    public ReplicaLoadEvent create(String recordTypeUuid, long totalSyncedRows) {
        ReplicaLoadEvent event = new ReplicaLoadEvent(nextId.getAndIncrement(), recordTypeUuid, totalSyncedRows);
        events.put(event.getId(), event);
        return event;
    }

    public ReplicaLoadEvent get(Long id) {
        return events.get(id);
    }

    public void update(ReplicaLoadEvent event) {
        events.put(event.getId(), event);
        if (event.getRecordIndexEvent() != null) {
            event.getRecordIndexEvent().setReplicaLoadEvent(event);
        }
    }
}
