// Stand-in for the host platform's record field: its uuid, type (a QName string), subtype and
// indexable flag.
package com.torneno.record.sources;

import com.torneno.core.expr.portable.cdt.RecordFieldSubtype;

public class ReadOnlyRecordSourceField {
    private final String uuid;
    private final String type;
    private final RecordFieldSubtype subType;
    private final boolean indexable;

    public ReadOnlyRecordSourceField(String uuid, String type, RecordFieldSubtype subType, boolean indexable) {
        this.uuid = uuid;
        this.type = type;
        this.subType = subType == null ? RecordFieldSubtype.DEFAULT : subType;
        this.indexable = indexable;
    }

    public String getUuid() {
        return uuid;
    }

    public String getType() {
        return type;
    }

    public RecordFieldSubtype getSubType() {
        return subType;
    }

    public boolean getIsIndexable() {
        return indexable;
    }
}
