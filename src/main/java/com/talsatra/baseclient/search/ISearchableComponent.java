/*
 * Search contract: react to SearchView query text, and capture, return and dismiss a captured
 * query.
 */
package com.talsatra.baseclient.search;

import androidx.appcompat.widget.SearchView;

public interface ISearchableComponent extends SearchView.OnQueryTextListener {

    String getCapturedQuery();
    void onCaptureQuery();
    void onDismissCapturedQuery();
}
