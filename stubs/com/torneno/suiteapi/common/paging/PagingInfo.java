// Stand-in for the host platform's PagingInfo: start index, batch size (-1 = all) and optional sort.
package com.torneno.suiteapi.common.paging;

public class PagingInfo {
    private final int startIndex;
    private final int batchSize;
    private final SortInfo sort;

    public PagingInfo(int startIndex, int batchSize, SortInfo sort) {
        this.startIndex = startIndex;
        this.batchSize = batchSize;
        this.sort = sort;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public SortInfo getSort() {
        return sort;
    }
}
