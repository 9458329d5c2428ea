/*
 * Shared constants for search delta jobs: a short start window of 800 to 820 ms, the extras key
 * for the search term, and a minimum term length of three characters.
 */
package com.talsatra.common.job.knowledge;

public abstract class SearchForEntitiesDeltasAbsJob extends GetEntitiesDeltasJob {

    protected static final int JOB_START_IN_MS = 800;
    protected static final int JOB_END_IN_MS = 820;

    public static final String PARAM_EXTRA_KEY_SEARCH_TERM = "search_term";
    protected static final int MIN_SEARCH_TERM_LENGTH = 3;
}
