/*
 * Shows a list of strings in a RecyclerView and highlights the entry equal to the selected item
 * with its own background and a visible check image. Tapping a row reports that row's text to the
 * SelectionListener. The adapter never changes the selection itself, so the highlight moves only
 * after setSelectedItem is called and the rows are bound again.
 */
package com.jalvotec.consumer.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvotec.consumer.R;

import java.util.List;

public class ItemSelectionAdapter extends RecyclerView.Adapter<ItemSelectionAdapter.MyViewHolder> {

    private List<String> _items;
    private SelectionListener _selectionListener;
    private String _selectedItem = null;

    public ItemSelectionAdapter(List<String> items, SelectionListener selectionListener) {
        _items = items;
        _selectionListener = selectionListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_selection_list_cell, parent, false);
        return new MyViewHolder(itemView, _selectionListener);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        View parent = holder._parent;
        // A new listener is attached on every bind. It reads the holder's displayed text at click
        // time instead of capturing the position, so a recycled holder reports whatever item it
        // currently shows.
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _selectionListener.onSelected(String.valueOf(holder._textView.getText()));
            }
        });
        // equals is called on the item, so a null _selectedItem matches nothing. Both branches set
        // the background and the image visibility because a recycled view keeps the previous row's
        // state.
        if (_items.get(position).equals(_selectedItem)) {
            parent.setBackgroundColor(parent.getResources().getColor(R.color.item_selection_selected_bg));
            parent.findViewById(R.id.listItem_v_image).setVisibility(View.VISIBLE);
        }
        else {
            parent.setBackgroundColor(parent.getResources().getColor(R.color.item_selection_regular_bg));
            parent.findViewById(R.id.listItem_v_image).setVisibility(View.GONE);
        }
        holder._textView.setText(_items.get(position));
    }

    @Override
    public int getItemCount() {
        return _items.size();
    }

    /**
     * Only stores the value and sends no notify, so rows already bound keep their old highlight
     * until they are rebound, for example through setItems.
     */
    public void setSelectedItem(String selectedItem) {
        _selectedItem = selectedItem;
    }

    /**
     * Keeps the given list reference as the backing data and redraws every row.
     */
    public void setItems(List<String> enabledLocations) {
        _items = enabledLocations;
        this.notifyDataSetChanged();
    }

    public interface SelectionListener {
        void onSelected(String str);
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView _textView;
        SelectionListener _selectionListener;
        View _parent;

        MyViewHolder(final View view, SelectionListener selectionListener) {
            super(view);
            _selectionListener = selectionListener;
            _textView = view.findViewById(R.id.listItem);
            _parent = view;
        }

    }
}
