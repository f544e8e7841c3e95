// Stand-in for the host platform's TypedValue: a value and its type id, equal by both; toString
// shows the value.
package com.torneno.suiteapi.type;

import com.torneno.core.expr.portable.PortableTypedValue;

import java.util.Objects;

public class TypedValue implements PortableTypedValue {
    private final Long typeId;
    private final Object value;

    public TypedValue(Long typeId, Object value) {
        this.typeId = typeId;
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TypedValue that && Objects.equals(typeId, that.typeId) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(typeId, value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
