/*
 * Turns a position and count into a 1-based page number, page size and offset so that one page of
 * a page-based search holds the whole range.
 */
package com.renvevex.lime.contactdata;

public class CorrectedPageInfo {

    int page;
    int pageSize;
    int offset;

    /**
     * pageSize must be nonzero. An exact multiple keeps the size: (100, 50) gives page 3, offset
     * 0. With (47, 50) the size grows to 97, so offset 47 leaves room for 50.
     */
    public CorrectedPageInfo(int position, int pageSize) {
        this.pageSize = pageSize;
        if (position%pageSize == 0) {
            page = (position/pageSize)+1;
            offset = 0;
        } else {
            // Grow the page size until the requested range fits inside a single page.
            boolean requestNewPageSize = true;
            while (requestNewPageSize) {
                this.pageSize+=1;
                offset = position % this.pageSize;
                // Bare pageSize here is the constructor argument, not the growing field.
                if(offset < pageSize) {
                    int k = this.pageSize - offset;
                    if (k >= pageSize) {
                        requestNewPageSize = false;
                    }

                }
            }
            page = (int)Math.floor(position/this.pageSize)+1;
        }
    }

    public int getPage() {
        return page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getOffset() {
        return offset;
    }

    @Override
    public String toString() {
        return "CorrectedPageInfo{page=" + page + ", pageSize=" + pageSize + ", offset=" + offset + "}";
    }
}
