// Stand-in for the host platform's PortableTypedValue: a value with its type.
package com.torneno.core.expr.portable;

public interface PortableTypedValue {
    Object getValue();
}
