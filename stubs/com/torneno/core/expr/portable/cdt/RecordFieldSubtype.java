// Stand-in for the host platform's RecordFieldSubtype.
package com.torneno.core.expr.portable.cdt;

public enum RecordFieldSubtype {
    DEFAULT, XL_TEXT
}
