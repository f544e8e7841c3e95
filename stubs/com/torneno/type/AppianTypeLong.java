// Stand-in for the host platform's type id constants.
package com.torneno.type;

public final class AppianTypeLong {
    public static final Long INTEGER = 1L;
    public static final Long DOUBLE = 2L;
    public static final Long STRING = 3L;
    public static final Long BOOLEAN = 4L;
    public static final Long MAP = 5L;
    public static final Long DOCUMENT = 6L;
    public static final Long LIST_OF_DOCUMENT = 7L;

    private AppianTypeLong() {
    }
}
