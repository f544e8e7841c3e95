// Stand-in for the host platform's TypedValueQuery: the query builder and its eq, IN and or criteria.
package com.torneno.common.query;

import com.torneno.suiteapi.type.TypedValue;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public final class TypedValueQuery {
    private TypedValueQuery() {
    }

    public static Query.Builder<TypedValue> builder() {
        return new Query.Builder<>();
    }

    public static final class TypedValueBuilder {
        private TypedValueBuilder() {
        }

        public static final class FilterOpLiteral {
            private FilterOpLiteral() {
            }

            public static Criteria eq(String field, TypedValue value) {
                return newFilter(field, FilterOperator.EQUALS, value);
            }

            public static Criteria newFilter(String field, FilterOperator operator, TypedValue value) {
                return row -> switch (operator) {
                    case EQUALS -> Objects.equals(row.get(field), value.getValue());
                    case IN -> (value.getValue() instanceof Object[] array ? Arrays.asList(array)
                        : (Collection<?>) value.getValue()).contains(row.get(field));
                };
            }
        }

        public static final class LogicalOp {
            private LogicalOp() {
            }

            public static Criteria or(List<Criteria> criteria) {
                return row -> criteria.stream().anyMatch(criterion -> criterion.matches(row));
            }
        }
    }
}
