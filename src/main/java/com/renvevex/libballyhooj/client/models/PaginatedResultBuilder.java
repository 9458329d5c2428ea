/*
 * Collects the five PaginatedResult values through chained setters and then creates the result in
 * one call. Any value that is never set keeps its default, which is null for entries and 0 for the
 * ints.
 */
package com.renvevex.libballyhooj.client.models;

import java.util.List;

public class PaginatedResultBuilder<T> {
  private List<T> entries;
  private int page;
  private int pageSize;
  private int totalEntries;
  private int totalPages;

  public PaginatedResultBuilder setEntries(List<T> entries) {
    this.entries = entries;
    return this;
  }

  public PaginatedResultBuilder setPage(int page) {
    this.page = page;
    return this;
  }

  public PaginatedResultBuilder setPageSize(int pageSize) {
    this.pageSize = pageSize;
    return this;
  }

  public PaginatedResultBuilder setTotalEntries(int totalEntries) {
    this.totalEntries = totalEntries;
    return this;
  }

  public PaginatedResultBuilder setTotalPages(int totalPages) {
    this.totalPages = totalPages;
    return this;
  }

  /**
   * Can be called more than once. Each call builds a new PaginatedResult from the current values,
   * and every result shares the same entries list reference.
   */
  public PaginatedResult buildPaginatedResult() {
    return new PaginatedResult(entries, page, pageSize, totalEntries, totalPages);
  }
}
