// Stand-in for the host platform's QueryBuilderTools.
package com.torneno.common.query;

public final class QueryBuilderTools {
    private QueryBuilderTools() {
    }

    public static final class Selector {
        private Selector() {
        }

        public static Column column(String field) {
            return new Column(field);
        }
    }
}
