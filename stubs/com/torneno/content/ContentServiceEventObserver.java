// Stand-in for the host platform's ContentServiceEventObserver: the host dispatches content events to
// its registrations.
package com.torneno.content;

import com.torneno.eventobservers.ObserverRegistration;

import java.util.List;

public interface ContentServiceEventObserver {
    List<ObserverRegistration<?>> getRegistrations();
}
