/*
 * Lets the user pick one string from a list passed in the intent and returns the choice to the
 * caller. A search box narrows the list by case-insensitive substring match. onCreate reads the
 * list, the select type and the preselected item from the extras and hands them to an
 * ItemSelectionAdapter. It also attaches a TextWatcher that filters through getFilteredItems. The
 * adapter calls onSelected, which sets the result and finishes. The full list in _items is never
 * changed, so clearing the search restores it.
 */
package com.jalvotec.consumer.activities;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.adapters.ItemSelectionAdapter;

import java.util.ArrayList;
import java.util.List;

public class ItemSelectionActivity extends BaseScioAwareActivity implements ItemSelectionAdapter.SelectionListener {
    private String _selectType;
    private List<String> _items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_selection_activity);

        getTitleBarView().getLogo().setVisibility(View.GONE);

        // Full, unfiltered list. Every filter pass starts from this list, not from the subset
        // currently shown.
        _items = getIntent().getStringArrayListExtra("locations.list");
        String title = "Select " + getIntent().getStringExtra("select.type") + ":";
        _selectType = getIntent().getStringExtra("select.type");
        // This extra carries an item string, not an index. It is given to the adapter as the
        // preselected item and returned again in the result under the same key.
        String selectedItem = getIntent().getStringExtra("item.selection.position");

        ((TextView) findViewById(R.id.item_selection_title)).setText(title);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.items_recycler_view);

        final ItemSelectionAdapter mAdapter = new ItemSelectionAdapter(_items, this);

        mAdapter.setSelectedItem(selectedItem);

        recyclerView.setAdapter(mAdapter);

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // Adds item_select_spacing below every row, the last one included.
                outRect.bottom = (int) getResources().getDimension(R.dimen.item_select_spacing);
            }
        });

        EditText searchEditText = (EditText) findViewById(R.id.item_selection_search_edit_text);

        searchEditText.addTextChangedListener(new TextWatcher() {

            private int lastTextChangeLength = 0;
            // keepSearching becomes false after a query that matched nothing, and lastSearchString
            // keeps that query. Together they let longer text that still contains the missed query
            // skip filtering.
            private boolean keepSearching = true;
            private String lastSearchString = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                String searchString = s.toString().trim();
                int currentTextLength = searchString.length();

                // An empty or whitespace-only query shows the full list again and turns filtering
                // back on.
                if (searchString.isEmpty()) {
                    mAdapter.setItems(_items);
                    lastTextChangeLength = 0;
                    keepSearching = true;
                    return;
                }

                // Stays empty when filtering is skipped, so in that case the adapter receives an
                // empty list.
                List<String> filteredItems = new ArrayList<>();

                // Filtering runs again after a miss only when the text no longer contains the
                // query that missed. For example, "xq" matches nothing, so "xqz" is not filtered
                // and shows an empty list, while deleting back to "x" or typing "ab" filters again.
                if (keepSearching || !searchString.toLowerCase().contains(lastSearchString.toLowerCase())) {

                    filteredItems = getFilteredItems(searchString);

                    if (filteredItems.isEmpty()) {
                        keepSearching = false;
                    } else {
                        keepSearching = true;
                    }

                    lastTextChangeLength = currentTextLength;
                    lastSearchString = searchString;
                }

                mAdapter.setItems(filteredItems);
            }
        });
    }

    /**
     * Returns the items whose lower-cased text contains the lower-cased query, in their original
     * order. For example, "ap" keeps "Apple" and "Grape" but not "Pear".
     */
    private List<String> getFilteredItems(String searchString) {

        List<String> filteredItems = new ArrayList<>();

        String search = searchString.toLowerCase();

        String currentItem;

        for (int i = 0; i < _items.size(); i++) {

            currentItem = _items.get(i).toLowerCase();

            if (currentItem.contains(search)) {
                filteredItems.add(_items.get(i));
            }
        }

        return filteredItems;
    }

    @Override
    public void onSelected(String item) {
        Intent intent = new Intent();
        // The chosen item is returned under both "selected_location" and
        // "item.selection.position", together with the select type the screen was opened with.
        intent.putExtra("selected_location", item);
        intent.putExtra("select.type", _selectType);
        intent.putExtra("item.selection.position", item);
        setResult(1019, intent);
        finish();
    }
}
