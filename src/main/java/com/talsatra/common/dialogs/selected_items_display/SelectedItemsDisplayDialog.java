/*
 * Dialog that lists a given set of strings under a title. The constructor inflates the layout,
 * fills a vertical RecyclerView with a SelectedItemsAdapter holding the items, sets the title text
 * and makes the cancel view dismiss the dialog.
 */
package com.talsatra.common.dialogs.selected_items_display;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.fieldbitcommon.R;

import java.util.List;

public class SelectedItemsDisplayDialog extends Dialog {

    public SelectedItemsDisplayDialog(Context context, String title, List<String> items) {
        super(context);
        setContentView(R.layout.dialog_display_selected_items);
        RecyclerView itemsRecyclerView = findViewById(R.id.list);
        // Without a layout manager, the RecyclerView lays out no rows.
        itemsRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        SelectedItemsAdapter adapter = new SelectedItemsAdapter();
        // Items are added before the adapter is attached, so the first layout already shows them.
        adapter.addItems(items);
        itemsRecyclerView.setAdapter(adapter);
        ((TextView) findViewById(R.id.title)).setText(title);
        findViewById(R.id.cancel).setOnClickListener((view) -> {
            dismiss();
        });
    }
}
