/*
 * List adapter contract that adds text filtering, change notifications and replacement of the
 * whole data list.
 */
package com.talsatra.baseclient.activities.base;

import com.talsatra.common.views.IListAdapter;

import java.util.List;

public interface ILoaderAdapter<T> extends IListAdapter {

    void filter(String text);

    void notifyDataSetChanged();

    void notifyItemChanged(int position);

    void setData(List<T> listDB);
}
