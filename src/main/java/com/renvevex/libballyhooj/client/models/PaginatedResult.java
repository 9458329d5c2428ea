/*
 * One page of a paged listing: the entries plus the page index, the page size, and the total entry
 * and page counts. The values are passed in by the constructor or by PaginatedResultBuilder, and
 * nothing here changes them afterwards.
 */
package com.renvevex.libballyhooj.client.models;

import java.util.List;

public class PaginatedResult<T> {
  private List<T> entries;
  private int page;
  private int pageSize;
  private int totalEntries;
  private int totalPages;

  public PaginatedResult(
      List<T> entries,
      int page,
      int pageSize,
      int totalEntries,
      int totalPages) {
    this.entries = entries;
    this.page = page;
    this.pageSize = pageSize;
    this.totalEntries = totalEntries;
    this.totalPages = totalPages;
  }

  public List<T> getEntries() {
    return entries;
  }

  public int getPage() {
    return page;
  }

  public int getPageSize() {
    return pageSize;
  }

  public int getTotalEntries() {
    return totalEntries;
  }

  public int getTotalPages() {
    return totalPages;
  }
}
