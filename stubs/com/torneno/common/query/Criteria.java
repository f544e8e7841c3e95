// Stand-in for the host platform's query Criteria: tells whether a row (field uuid -> value) matches.
package com.torneno.common.query;

import java.util.Map;

public interface Criteria {
    boolean matches(Map<String, Object> row);
}
