// Stand-in for the host platform's record type feature bits.
package com.torneno.record.domain;

public final class RecordTypeEnabledFeatures {
    public static final long RTD_FIELD_REFERENCES_BITMASK = 1L;

    private RecordTypeEnabledFeatures() {
    }

    public static boolean isFeatureEnabled(long enabledFeatures, long bitmask) {
        return (enabledFeatures & bitmask) == bitmask;
    }
}
