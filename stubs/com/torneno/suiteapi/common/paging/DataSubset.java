// Stand-in for the host platform's DataSubset: one page of results and their identifiers.
package com.torneno.suiteapi.common.paging;

import java.util.List;

public class DataSubset<T, K> {
    private final List<T> data;
    private final List<K> identifiers;

    public DataSubset(List<T> data, List<K> identifiers) {
        this.data = data;
        this.identifiers = identifiers;
    }

    public List<T> getData() {
        return data;
    }

    public List<K> getIdentifiers() {
        return identifiers;
    }
}
