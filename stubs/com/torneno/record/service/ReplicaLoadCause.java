// Stand-in for the host platform's ReplicaLoadCause: why a sync ran, by code.
package com.torneno.record.service;

import java.util.Arrays;

public enum ReplicaLoadCause {
    SCHEDULED(1, false),
    MANUAL(2, false),
    IMMEDIATE_SYNC(3, true);

    private final Integer code;
    private final boolean immediateSync;

    ReplicaLoadCause(Integer code, boolean immediateSync) {
        this.code = code;
        this.immediateSync = immediateSync;
    }

    public Integer getCode() {
        return code;
    }

    public static ReplicaLoadCause getCauseByCode(Integer code) {
        return Arrays.stream(values()).filter(cause -> cause.code.equals(code)).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("No replica load cause with code " + code));
    }

    public boolean isAnyTypeOfImmediateSync() {
        return immediateSync;
    }
}
