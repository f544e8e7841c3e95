// Stand-in for the host platform's RecordSyncObserver: the host dispatches sync events to its registrations.
package com.torneno.record.service.events;

import com.torneno.eventobservers.ObserverRegistration;

import java.util.List;

public interface RecordSyncObserver {
    List<ObserverRegistration<?>> getRegistrations();
}
