// Stand-in for the host platform's ObserverRegistration: the handler for one event type, to which
// the host dispatches that event's payload.
package com.torneno.eventobservers;

import java.util.function.Consumer;

public final class ObserverRegistration<T> {
    private final Object eventType;
    private final Consumer<T> handler;

    private ObserverRegistration(Object eventType, Consumer<T> handler) {
        this.eventType = eventType;
        this.handler = handler;
    }

    public static <T> ObserverRegistration<T> create(Object eventType, Consumer<T> handler) {
        return new ObserverRegistration<>(eventType, handler);
    }

    public Object getEventType() {
        return eventType;
    }

    @SuppressWarnings("unchecked")
    public void handle(Object payload) {
        handler.accept((T) payload);
    }
}
