// Stand-in for the host platform's Query and its Builder: selected fields, criteria and paging.
package com.torneno.common.query;

import com.torneno.suiteapi.common.paging.PagingInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Query<T> {
    private final List<String> selection;
    private final Criteria criteria;
    private final PagingInfo pagingInfo;

    Query(List<String> selection, Criteria criteria, PagingInfo pagingInfo) {
        this.selection = List.copyOf(selection);
        this.criteria = criteria;
        this.pagingInfo = pagingInfo;
    }

    public List<String> getSelection() {
        return selection;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public PagingInfo getPagingInfo() {
        return pagingInfo;
    }

    public static class Builder<T> {
        private final List<String> selection = new ArrayList<>();
        private Criteria criteria;
        private PagingInfo pagingInfo;

        public Builder<T> setRecordQuerySource(RecordQuerySource recordQuerySource) {
            return this;
        }

        public Builder<T> select(String field) {
            selection.add(field);
            return this;
        }

        public Builder<T> select(Column[] columns) {
            return select(Arrays.asList(columns));
        }

        public Builder<T> select(List<Column> columns) {
            columns.forEach(column -> selection.add(column.field()));
            return this;
        }

        public Builder<T> criteria(Criteria criteria) {
            this.criteria = criteria;
            return this;
        }

        public Builder<T> page(int startIndex, int batchSize) {
            return page(new PagingInfo(startIndex, batchSize, null));
        }

        public Builder<T> page(PagingInfo pagingInfo) {
            this.pagingInfo = pagingInfo;
            return this;
        }

        public Builder<T> supportsFieldReferences(boolean supportsFieldReferences) {
            return this;
        }

        public Query<T> build() {
            return new Query<>(selection, criteria, pagingInfo);
        }
    }
}
