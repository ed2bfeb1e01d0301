package com.jalvotec.consumer.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;

/**
 * Base adapter for type safe data container.
 *
 * @param <T> The data type
 */
public abstract class BaseAdapter<T> extends android.widget.BaseAdapter {
    /**
     * Both stay null with the empty constructor; only the Activity constructor sets them.
     */
    private Context context;
    private LayoutInflater layoutInflater;

    /**
     * Empty constructor.
     */
    public BaseAdapter() {
    }

    /**
     * Represents the current data set that is wrapped in the adapter.
     *
     * @return the current data.
     */
    abstract public T getData();

    /**
     * Sets the inner data to assign the data provider and not notify the change.
     *
     * @param data the data to assign
     */
    abstract protected void setInternalData(T data);

    /**
     * Set data and notify data change event.
     *
     * @param data to be assigned
     */
    public final void setData(T data) {
        setData(data, true);
    }

    /**
     * Set data and optionally notify data change event.
     *
     * @param data to be assigned
     * @param notifyDataChange whether to notify the data change
     */
    public final void setData(T data, boolean notifyDataChange) {
        // The data is assigned before the notification, so observers that query the adapter again
        // already see the new data.
        setInternalData(data);
        if (notifyDataChange) {
            notifyDataSetChanged();
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever items are inserted or removed.
        return position;
    }

    /**
     * An extended Base adapter to hold {@link Context} and {@link LayoutInflater} references.
     *
     * @param activity the {@link Activity} to take the references from.
     */
    public BaseAdapter(Activity activity) {
        // Keeps the application context rather than the activity, while the inflater comes from
        // the activity.
        this.context = activity.getApplicationContext();
        this.layoutInflater = activity.getLayoutInflater();
    }
}
