// Stand-in for the host platform's ImmutableDictionary: a read-only map of values.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class ImmutableDictionary extends AbstractMap<String, Value> {
    private final Map<String, Value> entries;

    private ImmutableDictionary(Map<String, Value> entries) {
        this.entries = Collections.unmodifiableMap(new TreeMap<>(entries));
    }

    public static ImmutableDictionary of(Map<String, Value> entries) {
        return new ImmutableDictionary(entries);
    }

    @Override
    public Set<Entry<String, Value>> entrySet() {
        return entries.entrySet();
    }
}
