// Stand-in for the host platform's ProductMetricsAggregatedDataCollector: aggregates each key's
// total in memory so a run can show it.
package com.torneno.common.monitoring;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public final class ProductMetricsAggregatedDataCollector {
    private static final Map<String, Long> DATA = new ConcurrentHashMap<>();

    private ProductMetricsAggregatedDataCollector() {
    }

    public static void recordData(String key) {
        recordData(key, 1L);
    }

    public static void recordData(String key, long value) {
        DATA.merge(key, value, Long::sum);
    }

    public static Map<String, Long> getData() {
        return new TreeMap<>(DATA);
    }
}
