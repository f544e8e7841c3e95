// Stand-in for the host platform's RecordIndexEventService: keeps the index events in memory.
package com.torneno.record.recordindexevent.service;

import com.torneno.record.recordindexevent.RecordIndexEvent;
import com.torneno.record.recordindexevent.RecordIndexEventStatus;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

public class RecordIndexEventService {
    private final Map<Long, RecordIndexEvent> events = new ConcurrentSkipListMap<>();
    private final AtomicLong nextId = new AtomicLong(1);

    public Long create(long startTimeMs) {
        RecordIndexEvent event = new RecordIndexEvent(nextId.getAndIncrement(), startTimeMs);
        events.put(event.getId(), event);
        return event.getId();
    }

    public RecordIndexEvent get(Long id) {
        return events.get(id);
    }

    public void update(RecordIndexEvent event) {
        events.put(event.getId(), event);
    }

    public List<RecordIndexEvent> getAll() {
        return List.copyOf(events.values());
    }

    public List<RecordIndexEvent> getAllByStatus(RecordIndexEventStatus status) {
        return events.values().stream().filter(event -> event.getStatus() == status).toList();
    }

    public RecordIndexEvent getLatestRecordIndexEvent(String recordTypeUuid) {
        return events.values().stream()
            .filter(event -> event.getReplicaLoadEvent() != null
                && recordTypeUuid.equals(event.getReplicaLoadEvent().getRecordTypeUuid()))
            .max(Comparator.comparing(RecordIndexEvent::getId)).orElse(null);
    }
}
