/*
 * Lets the user enter or pick the place where a scanned item was bought, and saves it as the
 * scan's "location" attribute. onCreate loads every stored location value for the scan's feed,
 * along with the scan's own location entry. onCreateView fills a filterable list and an
 * autocomplete field from those values. Typing narrows the list through filterList, and tapping a
 * row copies its value into the field. The done button, the keyboard's done action or closing the
 * keyboard with back each run done(), which saves the trimmed text on a background task, renames
 * matching cached entries and then notifies the listeners. The casts in onCreate require the host
 * activity to extend BaseActivity and implement IScanModelHolder.
 */
package com.jalvotec.consumer.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.common.utils.ViewUtils;
import com.jalvotec.android.serverconnection.ServerAsyncTask;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.common.widgets.AutoCompleteBackSensitiveTextView;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.db.ScanStorage;
import com.jalvotec.consumer.db.StorageManager;
import com.jalvotec.consumer.interfaces.IScanModelHolder;
import com.jalvotec.consumer.logging.LogglyProvider;
import com.jalvotec.consumer.model.ScanAttributeModel;
import com.jalvotec.consumer.popups.BasePopupWindow;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.utils.Prefs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WhereBoughtFragment extends Fragment
{
    /**
     * Listener set by the owner. It is notified after each save, and whether it is set decides if
     * save() runs a real save.
     */
    private ScanMetaDataActivity.OnDoneListener onDoneListener;

    public void setOnDoneListener(ScanMetaDataActivity.OnDoneListener onDoneListener) {
        this.onDoneListener = onDoneListener;
    }

    private BaseActivity context;
    private IScanModelHolder scanModelHolder;
    private ScanStorage scanStorage;
    private ListView list;

    /**
     * The scan's own location attribute, or null until the first save inserts one.
     */
    private ScanAttributeModel myScanLocationAttributes;
    /**
     * All location values stored for the scan's feed; they are the source of both the suggestions
     * and the filtered list.
     */
    private List<ScanAttributeModel> scanLocationAttributeModels;
    /**
     * Subset of the full list whose values contain the typed text. The adapter reads this exact
     * list, so it is cleared and refilled in place and never replaced.
     */
    private List<ScanAttributeModel> filteredScanLocationAttributeModels;
    private LocationsListAdapter adapter;
    private BasePopupWindow popup;
    private AutoCompleteBackSensitiveTextView auto;
    /**
     * Location value as last loaded or saved; done() uses it to find cached entries to rename.
     */
    private String originalText;
    private TextView suggested;
    private AnalyticsPrefs analyticsPrefs;

    public WhereBoughtFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analyticsPrefs = new AnalyticsPrefs(getActivity());
        context = (BaseActivity) getActivity();
        scanModelHolder = (IScanModelHolder) context;
        scanStorage = StorageManager.getStorage(getActivity(), ScanStorage.class);
        // With no scan model nothing can be loaded, so the activity is closed and the lists stay
        // null; onCreateView checks for that.
        if (scanModelHolder.getScanModel() == null) {
            LogglyProvider.e("Where bought - scan model is null! FATAL!");
            getActivity().finish();
            return;
        }
        scanLocationAttributeModels = scanStorage.getScanAttributes(getActivity(), scanModelHolder.getScanModel().getFeedId(), -1, "location");
        // The filtered list starts as a full copy, so every location shows before any typing.
        filteredScanLocationAttributeModels = new ArrayList<>();
        filteredScanLocationAttributeModels.addAll(scanLocationAttributeModels);
        // Only the first entry of the scan's location list is edited here.
        List<ScanAttributeModel> attributes = scanModelHolder.getScanModel().getAttributeModels().get("location");
        if (attributes != null && !attributes.isEmpty()) {
            myScanLocationAttributes = attributes.get(0);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.activity_where_bought, container, false);

        // onCreate returned early, so only the bare layout is returned and no listeners are
        // attached.
        if (filteredScanLocationAttributeModels == null) return rootView;

        suggested = (TextView) ViewUtils.viewById(rootView, R.id.suggested);
        // The suggestions heading appears only when the feed has stored locations.
        if (!scanLocationAttributeModels.isEmpty()) {
            suggested.setVisibility(View.VISIBLE);
        } else {
            suggested.setVisibility(View.GONE);
        }


        rootView.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
        list = (ListView) rootView.findViewById(R.id.list);
        adapter = new LocationsListAdapter(inflater);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the filtered list that the adapter shows. Setting the text
                // fires afterTextChanged, which refilters the list to that value.
                String location = filteredScanLocationAttributeModels.get(position).getValue();
                auto.setText(location);
            }
        });

        auto = (AutoCompleteBackSensitiveTextView) rootView.findViewById(R.id.auto);
        auto.setListener(new AutoCompleteBackSensitiveTextView.OnBackClosedKeyboardListener() {
            @Override
            public void onBackClosedKeyboard() {
                done();
            }
        });

        auto.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    done();
                    return true;
                }
                return false;
            }
        });
        // Each edit hides the tooltip once the field holds text, then refilters the list. Clearing
        // the field does not bring the tooltip back.
        auto.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!StringUtils.isEmpty(auto.getText().toString())) {
                    rootView.findViewById(R.id.tooltip).setVisibility(View.GONE);
                }
                filterList(auto.getText().toString());
            }
        });
        // The watcher is already attached, so setText here also filters the list down to the
        // stored value.
        if (myScanLocationAttributes != null) {
            auto.setText(myScanLocationAttributes.getValue());
            originalText = myScanLocationAttributes.getValue();
            if (!StringUtils.isEmpty(originalText)) {
                rootView.findViewById(R.id.tooltip).setVisibility(View.GONE);
            }
        } else {
            // No stored location, so originalText stays null and done() renames no cached entry.
            rootView.findViewById(R.id.tooltip).setVisibility(View.VISIBLE);
            originalText = null;
        }
        // This listener replaces the one set above and is the one in effect: the done action saves
        // and returns false, while any other action returns true.
        auto.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    done();
                    return false;
                }
                return true;
            }
        });
        // Autocomplete choices are the full, unfiltered values in storage order, with duplicates
        // kept.
        final String[] completions = new String[scanLocationAttributeModels.size()];
        for (int i = 0; i < scanLocationAttributeModels.size(); i++) {
            completions[i] = scanLocationAttributeModels.get(i).getValue();
        }
        ArrayAdapter<String> myadapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, completions);
        auto.setAdapter(myadapter);

        return rootView;
    }

    /**
     * Rebuilds from the full list on each call, then drops values that do not contain the hint.
     * The match is case-sensitive, and an empty hint keeps everything. Example: values "Market",
     * "Mall", "Shop" with hint "Ma" leave "Market" and "Mall".
     */
    private void filterList(String hint) {
        filteredScanLocationAttributeModels.clear();
        filteredScanLocationAttributeModels.addAll(scanLocationAttributeModels);
        Iterator<ScanAttributeModel> iterator = filteredScanLocationAttributeModels.iterator();
        while(iterator.hasNext()) {
            ScanAttributeModel next = iterator.next();
            if (!next.getValue().contains(hint)) {
                iterator.remove();
            }
        }

        // The adapter reads the filtered list directly, so a refresh is all it needs.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            popup = null;
        }
    }

    /**
     * Saves without an extra listener, so only the field listener is notified.
     */
    private void done() {
        done(null);
    }

    /**
     * Saves the field text as the scan's location, then notifies the field listener and, when one
     * is given, the passed listener too.
     */
    private void done(final ScanMetaDataActivity.OnDoneListener onDoneListener) {
        ServerAsyncTask.execute(new SimpleAsyncTask<Void>() {

            String newText;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The text is read and trimmed on the UI thread before the background step, so "
                // Mall " is saved as "Mall".
                newText = auto.getText().toString().trim();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // An existing attribute is updated in place. Otherwise a new one is built,
                // inserted and put into the scan model, so later saves take the update path.
                if (myScanLocationAttributes != null) {
                    myScanLocationAttributes.setValue(newText);
                    scanStorage.updateScanAttribute(getActivity(), scanModelHolder.getScanModel(), myScanLocationAttributes);
                } else {
                    myScanLocationAttributes  = new ScanAttributeModel();
                    myScanLocationAttributes.setValue(newText);
                    myScanLocationAttributes.setStatus(1);
                    myScanLocationAttributes.setMandatory(false);
                    myScanLocationAttributes.setFeedId(scanModelHolder.getScanModel().getFeedId());
                    myScanLocationAttributes.setKey("location");
                    myScanLocationAttributes.setScanId(scanModelHolder.getScanModel().getId());
                    myScanLocationAttributes.setUserId(new Prefs(context).getUserID());
                    // The row id returned by the insert is narrowed to int and becomes the
                    // attribute id.
                    myScanLocationAttributes.setId((int) scanStorage.insertScanAttribute(getActivity(), scanModelHolder.getScanModel(), "location", newText, false));
                    List<ScanAttributeModel> attributes = new ArrayList<>();
                    attributes.add(myScanLocationAttributes);
                    scanModelHolder.getScanModel().getAttributeModels().put("location", attributes);
                }

                // Cached suggestions equal to the old value take the new text, keeping the list in
                // step without a reload. Example: originalText "Mall" and newText "Big Mall" turn
                // each "Mall" entry into "Big Mall". When originalText is null, no entry matches.
                for (ScanAttributeModel attributeModel : scanLocationAttributeModels) {
                    if (attributeModel.getValue().equals(originalText)) {
                        attributeModel.setValue(newText);
                    }
                }
                // The next save renames cached entries from this value.
                originalText = newText;
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Both the field listener and the passed listener are called, each with 0 as the
                // second argument.
                if (WhereBoughtFragment.this.onDoneListener != null) {
                    WhereBoughtFragment.this.onDoneListener.onDone(scanModelHolder.getScanModel(), 0);
                }
                if (onDoneListener != null) {
                    onDoneListener.onDone(scanModelHolder.getScanModel(), 0);
                }
                ViewUtils.hideKeyboard(context);
            }
        });
    }

    /**
     * Adapter over the fragment's filtered list. It reads the outer list on every call instead of
     * keeping its own copy.
     */
    public class LocationsListAdapter extends com.jalvotec.consumer.adapters.BaseAdapter<List<ScanAttributeModel>> {
        private LayoutInflater inflater;

        public LocationsListAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public List<ScanAttributeModel> getData() {
            return filteredScanLocationAttributeModels;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder viewHolder;
            // Rows are recycled: a new row stores its holder as a tag, and a reused row reads that
            // holder back.
            if (convertView == null) {
                view = inflater.inflate(R.layout.list_item_where_bought, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.location = (TextView) ViewUtils.viewById(view, R.id.location);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }


            ScanAttributeModel model = filteredScanLocationAttributeModels.get(position);
            viewHolder.location.setText(model.getValue());


            return view;
        }

        @Override
        public int getCount() {
            return filteredScanLocationAttributeModels.size();
        }

        @Override
        public Object getItem(int position) {
            return filteredScanLocationAttributeModels.get(position);
        }

        private class ViewHolder {
            TextView location;
        }

        /**
         * The data lives in the outer list, so nothing is stored here.
         */
        @Override
        protected void setInternalData(List<ScanAttributeModel> data)
        {
            // empty
        }
    }

    /**
     * Runs a real save only when a field listener is set and onCreate has assigned the holder.
     * Otherwise the passed listener is told at once, with a null model and -1.
     */
    public void save(ScanMetaDataActivity.OnDoneListener listener) {
        if (onDoneListener != null && scanModelHolder != null) {
            done(listener);
        } else {
            listener.onDone(null, -1);
        }
    }
}
