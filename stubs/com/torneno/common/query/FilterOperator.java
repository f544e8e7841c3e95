// Stand-in for the host platform's query filter operators.
package com.torneno.common.query;

public enum FilterOperator {
    EQUALS, IN
}
