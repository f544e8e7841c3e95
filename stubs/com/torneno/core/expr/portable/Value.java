// Stand-in for the host platform's expression Value: a value held in its type's storage form.
package com.torneno.core.expr.portable;

public class Value {
    private final Type type;
    private final Object value;

    Value(Type type, Object value) {
        this.type = type;
        this.value = value;
    }

    public Type getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
