/*
 * Lists the user's locally stored scans and filters them by a chosen feed card, by pending state,
 * and by a free-text search over notes and result text. After onCreate starts a scan-log sync, the
 * SCAN_LOG_SYNCED broadcast runs loadData. loadData reads scans and feeds from storage on a
 * background task, fills the static feedMap, the all and pending filter lists, the card list and
 * the per-scan title map, then refreshes the adapters on the UI thread. Record and attribute
 * broadcasts patch the same in-memory ScanModel objects in place, and a delete goes to the server
 * first, then storage, then every in-memory list. LogAdapter and SearchLogAdapter draw rows from
 * the shared lists and rely on feedMap holding a feed for every shown scan, while MyAdapter draws
 * the feed cards.
 */
package com.jalvotec.consumer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jalvotec.android.common.model.BaseErrorModel;
import com.jalvotec.android.common.model.BaseModel;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.exception.ModelParserException;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.android.serverconnection.ServerAsyncTask;
import com.jalvotec.common.ui.ImageFetcher;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;
import com.jalvotec.consumer.applets.AppletsConstants;
import com.jalvotec.consumer.applets.AppletsFacetsModelManipulatorManager;
import com.jalvotec.consumer.applets.FacetsManager;
import com.jalvotec.consumer.communication.CPAsyncTask;
import com.jalvotec.consumer.config.Global;
import com.jalvotec.consumer.db.FeedStorage;
import com.jalvotec.consumer.db.ScanStorage;
import com.jalvotec.consumer.db.StorageManager;
import com.jalvotec.consumer.demo.DemoConstants;
import com.jalvotec.consumer.demo.DemoFacetsModelManipulatorManager;
import com.jalvotec.consumer.model.AnalyzeResponseModel;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.model.ErrorFacetModel;
import com.jalvotec.consumer.model.FacetsModel;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.FeedsModel;
import com.jalvotec.consumer.model.ScanAttributeModel;
import com.jalvotec.consumer.model.ScanModel;
import com.jalvotec.consumer.model.ScanResultModel;
import com.jalvotec.consumer.model.UserTaggingModel;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.services.BackgroundIntentService;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.utils.DateUtils;
import com.jalvotec.consumer.utils.ErrorUtils;
import com.jalvotec.consumer.utils.Prefs;
import com.jalvotec.consumer.widgets.ViewUtils;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MyScansActivity extends BaseScioAwareActivity {

    /**
     * Icon for the "all scans" card, which buildAppletList puts at index 0 of applets; it is a
     * local resource, so MyAdapter never fetches a URL for that card.
     */
    private static final int ALL_SCAN_IMAGE_RESOURCE_ID = R.drawable.menu_icon_my_scans_color;
    private final static Logger log = Logger.getLogger(MyScansActivity.class).setLogLevel(1);
    /**
     * Static, so it outlives any one activity instance and is shared between instances;
     * prepareFeedMap only adds or overwrites entries by feed id, and nothing here clears it. Row
     * drawing, searching, titles and removeScansWithoutFeed all look a feed up here by the scan's
     * feed id.
     */
    private static final Map<String, FeedModel> feedMap = new HashMap<>();
    // ui
    private ListView searchList;
    /**
     * Backed by the searchFiltersScans list object itself; search results are copied in with clear
     * and addAll rather than as a new list, so this adapter keeps seeing them.
     */
    private SearchLogAdapter searchAdapter;
    private ListView logList;
    private TextView pendingScanCount;
    /**
     * Horizontal strip of feed cards drawn by MyAdapter from applets; tapping a card calls
     * handleWidgetClicked.
     */
    private RecyclerView cardView;
    private LinearLayout regularWrapper;
    private ImageView search;
    private ImageView searchButton;
    private EditText searchString;
    private TextWatcher searchTextWatcher;
    private TextView scanCount;
    private TextView selectedApplet;
    private TextView selectedSearchApplet;
    private LinearLayout searchWrapper;
    private AnalyticsPrefs analyticsPrefs;
    /**
     * The scan passed in through the "scan" extra, if any; handleDeletedScan compares a deleted
     * scan against it with equals to set an analytics flag.
     */
    private ScanModel currentViewingScanModel;
    /**
     * Registered in onStart and removed in onStop, as are the other two receivers, so broadcasts
     * sent while the activity is stopped are not seen here.
     */
    private BroadcastReceiver scanAttributesUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            log.d("Scan Attribute Updated Notification!");

            handleScanAttributeUpdate(intent);
        }
    };
    /**
     * Handles RECORD_UPDATED broadcasts that carry a scan row id, a new status and optionally a
     * result model; the work is done in handleRecordUpdate.
     */
    private BroadcastReceiver scanUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            log.d("Scan Updated Notification!");

            handleRecordUpdate(intent);
        }
    };
    /**
     * This is the only caller of loadData, so the list is first filled when the sync started in
     * onCreate reports back through SCAN_LOG_SYNCED.
     */
    private BroadcastReceiver scanLogSynced = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log.d("Received Scan Log Synced.");
            loadData();
        }
    };
    /**
     * Feed id from the "feed.id" extra; once loadData finishes, the card whose id equals it is
     * selected through handleWidgetClicked. A null or empty value selects nothing and leaves "all
     * scans" in place.
     */
    private String selectWidgetId;
    // data
    private List<ScanModel> scanModelAllScansList;
    /**
     * Scans of the selected card, shown by LogAdapter while isPending is false. The object is kept
     * for the activity's life and only cleared and refilled, because LogAdapter and the search
     * task hold a reference to it.
     */
    private List<ScanModel> filtersAllScans = new ArrayList<>();
    /**
     * Subset of filtersAllScans with status 0 (pending); changeToPendingScans points
     * LogAdapter.items at this list.
     */
    private List<ScanModel> filtersPendingScans = new ArrayList<>();
    private FeedsModel feeds;
    /**
     * Maps a feed id to that feed's scans and is built in loadDataFromDB; handleDeletedScan uses
     * it to see when a feed's last scan is gone, so the feed and its card can be dropped.
     */
    private Map<String, List<ScanModel>> scans = new HashMap<>();
    /**
     * Row titles precomputed by prepareScansTitleMap and read by LogAdapter. Keys are ScanModel
     * objects, so lookups depend on ScanModel's equals and hashCode; handleRecordUpdate replaces
     * an entry when a result arrives.
     */
    private Map<ScanModel, String> scansTitles = new HashMap<>();

    private LogAdapter logAdapter;
    private List<ScanModel> searchFiltersScans = new ArrayList<>();
    /**
     * Cards for MyAdapter: index 0 is the "all scans" item with a null id, and the rest are one
     * per shown feed, in feed order.
     */
    private List<AppletItem> applets = new ArrayList<>();
    /**
     * Index into applets of the selected card, where 0 means "all scans"; MyAdapter highlights
     * this index and ignores taps on it.
     */
    private int currentApplet = 0;
    /**
     * True from handleSearchClicked until the back press that closes search; while it is true,
     * updateScanCountUI counts search results and a card change reruns the search.
     */
    private boolean isSearching = false;
    /**
     * True while LogAdapter shows filtersPendingScans; it also decides which list search and
     * long-press delete read from.
     */
    private boolean isPending = false;

    /**
     * initSearchWatcher must run before setupUI, because setupUI registers searchTextWatcher on
     * the text field; in the other order the field would get the still-null field as its listener.
     * The analytics counters reset here are raised later by views and deletes and read in
     * sendMyScansBI. The busy and loading states stay on until loadData's onPostExecute clears
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        selectWidgetId = getIntent().getStringExtra("feed.id");

        if (getIntent().hasExtra("scan")) {
            currentViewingScanModel = (ScanModel) getIntent().getSerializableExtra("scan");
        }

        analyticsPrefs = new AnalyticsPrefs(this);
        analyticsPrefs.setMyScansTimeStarted(System.currentTimeMillis());
        analyticsPrefs.setMyScansDeleted(0);
        analyticsPrefs.setMyScansViewed(0);

        setContentView(R.layout.activity_my_scans);
        initSearchWatcher();
        setupUI();

        // The sync's completion broadcast is what triggers loadData; its receiver is registered in
        // onStart, which runs after onCreate returns.
        BackgroundIntentService.startScanLogSync();

        setWorking(true);
        showLoading(true);
    }

    /**
     * All three receivers go through LocalBroadcastManager, so only broadcasts sent inside this
     * app's process reach them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(scanUpdatedReceiver, new IntentFilter("com.jalvotec.consumer.action.RECORD_UPDATED"));
        localBroadcastManager.registerReceiver(scanAttributesUpdatedReceiver, new IntentFilter("com.jalvotec.consumer.action.ATTRIBUTE_UPDATED"));
        localBroadcastManager.registerReceiver(scanLogSynced, new IntentFilter("com.jalvotec.consumer.action.SCAN_LOG_SYNCED"));
    }

    @Override
    protected void onStop() {
        super.onStop();

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(scanUpdatedReceiver);
        localBroadcastManager.unregisterReceiver(scanAttributesUpdatedReceiver);
        localBroadcastManager.unregisterReceiver(scanLogSynced);
    }

    /**
     * Analytics are reported before super.onDestroy while the loaded lists are still set;
     * sendMyScansBI returns early if loading never finished.
     */
    @Override
    protected void onDestroy() {
        sendMyScansBI();
        super.onDestroy();
    }

    /**
     * Request code 1008 is the one handleScanClicked passes for both result screens. Result 1009
     * carries the viewed scan under "model" and optionally the ids of other changed scans under
     * "other", and all of them are reread from storage. Result 1010 removes the returned scan from
     * every list. Any other request code goes to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1008) {
            //returning from result activity
            if (resultCode == 1009) {
                //data updated
                if (data != null) {
                    if (data.hasExtra("model")) {
                        if (scanModelAllScansList == null) {
                            return;
                        }

                        ScanModel resultScanModel = (ScanModel) data.getSerializableExtra("model");
                        if (resultScanModel == null) {
                            return;
                        }

                        if (scanModelAllScansList.get(scanModelAllScansList.indexOf(resultScanModel)) == null) {
                            return;
                        }

                        // The returned scan's own id is appended, so reloadScans rereads it
                        // together with the others; for example "other" = [12, 15] and a model id
                        // of 9 give [12, 15, 9].
                        List<Integer> others = (List<Integer>) data.getSerializableExtra("other");
                        if (others == null) {
                            others = new ArrayList<>();
                        }
                        others.add(resultScanModel.getId());
                        reloadScans(others);

                    }
                }
            } else if (resultCode == 1010) {
                //record deleted
                if (data != null) {
                    if (data.hasExtra("model")) {
                        handleDeletedScan((ScanModel) data.getSerializableExtra("model"));
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Rereads the given scan ids from ScanStorage on a background task and copies their note,
     * image, location, novelty and user_tagging attribute lists onto the matching in-memory
     * ScanModel objects. Because those objects change in place, every filter list and the
     * scansTitles keys see the new values without a rebuild. Matching uses ScanModel.equals, and
     * reloaded scans with no match in the master list are ignored.
     */
    private void reloadScans(final List<Integer> others) {
        setWorking(true);
        showLoading(true);
        ServerAsyncTask.execute(new SimpleAsyncTask<Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                List<ScanModel> updatedList = StorageManager.getStorage(MyScansActivity.this, ScanStorage.class).getScans(MyScansActivity.this, others);

                for (ScanModel sm : scanModelAllScansList) {
                    for (ScanModel smU : updatedList) {
                        if (sm.equals(smU)) {
                            sm.getAttributeModels().put("note", smU.getAttributeModels().get("note"));
                            sm.getAttributeModels().put("image", smU.getAttributeModels().get("image"));
                            sm.getAttributeModels().put("location", smU.getAttributeModels().get("location"));
                            sm.getAttributeModels().put("novelty", smU.getAttributeModels().get("novelty"));
                            sm.getAttributeModels().put("user_tagging", smU.getAttributeModels().get("user_tagging"));
                            // Stops at the first reloaded match for this scan and moves on to the
                            // next in-memory scan.
                            break;
                        }
                    }
                }

                removeScansWithoutFeed();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                logAdapter.notifyDataSetChanged();
                searchAdapter.notifyDataSetChanged();
                setWorking(false);
                showLoading(false);
            }
        });

    }

    /**
     * A press on the title bar's back arrow always leaves the screen. A hardware back press while
     * searching only closes search mode, clears the text (which starts a search for the empty term
     * through the watcher) and slides the search icon back. Otherwise the press leaves the screen
     * normally.
     */
    @Override
    public void onBackPressed() {
        if (getTitleBarView().isBackArrowPressed()) {
            super.onBackPressed();
            return;
        }

        if (isSearching) {
            isSearching = false;
            searchWrapper.setVisibility(View.GONE);
            regularWrapper.setVisibility(View.VISIBLE);
            searchString.setText("");

            // Positions are read inside posted runnables so they reflect the layout after the
            // visibility change. The search icon is hidden, its new position is read on the next
            // pass, and then it is moved to where the search button sat and animated over 250 ms
            // to its own place.
            searchButton.post(new Runnable() {
                @Override
                public void run() {
                    final float fromX = searchButton.getX();
                    final float fromY = searchButton.getY();
                    search.setVisibility(View.INVISIBLE);
                    searchWrapper.post(new Runnable() {
                        @Override
                        public void run() {

                            final float toX = search.getX();
                            final float toY = search.getY();
                            search.setVisibility(View.VISIBLE);

                            search.setX(fromX);
                            search.setY(fromY);

                            search.animate().x(toX).y(toY).setDuration(250).setInterpolator(new DecelerateInterpolator()).start();
                        }
                    });
                }
            });

        } else {
            super.onBackPressed();
        }
    }

    /**
     * Dispatches clicks by view id from the layout; ids not listed go to the base class.
     */
    @Override
    public void clickHandler(View v) {

        switch (v.getId()) {
            case R.id.search:
                handleSearchClicked();
                break;
            case R.id.pendingScanCount:
                changeToPendingScans();
                break;
            case R.id.scanCount:
                changeToAllScans();
                break;
            case R.id.searchButton:
                // Dropping and then retaking focus fires the field's focus listener with true
                // again, which shows the soft keyboard even if the field already had focus.
                searchString.clearFocus();
                searchString.requestFocus();
                break;
            default:
                super.clickHandler(v);
        }
    }

    /**
     * Swaps the highlight of the two count pills and points LogAdapter at filtersPendingScans; the
     * isPending guard makes a repeated tap a no-op.
     */
    private void changeToPendingScans() {

        if (!isPending) {
            int padding = (int) getResources().getDimension(R.dimen.element_padding);

            pendingScanCount.setBackgroundResource(R.drawable.my_scans_count_corners_bg);
            pendingScanCount.setTextColor(getResources().getColor(R.color.white));
            pendingScanCount.setPadding(padding, 0, padding, 0);

            scanCount.setBackgroundResource(R.drawable.my_scans_pending_count_corners_bg);
            scanCount.setTextColor(getResources().getColor(R.color.blue));
            scanCount.setPadding(padding, 0, padding, 0);

            // The list reference is assigned, not copied, so later changes to filtersPendingScans
            // show after notifyDataSetChanged.
            logAdapter.items = filtersPendingScans;
            logAdapter.notifyDataSetChanged();
            isPending = true;
        }
    }

    /**
     * Mirror of changeToPendingScans; updateScanCountUI also calls it when the pending list
     * becomes empty while it is shown.
     */
    private void changeToAllScans() {
        if (isPending) {
            int padding = (int) getResources().getDimension(R.dimen.element_padding);

            scanCount.setBackgroundResource(R.drawable.my_scans_count_corners_bg);
            scanCount.setTextColor(getResources().getColor(R.color.white));
            scanCount.setPadding(padding, 0, padding, 0);

            pendingScanCount.setBackgroundResource(R.drawable.my_scans_pending_count_corners_bg);
            pendingScanCount.setTextColor(getResources().getColor(R.color.blue));
            pendingScanCount.setPadding(padding, 0, padding, 0);

            logAdapter.items = filtersAllScans;
            logAdapter.notifyDataSetChanged();
            isPending = false;
        }
    }

    /**
     * Enters search mode with an empty result list and slides the search button from the search
     * icon's spot to its own place in the search bar. The start coordinates are read before the
     * wrappers swap visibility, while the icon is still laid out.
     */
    private void handleSearchClicked() {
        isSearching = true;
        searchFiltersScans.clear();
        searchAdapter.notifyDataSetChanged();

        final float fromX = search.getX();
        final float fromY = search.getY();

        searchWrapper.setVisibility(View.VISIBLE);
        regularWrapper.setVisibility(View.GONE);
        searchButton.setVisibility(View.INVISIBLE);

        // Posted so the search wrapper has been laid out and searchButton's final position is
        // known before the button is moved back and animated.
        searchWrapper.post(new Runnable() {
            @Override
            public void run() {

                final float toX = searchButton.getX();
                final float toY = searchButton.getY();
                searchButton.setVisibility(View.VISIBLE);

                searchButton.setX(fromX);
                searchButton.setY(fromY);

                searchButton.animate().x(toX).y(toY).setDuration(250).setInterpolator(new DecelerateInterpolator()).start();

            }
        });

        // Focus is requested after layout so the now-visible field can take it; the focus listener
        // then shows the keyboard.
        searchString.post(new Runnable() {
            @Override
            public void run() {
                searchString.requestFocus();
            }
        });
    }

    /**
     * Filters the list currently shown (pending when isPending, else all) on a background task. A
     * scan matches when its first note contains the term, ignoring case, or else when its result
     * text does. The note check runs first, and continue keeps a scan from being added twice; for
     * example, the term "ab" matches the note "Lab sample". The matches replace searchFiltersScans
     * on the UI thread.
     */
    private void search(final String searchString) {
        setWorking(true);
        showLoading(true, false);
        ServerAsyncTask.execute(new SimpleAsyncTask<List<ScanModel>>() {
            @Override
            protected List<ScanModel> doInBackground(Void... voids) {

                List<ScanModel> searchResults = new ArrayList<>();
                // An empty source list returns no matches without parsing anything.
                if (filtersAllScans.isEmpty() && !isPending) {
                    return searchResults;
                }

                if (filtersPendingScans.isEmpty() && isPending) {
                    return searchResults;
                }
                List<ScanModel> all = isPending ? filtersPendingScans : filtersAllScans;

                for (ScanModel sm : all) {
                    String note = null;
                    // Only the first value under the "note" key is searched, and further notes are
                    // ignored.
                    List<ScanAttributeModel> notes = sm.getAttributeModels().get("note");
                    if (notes != null && !notes.isEmpty()) {
                        note = notes.get(0).getValue();
                    }

                    if (note != null) {
                        if (note.toLowerCase().contains(searchString.toLowerCase())) {
                            searchResults.add(sm);
                            continue;
                        }
                    }

                    if (sm.getScanResultModel() != null) {
                        try {

                            // The result JSON is parsed again for every scan on every search.
                            // Anything other than an AnalyzeResponseModel is skipped, and a parse
                            // failure is logged to Crashlytics and skipped.
                            BaseModel baseModel = ConsumerModelParser.getInstance().parse(sm.getScanResultModel().getJson());
                            if (!(baseModel instanceof AnalyzeResponseModel)) {
                                continue;
                            }
                            FacetsModel facetsModel = new FacetsModel(feedMap.get(sm.getFeedId()), (AnalyzeResponseModel) baseModel);
                            ErrorFacetModel errorFacet = FacetsManager.getInstance().getErrorFacet(facetsModel);
                            String result;
                            if (errorFacet != null) {
                                // When there is an error facet, the searched text is
                                // FacetsManager's error message instead of the result.
                                result = FacetsManager.getInstance().getError(MyScansActivity.this, errorFacet.getErrorType());
                            } else {
                                result = FacetsManager.getInstance().getResult(MyScansActivity.this, feedMap.get(sm.getFeedId()), facetsModel, FacetsManager.getInstance().getErrorFacet(facetsModel));

                                if (!StringUtils.isEmpty(result)) {
                                    // The result is split on ':', and the part before the colon,
                                    // with spaces removed and upper-cased, is passed to
                                    // StringUtils.getString; a non-empty return replaces that
                                    // part. For example, "Fat Level: 12%" gives the key
                                    // "FATLEVEL", and a return of "Fat level" yields "Fat level:
                                    // 12%", because the second part keeps its leading space. When
                                    // the part is replaced, any text after a second colon is
                                    // dropped. With no colon, splitted[1] throws, the catch
                                    // swallows it, and the raw result is kept.
                                    String[] splitted = result.split(":");
                                    String key = splitted[0].replaceAll(" ", "");
                                    try {
                                        String keyStringResult = StringUtils.getString(MyScansActivity.this, key.toUpperCase());
                                        if (!StringUtils.isEmpty(keyStringResult)) {
                                            result = keyStringResult + ": " + splitted[1];
                                        }
                                    } catch (Exception ignored) {

                                    }

                                }
                            }

                            // Both sides are lower-cased, so the match ignores case; an empty term
                            // matches any non-null result.
                            if (result != null && result.toLowerCase().contains(searchString.toLowerCase())) {
                                searchResults.add(sm);
                            }

                        } catch (ModelParserException e) {
                            Crashlytics.logException(e);
                        }
                    }
                }

                return searchResults;
            }

            @Override
            protected void onPostExecute(List<ScanModel> searchResult) {
                super.onPostExecute(searchResult);

                // Cleared and refilled rather than replaced, because searchAdapter holds this list
                // object.
                searchFiltersScans.clear();
                searchFiltersScans.addAll(searchResult);
                searchAdapter.notifyDataSetChanged();
                // While searching, both count pills show the number of matches.
                updateScanCountUI();

                showLoading(false);
                setWorking(false);
            }
        });

    }

    /**
     * The background steps depend on their order. loadDataFromDB sets feeds and the master list,
     * prepareFeedMap needs feeds, prepareInitialScans prunes against feedMap, buildAppletList
     * reads the already-pruned feeds, and prepareScansTitleMap looks feeds up in feedMap. Offline
     * processing starts after that. The UI-thread part refreshes the counts and both adapters,
     * applies the "feed.id" selection, shows the main view and ends the busy state.
     */
    private void loadData() {

        ServerAsyncTask.execute(new SimpleAsyncTask<Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                loadDataFromDB();
                prepareFeedMap();
                prepareInitialScans();
                buildAppletList();
                prepareScansTitleMap();

                BackgroundIntentService.startOfflineProcessing();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                updateScanCountUI();

                cardView.getAdapter().notifyDataSetChanged();
                logAdapter.notifyDataSetChanged();

                // Every card whose id equals the requested feed id is selected; the "all scans"
                // card has a null id and is never matched.
                if (!StringUtils.isEmpty(selectWidgetId)) {
                    for (int i = 0; i < applets.size(); i++) {
                        if (applets.get(i).id != null && applets.get(i).id.equals(selectWidgetId)) {
                            handleWidgetClicked(i);
                        }
                    }
                }

                viewById(R.id.main).setVisibility(View.VISIBLE);
                showLoading(false);
                setWorking(false);
            }
        });


    }

    private void setupUI() {
        searchString = (EditText) viewById(R.id.searchString);
        searchString.addTextChangedListener(searchTextWatcher);
        // The soft keyboard is shown and hidden with the field's focus, so clickHandler and
        // handleSearchClicked open it by requesting focus.
        searchString.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    ((InputMethodManager) MyScansActivity.this.getSystemService(MyScansActivity.this.INPUT_METHOD_SERVICE)).showSoftInput(searchString, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    ((InputMethodManager) MyScansActivity.this.getSystemService(MyScansActivity.this.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchString.getWindowToken(), 0);
                }
            }
        });

        search = (ImageView) viewById(R.id.search);
        searchButton = (ImageView) viewById(R.id.searchButton);

        regularWrapper = (LinearLayout) viewById(R.id.regularWrapper);
        regularWrapper.setVisibility(View.VISIBLE);

        searchWrapper = (LinearLayout) viewById(R.id.searchWrapper);
        searchWrapper.setVisibility(View.GONE);

        selectedSearchApplet = (TextView) viewById(R.id.selectedSearchApplet);
        selectedSearchApplet.setText(getString(R.string.my_scans_all_scans));

        selectedApplet = (TextView) viewById(R.id.selectedApplet);
        selectedApplet.setText(getString(R.string.my_scans_all_scans));

        scanCount = (TextView) viewById(R.id.scanCount);

        pendingScanCount = (TextView) viewById(R.id.pendingScanCount);
        pendingScanCount.setVisibility(View.VISIBLE);

        searchList = (ListView) viewById(R.id.searchList);
        searchAdapter = new SearchLogAdapter(this, searchFiltersScans);
        searchList.setAdapter(searchAdapter);
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The current search text is passed as the search term for the results screen;
                // taps in the main list pass null instead.
                handleScanClicked(searchString.getText().toString(), searchFiltersScans.get(position));
            }
        });

        logList = (ListView) viewById(R.id.log);
        logAdapter = new LogAdapter(this, filtersAllScans);
        logList.setAdapter(logAdapter);
        logList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The result is marked read in memory and in storage before the screen opens, so
                // the unread dot is gone when the list redraws.
                ScanModel clicked = (ScanModel) logAdapter.getItem(position);
                clicked.getScanResultModel().setRead(true);
                StorageManager.getStorage(MyScansActivity.this, ScanStorage.class).updateScanResultsRead(MyScansActivity.this, clicked.getScanResultModel());
                handleScanClicked(null, clicked);
            }
        });

        logList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // A long press asks for confirmation. The position is captured now and is resolved
                // against whichever list isPending selects when Delete is tapped.
                showMessagePopup(R.string.my_scans_delete_title, R.string.my_scans_delete_message, R.string.my_scans_delete_delete_button, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cached title is removed before the delete starts, whatever the
                        // server delete later returns.
                        scansTitles.remove(isPending ? filtersPendingScans.get(position) : filtersAllScans.get(position));
                        if (!isPending) {
                            deleteScan(filtersAllScans.get(position));
                        } else {
                            deleteScan(filtersPendingScans.get(position));

                        }
                    }
                }, null, true);
                return true;
            }
        });

        // Deleting from the search results resolves the scan in searchFiltersScans;
        // handleDeletedScan then removes it from every list, this one included.
        searchList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                showMessagePopup(R.string.my_scans_delete_title, R.string.my_scans_delete_message, R.string.my_scans_delete_delete_button, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteScan(searchFiltersScans.get(position));
                    }
                }, null, true);
                return true;
            }
        });

        cardView = (RecyclerView) viewById(R.id.cardView);

        LinearLayoutManager hm = new LinearLayoutManager(getActivity());
        hm.setOrientation(LinearLayoutManager.HORIZONTAL);

        // The adapter keeps the applets list object, which buildAppletList fills later; the
        // refresh in loadData then shows the cards.
        MyAdapter adapter = new MyAdapter(applets);
        cardView.setAdapter(adapter);
        cardView.setLayoutManager(hm);

    }

    /**
     * Works in three stages: the server delete; on success, a background task that deletes the
     * storage row and the scan's image files; then handleDeletedScan on the UI thread. If the
     * server call fails, the continuation never runs and the scan stays in every list.
     */
    private void deleteScan(final ScanModel scanModel) {
        setWorking(true);
        showLoading(true);
        deleteScanFromServer(scanModel, new Runnable() {
            @Override
            public void run() {
                ServerAsyncTask.execute(new SimpleAsyncTask<Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        ScanStorage scanStorage = StorageManager.getStorage(MyScansActivity.this, ScanStorage.class);
                        scanStorage.deleteScan(MyScansActivity.this, scanModel);

                        List<ScanAttributeModel> images = scanModel.getAttributeModels().get("image");
                        if (images != null && !images.isEmpty()) {
                            for (ScanAttributeModel scanAttributeModel : images) {
                                // Each "image" attribute value is used as a local file path; the
                                // result of delete() is not checked, so a missing file is ignored.
                                File image = new File(scanAttributeModel.getValue());
                                image.delete();
                            }
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        handleDeletedScan(scanModel);
                        showLoading(false);
                        setWorking(false);
                    }
                });

            }
        });

    }

    /**
     * A scan without a record id has no server copy to remove, so the continuation runs at once on
     * the calling thread. Otherwise a scan with a batch id deletes its whole batch under its feed
     * id, and any other scan is deleted by its record id.
     */
    private void deleteScanFromServer(final ScanModel scanModel, final Runnable runnable) {

        if (StringUtils.isEmpty(scanModel.getRecordId())) {
            Timber.d("Record id is empty. not deleting from server. continue with runnable...");
            runnable.run();
            return;
        }

        SimpleAsyncTask.execute(new CPAsyncTask(this, getString(R.string.failed_to_delete_scan_title)) {

            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                ServerAPI serverAPI = new ServerAPI(ConsumerModelParser.getInstance());
                // A scan with a batch id is deleted as a whole batch, under its own feed, not by
                // its own record id.
                if (!StringUtils.isEmpty(scanModel.getBatchId())) {
                    return serverAPI.deleteBatch(MyScansActivity.this.getApplicationContext(), scanModel.getFeedId(), scanModel.getBatchId());
                } else {
                    return serverAPI.deleteScan(MyScansActivity.this.getApplicationContext(), scanModel.getRecordId());
                }
            }

            @Override
            protected void onSuccess(BaseServerResponse baseServerResponse) {

                // A 404 counts as done, since the server no longer has the scan, and the local
                // delete goes ahead. A null response or any other failure shows the general error
                // and skips the continuation.
                if (baseServerResponse == null || (!baseServerResponse.isSuccess() && baseServerResponse.getCode() != 404)) {
                    ErrorUtils.showGeneralError(MyScansActivity.this.getActivity(), MyScansActivity.this.getString(R.string.failed_to_delete_scan_title), null);
                    return;
                }

                runnable.run();
            }

            @Override
            protected void onError(BaseServerResponse baseServerResponse) {
                // Every failure callback and onPostExecute end the busy state through endAction,
                // so the spinner set in deleteScan is cleared whichever path CPAsyncTask takes.
                super.onError(baseServerResponse);
                endAction();
            }

            @Override
            protected void onConnectionError() {
                super.onConnectionError();
                endAction();
            }

            @Override
            protected void onNotSuccess() {
                super.onNotSuccess();
                endAction();
            }

            @Override
            protected void onNullResponse() {
                super.onNullResponse();
                endAction();
            }

            @Override
            protected void onUnAuthorized() {
                super.onUnAuthorized();
                endAction();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                endAction();
            }

            @Override
            protected void onServerParseError(BaseServerResponse baseServerResponse) {
                super.onServerParseError(baseServerResponse);
                endAction();
            }

            private void endAction() {
                MyScansActivity.this.getActivity().setWorking(false);
                MyScansActivity.this.getActivity().showLoading(false);
            }
        });

    }

    /**
     * Each count is passed both as the plural quantity and as the format argument. While
     * searching, both pills show the match count, so 3 matches fill both the "scans" and "pending"
     * plurals with 3. A pending count of 0 hides the pending pill and, if the pending list was on
     * screen, switches back to all scans so the user is not left on a hidden view.
     */
    private void updateScanCountUI() {

        int allScansCount;
        int pendingScansCount;
        if (isSearching) {
            allScansCount = searchFiltersScans.size();
            pendingScansCount = searchFiltersScans.size();
        } else {
            allScansCount = filtersAllScans.size();
            pendingScansCount = filtersPendingScans.size();
        }

        scanCount.setText(getResources().getQuantityString(R.plurals.my_scans_scans, allScansCount, allScansCount));
        pendingScanCount.setText(getResources().getQuantityString(R.plurals.my_scans_pending, pendingScansCount, pendingScansCount));

        if (pendingScansCount == 0) {
            pendingScanCount.setVisibility(View.GONE);

            if (isPending) {
                changeToAllScans();
            }
        } else {
            pendingScanCount.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Status 0 marks a pending scan. Both lists are pruned of scans whose feed is missing from
     * feedMap.
     */
    private void prepareInitialScans() {
        // Appends the master list and builds the pending subset from it, so the first view is "all
        // scans", in step with currentApplet 0.
        filtersAllScans.addAll(scanModelAllScansList);
        for (ScanModel item : scanModelAllScansList) {
            if (item.getStatus() == 0) {
                filtersPendingScans.add(item);
            }
        }
        removeScansWithoutFeed();
    }

    /**
     * Drops scans whose feed id has no feedMap entry from both filter lists. Matches are gathered
     * first and removed with removeAll, because removing inside the for-each would throw
     * ConcurrentModificationException. The same set prunes the pending list, which holds only
     * scans also in filtersAllScans. Row drawing depends on this pruning, since the adapters use
     * feedMap.get(feedId) without a null check.
     */
    private void removeScansWithoutFeed() {
        List<ScanModel> toDelete = new ArrayList<>();
        for (ScanModel s : filtersAllScans) {
            if (!feedMap.keySet().contains(s.getFeedId())) {
                toDelete.add(s);
            }
        }
        filtersAllScans.removeAll(toDelete);
        filtersPendingScans.removeAll(toDelete);
    }

    /**
     * Indexes feeds by id; when an id repeats, the last feed wins.
     */
    private void prepareFeedMap() {
        for (FeedModel feedModel : feeds.getFeeds()) {
            feedMap.put(feedModel.getId(), feedModel);
        }
    }

    /**
     * onPreExecute runs on the UI thread and sets currentApplet and redraws the cards, so the
     * highlight moves at once. The background part builds new all and pending lists in task-local
     * fields and leaves the shared lists alone while adapters may read them. onPostExecute swaps
     * the new lists in, prunes them, updates the labels and counts, and reruns the search if
     * search mode is open. Index 0 takes every scan, and any other index takes the scans whose
     * feed id equals the card's id.
     */
    private void handleWidgetClicked(final int position) {
        setWorking(true);
        showLoading(true, false);
        ServerAsyncTask.execute(new SimpleAsyncTask<AppletItem>() {
            private final List<ScanModel> allScans = new ArrayList<>();
            private final List<ScanModel> pendingScans = new ArrayList<>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                currentApplet = position;
                cardView.getAdapter().notifyDataSetChanged();
            }

            @Override
            protected AppletItem doInBackground(Void... voids) {
                AppletItem applet = applets.get(position);
                // currentApplet equals position here, because onPreExecute set it on the UI thread
                // before this runs.
                if (currentApplet == 0) {
                    allScans.addAll(scanModelAllScansList);
                    for (ScanModel scan : scanModelAllScansList) {
                        if (scan.getStatus() == 0) {
                            pendingScans.add(scan);
                        }
                    }

                } else {
                    for (ScanModel scan : scanModelAllScansList) {
                        // getFeedId() is the receiver of equals, so each scan needs a non-null
                        // feed id.
                        if (scan.getFeedId().equals(applet.id)) {
                            allScans.add(scan);
                            if (scan.getStatus() == 0) {
                                pendingScans.add(scan);
                            }
                        }
                    }
                }

                return applet;
            }

            @Override
            protected void onPostExecute(AppletItem applet) {
                super.onPostExecute(applet);

                filtersAllScans.clear();
                filtersAllScans.addAll(allScans);
                filtersPendingScans.clear();
                filtersPendingScans.addAll(pendingScans);
                removeScansWithoutFeed();

                selectedApplet.setText(applet.title);
                selectedSearchApplet.setText(applet.title);

                logAdapter.notifyDataSetChanged();

                updateScanCountUI();

                // The previous matches are cleared first, so the search list stays empty until the
                // new search returns.
                if (isSearching) {
                    searchFiltersScans.clear();
                    search(searchString.getText().toString());
                }

                showLoading(false);
                setWorking(false);
            }
        });

    }

    /**
     * Status 1 and 3 open the results screen with a FacetsModel built from the stored result JSON,
     * status 0 opens OfflineResultsActivity, and any other status does nothing. Both paths first
     * put the scan's feed into Repository under "feed", use request code 1008 so onActivityResult
     * handles the return, and count a view only after the activity starts. Any exception, such as
     * a failed parse or cast, is logged to Crashlytics and nothing opens.
     */
    private void handleScanClicked(String searchTerm, ScanModel scanModel) {
        if (scanModel.getStatus() == 3 || scanModel.getStatus() == 1) {
            try {
                Repository.getInstance().set(MyScansActivity.this, "feed", feedMap.get(scanModel.getFeedId()));

                AnalyzeResponseModel result = (AnalyzeResponseModel) ConsumerModelParser.getInstance().parse(scanModel.getScanResultModel().getJson());

                FeedModel feedModel = feedMap.get(scanModel.getFeedId());

                List<ScanAttributeModel> scanAttributes = scanModel.getAttributeModels().get("user_tagging");

                // add the feed's tagging fields that the scan has no value for yet
                if (feedModel != null && scanAttributes != null && scanAttributes.size() < feedModel.getUserTaggingModels().size()) {
                    // Runs only when the scan has fewer tagging values than the feed defines. Each
                    // feed tag whose scan attribute id is missing from the scan gets a copy
                    // appended; for example, feed tags A, B and C with a scan value only for A
                    // give copies of B and C, so the results screen lists every field. The scan's
                    // entries are cast to UserTaggingModel for the comparison.
                    for (UserTaggingModel userTaggingModel : feedModel.getUserTaggingModels()) {
                        boolean found = false;
                        for (ScanAttributeModel scanAttributeModel : scanAttributes) {
                            if (userTaggingModel.getScanAttributeId().equals(((UserTaggingModel) scanAttributeModel).getScanAttributeId())) {
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            scanAttributes.add(new UserTaggingModel(userTaggingModel));
                        }
                    }
                }

                FacetsModel facetsModel = new FacetsModel(feedMap.get(scanModel.getFeedId()), result, scanModel);
                // The demo manipulator runs first and the applets manipulator receives its output;
                // either may return a different FacetsModel, and the last one returned is the one
                // sent.
                facetsModel = DemoFacetsModelManipulatorManager.getInstance().manipulate(this, feedModel, facetsModel);

                facetsModel = AppletsFacetsModelManipulatorManager.getInstance().manipulate(this, feedModel.getInternalName(), scanModel, facetsModel);
                Intent intent = AppletsConstants.getResultsActivity(this);

                intent.putExtra("record.model", facetsModel);
                intent.putExtra("scan.model", scanModel);
                intent.putExtra("is.online", false);
                // Null for taps in the main list; the current search text for taps in the search
                // results.
                intent.putExtra("search.term", searchTerm);
                startActivityForResult(intent, 1008);
                analyticsPrefs.incMyScansViewed(1);
                analyticsPrefs.incPreviousScansNumberOfViewedScans(1);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        } else if (scanModel.getStatus() == 0) {
            try {
                Repository.getInstance().set(MyScansActivity.this, "feed", feedMap.get(scanModel.getFeedId()));
                Intent intent = new Intent(getApplicationContext(), OfflineResultsActivity.class);
                intent.putExtra("scan.model", scanModel);
                intent.putExtra("is.online", false);

                List<ScanAttributeModel> annotationModels = scanModel.getAttributeModels().get("user_tagging");

                // The scan's visible user tagging values are passed separately for the offline
                // screen.
                intent.putExtra("scan.attributes", (Serializable) annotationModels);


                startActivityForResult(intent, 1008);
                analyticsPrefs.incMyScansViewed(1);
                analyticsPrefs.incPreviousScansNumberOfViewedScans(1);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Turns a JSON array of objects with "value" and "id" into UserTaggingModel items, then names
     * each item from the feed's tagging model that has the same scan attribute id. For example,
     * [{"value":"x","id":"7"}] with a feed tag of id "7" named "Origin" gives value x, id 7 and
     * name Origin, while ids with no feed tag keep no name. A JSONException, such as a missing
     * key, stops parsing, skips the naming step and returns what was parsed before it.
     */
    public List<UserTaggingModel> getScanAttributes(JSONArray array, FeedModel feedModel) {
        List<UserTaggingModel> scanAttributes = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                UserTaggingModel scanAttributeModel = new UserTaggingModel();
                JSONObject attribute = array.getJSONObject(i);
                scanAttributeModel.setValue(attribute.getString("value"));
                scanAttributeModel.setScanAttributeId(attribute.getString("id"));
                scanAttributes.add(scanAttributeModel);
            }

            for (UserTaggingModel scanAttributeModel : scanAttributes) {
                for (UserTaggingModel userTaggingModel : feedModel.getUserTaggingModels()) {
                    if (userTaggingModel.getScanAttributeId().equals(scanAttributeModel.getScanAttributeId())) {
                        scanAttributeModel.setName(userTaggingModel.getName());
                        break;
                    }
                }

            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return scanAttributes;
    }

    /**
     * Reads LOG-type feeds and all scans, then trims the scans. Hidden attributes are stripped,
     * and child scans with a parent id above 0 are dropped, so only top-level scans are listed.
     * Scans with status 1 or 3 and empty result JSON are dropped, since their titles and result
     * screens need that JSON. Removal goes through the iterator to avoid
     * ConcurrentModificationException.
     */
    private void loadDataFromDB() {
        ScanStorage scanStorage = StorageManager.getStorage(this, ScanStorage.class);
        FeedStorage feedStorage = StorageManager.getStorage(this, FeedStorage.class);
        feeds = feedStorage.getFeeds(this, FeedStorage.Type.LOG);
        scanModelAllScansList = scanStorage.getScans(this);

        Iterator<ScanModel> scanModelIterator = scanModelAllScansList.iterator();
        while (scanModelIterator.hasNext()) {
            ScanModel scanModel = scanModelIterator.next();

            removeNoneUiAttributes(scanModel);

            if (scanModel.getParentId() > 0) {
                scanModelIterator.remove();
                continue;
            }

            if (scanModel.getStatus() == 3 || scanModel.getStatus() == 1) {
                if (StringUtils.isEmpty(scanModel.getScanResultModel().getJson())) {
                    scanModelIterator.remove();
                    continue;
                }
            }
        }

        // Scans are grouped by feed id, and any feed left with no scan is removed from feeds, so
        // buildAppletList makes cards only for feeds that have scans.
        Set<String> idToExist = new LinkedHashSet<>();
        List<ScanResultModel> scanResultModels = new ArrayList<>();
        for (ScanModel scan : scanModelAllScansList) {
            idToExist.add(scan.getFeedId());
            if (scans.get(scan.getFeedId()) == null) {
                scans.put(scan.getFeedId(), new ArrayList<ScanModel>());
            }

            scans.get(scan.getFeedId()).add(scan);

            if (scan.getScanResultModel() != null) {
                scanResultModels.add(scan.getScanResultModel());
            }
        }

        Iterator<FeedModel> iterator = feeds.getFeeds().iterator();
        while (iterator.hasNext()) {
            FeedModel feed = iterator.next();
            if (!idToExist.contains(feed.getId())) {
                iterator.remove();
            }
        }

        // All collected result models are written back through updateScanResultsRead in one call;
        // an empty list makes no call.
        if (!scanResultModels.isEmpty()) {
            scanStorage.updateScanResultsRead(MyScansActivity.this, scanResultModels);
        }
    }

    /**
     * Builds a title for each scan that has result JSON. An error model gives its error message.
     * An analysis gives the error facet's message when there is one, or else the result text with
     * its label part replaced through StringUtils.getString, as search does. Any other model gets
     * an empty title. A parse failure is logged and leaves no entry, so the row shows no text.
     */
    private void prepareScansTitleMap() {

        for (ScanModel scanModel : scanModelAllScansList) {
            String error = "";
            if (scanModel.getScanResultModel() != null && !StringUtils.isEmpty(scanModel.getScanResultModel().getJson())) {
                try {
                    BaseModel model = ConsumerModelParser.getInstance().parse(scanModel.getScanResultModel().getJson());

                    if (model instanceof BaseErrorModel) {
                        error = ((BaseErrorModel) model).getErrorMessage();
                    }

                    if (model instanceof AnalyzeResponseModel) {
                        FacetsModel facetsModel = new FacetsModel(feedMap.get(scanModel.getFeedId()), (AnalyzeResponseModel) model);
                        ErrorFacetModel errorFacet = FacetsManager.getInstance().getErrorFacet(facetsModel);
                        if (errorFacet != null) {

                            error = FacetsManager.getInstance().getError(this, errorFacet.getErrorType());
                        } else {
                            String result = FacetsManager.getInstance().getResult(this, feedMap.get(scanModel.getFeedId()), facetsModel, FacetsManager.getInstance().getErrorFacet(facetsModel));
                            if (!StringUtils.isEmpty(result)) {
                                String[] splitted = result.split(":");
                                String key = splitted[0].replaceAll(" ", "");
                                try {
                                    // error serves as scratch here. An empty lookup still ends
                                    // with error = result, the raw text, and a non-empty lookup
                                    // first makes result the rewritten "label: value". A missing
                                    // colon throws at splitted[1] and also falls back to the raw
                                    // result; for example, "Fat Level: 12%" with no string for
                                    // "FATLEVEL" stays "Fat Level: 12%".
                                    error = key.toUpperCase();
                                    error = StringUtils.getString(this, error);
                                    if (!StringUtils.isEmpty(error)) {
                                        error = error + ": " + splitted[1];
                                        result = error;
                                    }
                                } catch (Exception ignored) {

                                }
                                error = result;
                            }
                        }
                    }

                    scansTitles.put(scanModel, error);

                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        }
    }

    /**
     * Strips the attributes whose isVisibleStatus is false from every list of the model, in place,
     * so notes, images, tags and the per-row sync error checks see only visible ones. Removal uses
     * each list's iterator and changes only list contents, not the key set being walked.
     */
    private void removeNoneUiAttributes(ScanModel model) {
        for (String key : model.getAttributeModels().keySet()) {
            List<ScanAttributeModel> attributes = model.getAttributeModels().get(key);
            if (attributes != null) {
                Iterator<ScanAttributeModel> iterator = attributes.iterator();
                while (iterator.hasNext()) {
                    ScanAttributeModel scanAttributeModel = iterator.next();
                    if (!scanAttributeModel.isVisibleStatus()) {
                        iterator.remove();
                    }

                }
            }
        }
    }

    /**
     * The "all scans" card always comes first, with a local icon and a null id. Feeds of
     * spectrometer type, with coming-soon status, or for which DemoConstants.isDolphin is true get
     * no card. They stay in feedMap, though, so their scans still appear under "all scans".
     */
    private void buildAppletList() {
        AppletItem allScans = new AppletItem();
        allScans.isImageUrl = false;
        allScans.imageRes = ALL_SCAN_IMAGE_RESOURCE_ID;
        allScans.id = null;
        allScans.title = getString(R.string.my_scans_all_scans);
        applets.add(allScans);

        for (FeedModel feedModel : feeds.getFeeds()) {

            if (FeedModel.Type.SPECTROMETER == feedModel.getType() || feedModel.getStatus() == FeedModel.Status.COMING_SOON || DemoConstants.isDolphin(feedModel, getPrefs())) {
                continue;
            }

            AppletItem applet = new AppletItem();
            applet.isImageUrl = true;
            applet.image = feedModel.getImage();
            applet.id = feedModel.getId();
            applet.title = feedModel.getTitle(this);
            applets.add(applet);
        }
    }

    // turns a #RRGGBB color into a translucent #AARRGGBB one
    @NonNull
    private String getOpacityColor(String color) {
        // For example, "#12AB34" becomes "#4C12AB34"; the input must be a "#RRGGBB" string for
        // Color.parseColor to accept the result.
        return "#4C" + color.substring(1);
    }

    /**
     * Every edit, including the reset to "" when search closes, starts a search over the whole
     * current text; only afterTextChanged does any work. An empty term matches every scan that has
     * a note or a non-null result text.
     */
    private void initSearchWatcher() {
        searchTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                search(searchString.getText().toString());
            }
        };
    }

    //  =======================================
    //
    //  BroadcastReceiver
    //
    //  =======================================

    private void handleRecordUpdate(final Intent intent) {

        // Reads the extras on a plain thread. The model changes, the storage write and the
        // adapter refresh are posted to the UI thread.
        Thread updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (scanModelAllScansList == null) {
                    return;
                }

                // Missing extras read as -1. A missing id abandons the update, while a missing
                // status would be stored as -1 on the scan that is found.
                final int id = intent.getIntExtra("id", -1);
                final int scanStatus = intent.getIntExtra("status", -1);
                final ScanResultModel scanResultModel = (ScanResultModel) intent.getSerializableExtra("result");

                log.d("id: " + id + ", status: " + scanStatus);
                if (id == -1 || scanModelAllScansList == null)
                    return;

                final ScanStorage storage = StorageManager.getStorage(MyScansActivity.this, ScanStorage.class);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The master list is walked and changed on the UI thread, the same thread
                        // that reads it for the adapters and clicks.
                        for (ScanModel scanModel : scanModelAllScansList) {
                            if (scanModel.getId() == id) {
                                log.d("scan record found! updating...");

                                int oldStatus = scanModel.getStatus();

                                scanModel.setStatus(scanStatus);
                                if (scanResultModel != null) {
                                    scanModel.setScanResultModel(scanResultModel);

                                    // The cached title becomes the result model's own result
                                    // string, not the rewritten text that prepareScansTitleMap
                                    // builds.
                                    scansTitles.put(scanModel, scanResultModel.getResult());

                                    storage.updateScanResultsRead(MyScansActivity.this, scanResultModel);
                                }

                                // Only a move away from status 0 changes list membership: the scan
                                // leaves the pending list and stays in filtersAllScans.
                                if (oldStatus != scanModel.getStatus() && oldStatus == 0) {
                                    filtersPendingScans.remove(scanModel);
                                }

                                logAdapter.notifyDataSetChanged();
                                searchAdapter.notifyDataSetChanged();
                                updateScanCountUI();

                                break;
                            }
                        }
                    }
                });
            }
        });
        updateThread.start();

    }

    /**
     * Reads the "attr" extra off the UI thread and applies it on the UI thread. The owning scan is
     * found by scan id and the attribute by its id under any key, and a match gets the new status,
     * server value and value in place. With no match, the attribute is appended under its own key,
     * and the list is created first when that key is absent.
     */
    private void handleScanAttributeUpdate(final Intent intent) {
        Thread updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (scanModelAllScansList == null)
                    return;

                final ScanAttributeModel scanAttributeModel = (ScanAttributeModel) intent.getSerializableExtra("attr");


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (ScanModel scanModel : scanModelAllScansList) {
                            if (scanModel.getId() == scanAttributeModel.getScanId()) {
                                log.d("scan record found! updating...");

                                boolean updated = false;
                                for (Map.Entry<String, List<ScanAttributeModel>> entry : scanModel.getAttributeModels().entrySet()) {
                                    for (ScanAttributeModel model : entry.getValue()) {
                                        if (model.getId() == scanAttributeModel.getId()) {
                                            updated = true;
                                            model.setStatus(scanAttributeModel.getStatus());
                                            model.setServerValue(scanAttributeModel.getServerValue());
                                            model.setValue(scanAttributeModel.getValue());

                                            logAdapter.notifyDataSetChanged();
                                            searchAdapter.notifyDataSetChanged();
                                            updateScanCountUI();
                                            // This break ends only the inner loop, so the
                                            // remaining keys are still walked.
                                            break;
                                        }
                                    }
                                }

                                if (!updated) {

                                    if (scanModel.getAttributeModels().get(scanAttributeModel.getKey()) == null) {
                                        scanModel.getAttributeModels().put(scanAttributeModel.getKey(), new ArrayList<ScanAttributeModel>());
                                    }

                                    scanModel.getAttributeModels().get(scanAttributeModel.getKey()).add(scanAttributeModel);
                                    logAdapter.notifyDataSetChanged();
                                    searchAdapter.notifyDataSetChanged();
                                    updateScanCountUI();
                                }
                            }
                        }
                    }
                });
            }
        });
        updateThread.start();

    }

    /**
     * Removes the scan from the master, filter, search and per-feed lists and counts the delete
     * for analytics. When it was its feed's last scan, the feed and its card are removed, and the
     * selection resets to "all scans" through handleWidgetClicked. The reset is needed because
     * removing a card shifts the indexes after it: with cards [all, A, B] and B selected, deleting
     * A's only scan leaves [all, B], where index 2 no longer exists.
     */
    private void handleDeletedScan(ScanModel scanModel) {
        analyticsPrefs.incMyScansDeleted(1);

        if (scanModel.equals(currentViewingScanModel)) {
            analyticsPrefs.setPreviousScansScanDeleted(true);
        }

        scanModelAllScansList.remove(scanModel);
        filtersAllScans.remove(scanModel);
        filtersPendingScans.remove(scanModel);
        searchFiltersScans.remove(scanModel);
        // scans must hold an entry for this feed id.
        scans.get(scanModel.getFeedId()).remove(scanModel);

        if (scans.get(scanModel.getFeedId()).isEmpty()) {
            scans.remove(scanModel.getFeedId());

            Iterator<FeedModel> feedIterator = feeds.getFeeds().iterator();
            while (feedIterator.hasNext()) {
                FeedModel feedModel = feedIterator.next();
                if (feedModel.getId().equals(scanModel.getFeedId())) {
                    feedIterator.remove();
                }
            }
            Iterator<AppletItem> appletIterator = applets.iterator();
            while (appletIterator.hasNext()) {
                AppletItem applet = appletIterator.next();
                if (applet.id != null && applet.id.equals(scanModel.getFeedId())) {
                    appletIterator.remove();
                }
            }

            currentApplet = 0;
            handleWidgetClicked(currentApplet);
        }


        cardView.getAdapter().notifyDataSetChanged();
        logAdapter.notifyDataSetChanged();
        searchAdapter.notifyDataSetChanged();
        updateScanCountUI();
    }

    /**
     * Pending rows choose their icon by connectivity in getView, so a redraw switches the spinning
     * icon to the static pending one.
     */
    @Override
    public boolean onNetworkConnectionLost() {
        super.onNetworkConnectionLost();

        if (logAdapter != null) {
            logAdapter.notifyDataSetChanged();
        }

        return false;
    }

    @Override
    public boolean onNetworkConnectionRestored() {
        super.onNetworkConnectionRestored();

        // Restored connectivity restarts offline processing of pending scans, and the redraw
        // brings back the spinning icon on pending rows.
        BackgroundIntentService.startOfflineProcessing();

        if (logAdapter != null) {
            logAdapter.notifyDataSetChanged();
        }

        return true;
    }

    /**
     * Counts the loaded scans, the feeds kept after pruning, pending scans (status 0), scans with
     * status 2 or 3, scans whose first note is non-empty, and the total number of image
     * attributes. timeSpent is whole seconds since the onCreate timestamp, so 95,500 ms gives 95.
     * Returns early when loading never set the lists.
     */
    private void sendMyScansBI() {
        if (scanModelAllScansList == null || feeds == null || feeds.getFeeds() == null) {
            return;
        }

        int numScans = scanModelAllScansList.size();
        int numApplets = feeds.getFeeds().size();
        int numPending = 0;
        int numNotes = 0;
        int numImages = 0;
        int numErrors = 0;

        for (ScanModel scanModel : scanModelAllScansList) {
            if (scanModel.getStatus() == 0) {
                ++numPending;
            } else if (scanModel.getStatus() == 2 || scanModel.getStatus() == 3) {
                ++numErrors;
            }

            String note = null;
            List<ScanAttributeModel> notes = scanModel.getAttributeModels().get("note");
            if (notes != null && !notes.isEmpty()) {
                note = notes.get(0).getValue();
            }

            if (!StringUtils.isEmpty(note)) {
                ++numNotes;
            }

            List<ScanAttributeModel> images = scanModel.getAttributeModels().get("image");
            if (images != null) {
                numImages += images.size();
            }
        }

        long timeSpent = (System.currentTimeMillis() - analyticsPrefs.getMyScansTimeStarted()) / 1000;

        BaseAnalyticsEvent analyticsEvent = new BaseAnalyticsEvent("My_scans");

        analyticsEvent.setValue("num_scans", numScans);
        analyticsEvent.setValue("num_pending", numPending);
        analyticsEvent.setValue("num_applets", numApplets);
        analyticsEvent.setValue("num_notes", numNotes);
        analyticsEvent.setValue("num_images", numImages);
        analyticsEvent.setValue("num_errors", numErrors);
        analyticsEvent.setValue("time_spent", timeSpent);
        analyticsEvent.setValue("num_viewed", analyticsPrefs.getMyScansViewed());
        analyticsEvent.setValue("num_deleted", analyticsPrefs.getMyScansDeleted());
    }

    /**
     * A card either fetches image by URL when isImageUrl is true or shows the imageRes resource;
     * id is the feed id, null for "all scans".
     */
    private class AppletItem {
        String image;
        int imageRes;
        String id;
        boolean isImageUrl;
        String title;

    }

    /**
     * items starts as filtersAllScans and is reassigned by changeToPendingScans and
     * changeToAllScans. A single rotate animation, loaded once, is shared by all pending rows.
     */
    private class LogAdapter extends BaseAdapter {

        final LayoutInflater mInflater;
        private List<ScanModel> items;
        private Animation pendingAnimation;

        public LogAdapter(Context context, List<ScanModel> items) {
            mInflater = LayoutInflater.from(context);
            this.items = items;
            pendingAnimation = AnimationUtils.loadAnimation(MyScansActivity.this, R.anim.pending_rotate);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through the ViewHolder kept in the tag, so each binding resets every
         * piece of state it might set: dot, colors, filter, animation, click listener and
         * visibility. Skipping a reset would carry one scan's look into another row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_my_scans_log_view, parent, false);

                holder = new ViewHolder();
                holder.image = (ImageView) ViewUtils.viewById(convertView, R.id.image);
                holder.status = (ImageView) ViewUtils.viewById(convertView, R.id.status);
                holder.dot = (ImageView) ViewUtils.viewById(convertView, R.id.dot);
                holder.title = (TextView) ViewUtils.viewById(convertView, R.id.title);
                holder.note = (TextView) ViewUtils.viewById(convertView, R.id.note);
                holder.date = (TextView) ViewUtils.viewById(convertView, R.id.date);
                holder.stat = (LinearLayout) ViewUtils.viewById(convertView, R.id.stat);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ScanModel item = items.get(position);
            // The unread dot shows only for non-pending scans whose result has not been read.
            if (item.getScanResultModel() != null && item.getStatus() != 0) {
                if (!item.getScanResultModel().isRead()) {
                    holder.dot.setVisibility(View.VISIBLE);
                } else {
                    holder.dot.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.dot.setVisibility(View.INVISIBLE);
            }

            // Used without a null check, so this relies on removeScansWithoutFeed having dropped
            // scans with no feedMap entry; the theme must be a string that Color.parseColor
            // accepts.
            String color = feedMap.get(item.getFeedId()).getTheme();
            ((GradientDrawable) holder.image.getBackground()).setStroke(ViewUtils.toDp(MyScansActivity.this, 2), Color.parseColor(color));

            List<ScanAttributeModel> images = item.getAttributeModels().get("image");
            if (images == null || images.isEmpty()) {
                // Without images, the thumbnail is a white square overlaid with the translucent
                // theme color.
                holder.image.setImageResource(R.drawable.white_square);
                holder.image.getDrawable().setColorFilter(Color.parseColor(getOpacityColor(color)), PorterDuff.Mode.SRC_OVER);
            } else {
                String imageUrl = images.get(0).getValue();

                // An invalid URL is only logged; the fetch is still attempted, with default_image
                // as the placeholder and error image.
                if (!URLUtil.isValidUrl(imageUrl)) {
                    Log.d("devlog", " not valid");
                }

                ImageFetcher.fetch(MyScansActivity.this, imageUrl, holder.image, R.drawable.default_image, R.drawable.default_image);
            }

            holder.title.setTextColor(getResources().getColor(R.color.black));
            holder.title.setText("");
            // The title starts as the precomputed one and is overwritten below for pending scans.
            if (item.getScanResultModel() != null && !StringUtils.isEmpty(item.getScanResultModel().getJson())) {
                holder.title.setText(scansTitles.get(item));
            }

            holder.note.setTextColor(getResources().getColor(R.color.black));

            holder.status.getDrawable().setColorFilter(null);
            holder.status.clearAnimation();
            holder.stat.setOnClickListener(null);
            // Pending rows show a spinning grey icon while connected and a static pending icon
            // while offline; the network callbacks redraw the list to switch between them.
            if (item.getStatus() == 0) {
                holder.title.setText(R.string.my_scan_log_pending_results);
                holder.title.setTextColor(getResources().getColor(R.color.grey));

                holder.note.setTextColor(getResources().getColor(R.color.grey));

                holder.status.setVisibility(View.VISIBLE);
                if (isNetworkConnected()) {
                    holder.status.setImageResource(R.drawable.quickscan_before_sent);
                    holder.status.startAnimation(pendingAnimation);
                    holder.status.getDrawable().setColorFilter(getResources().getColor(R.color.grey), PorterDuff.Mode.SRC_IN);
                } else {
                    holder.status.clearAnimation();
                    holder.status.setImageResource(R.drawable.scan_pending);
                }
            } else {
                // The error text gets one "- " entry for status 3, followed by the error facet
                // text when parsing yields one. It also gets one "- <sync error note>" per
                // attribute key that holds an attribute with status 0 or 5. For example, status 3
                // with error text E and two failing keys gives "- E\n- <note>- <note>". An empty
                // text hides the status icon; otherwise the error icon shows, and tapping it opens
                // a dialog with the text.
                StringBuilder errors = new StringBuilder();
                if (item.getStatus() == 3) {
                    errors.append("- ");
                    // A failed parse or cast is ignored and leaves just "- ", which still shows
                    // the error icon.
                    try {
                        BaseModel model = ConsumerModelParser.getInstance().parse(item.getScanResultModel().getJson());
                        FacetsModel facetsModel = new FacetsModel(feedMap.get(item.getFeedId()), (AnalyzeResponseModel) model);
                        ErrorFacetModel errorFacet = FacetsManager.getInstance().getErrorFacet(facetsModel);
                        if (errorFacet != null) {
                            errors.append(FacetsManager.getInstance().getError(MyScansActivity.this, errorFacet.getErrorType()));
                            errors.append("\n");
                        }

                    } catch (Exception ignored) {

                    }
                }

                Map<String, Boolean> failed = new HashMap<>();
                for (Map.Entry<String, List<ScanAttributeModel>> entry : item.getAttributeModels().entrySet()) {
                    if (failed.get(entry.getKey()) == null) {
                        failed.put(entry.getKey(), false);
                    } else {
                        if (failed.get(entry.getKey())) {
                            continue;
                        }
                    }

                    for (ScanAttributeModel model : entry.getValue()) {
                        if (model.getStatus() == 0 || model.getStatus() == 5) {
                            failed.put(entry.getKey(), true);
                            break;
                        }
                    }
                }

                for (String key : failed.keySet()) {
                    if (failed.get(key)) {
                        errors.append("- ");
                        errors.append(MyScansActivity.this.getString(R.string.sync_error_note));
                    }
                }

                if (StringUtils.isEmpty(errors.toString())) {
                    holder.status.setVisibility(View.GONE);
                } else {
                    // Copied into a final local so the click listener can use it.
                    final String errorStatus = errors.toString();
                    holder.status.clearAnimation();
                    holder.status.setImageResource(R.drawable.quickscan_error);
                    holder.status.setVisibility(View.VISIBLE);
                    holder.stat.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            ErrorUtils.showError(MyScansActivity.this, getString(R.string.scan_info_title), errorStatus, false);
                        }
                    });
                }
            }

            // Only the first note is shown; a null note leaves the field empty.
            String note = null;
            List<ScanAttributeModel> notes = item.getAttributeModels().get("note");
            if (notes != null && !notes.isEmpty()) {
                note = notes.get(0).getValue();
            }

            holder.note.setText(note);

            // Today's scans show the time, and older ones the month and day, such as "Mar 07". hh
            // is the 12-hour clock, so 14:05 shows as "02:05 PM". The locale comes from the app's
            // language setting.
            Date date = DateUtils.toDate(item.getDate());
            // A date that DateUtils.toDate cannot convert hides the date field.
            if (date != null) {
                holder.date.setVisibility(View.VISIBLE);
                Locale locale = getLocale();

                SimpleDateFormat simpleDateFormatTime = new SimpleDateFormat("hh:mm aa", locale);
                SimpleDateFormat simpleDateFormatDate = new SimpleDateFormat("MMM dd", locale);

                if (android.text.format.DateUtils.isToday(date.getTime())) {
                    String myScansFormattedTime = simpleDateFormatTime.format(date);
                    holder.date.setText(myScansFormattedTime);
                } else {
                    String myScansFormattedDate = simpleDateFormatDate.format(date);
                    holder.date.setText(myScansFormattedDate);
                }
            } else {
                holder.date.setVisibility(View.INVISIBLE);
            }


            return convertView;
        }

        /**
         * Uses the saved "selected.language" when it is in Global.SUPPORTED_LANGUAGES, and
         * otherwise the first supported language, which is also the default when nothing is saved.
         */
        @NonNull
        private Locale getLocale() {
            Prefs prefs = new Prefs(MyScansActivity.this);
            String selectedLanguage = prefs.get("selected.language", Global.SUPPORTED_LANGUAGES.get(0));

            if (!Global.SUPPORTED_LANGUAGES.contains(selectedLanguage)) {
                selectedLanguage = Global.SUPPORTED_LANGUAGES.get(0);
            }

            return new Locale(selectedLanguage);
        }

        private class ViewHolder {
            ImageView image;
            ImageView status;
            TextView title;
            TextView note;
            TextView date;
            ImageView dot;
            LinearLayout stat;
        }
    }

    /**
     * Draws search results with the same row layout as LogAdapter, with three differences. It
     * computes each title from the result JSON on every bind, highlights the first occurrence of
     * the search term in the title and note, and loads thumbnails from the image's file path or
     * server URL instead of through ImageFetcher.
     */
    private class SearchLogAdapter extends BaseAdapter {

        final LayoutInflater mInflater;
        final List<ScanModel> items;

        public SearchLogAdapter(Context mContext, List<ScanModel> items) {
            mInflater = LayoutInflater.from(mContext);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_my_scans_log_view, parent, false);

                holder = new ViewHolder();
                holder.image = (ImageView) ViewUtils.viewById(convertView, R.id.image);
                holder.status = (ImageView) ViewUtils.viewById(convertView, R.id.status);
                holder.dot = (ImageView) ViewUtils.viewById(convertView, R.id.dot);
                holder.title = (TextView) ViewUtils.viewById(convertView, R.id.title);
                holder.note = (TextView) ViewUtils.viewById(convertView, R.id.note);
                holder.date = (TextView) ViewUtils.viewById(convertView, R.id.date);
                holder.stat = (LinearLayout) ViewUtils.viewById(convertView, R.id.stat);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Read from the activity's text field at bind time, so the highlight follows what is
            // typed now, even when the results came from an earlier term.
            String searchTerm = MyScansActivity.this.searchString.getText().toString();

            ScanModel item = items.get(position);
            // Unlike LogAdapter, the unread dot here does not depend on status.
            if (item.getScanResultModel() != null) {
                if (!item.getScanResultModel().isRead()) {
                    holder.dot.setVisibility(View.VISIBLE);
                } else {
                    holder.dot.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.dot.setVisibility(View.INVISIBLE);
            }

            String color = feedMap.get(item.getFeedId()).getTheme();
            ((GradientDrawable) holder.image.getBackground()).setStroke(ViewUtils.toDp(MyScansActivity.this, 2), Color.parseColor(color));

            List<ScanAttributeModel> images = item.getAttributeModels().get("image");
            if (images == null || images.isEmpty()) {
                holder.image.setImageResource(R.drawable.white_square);
                holder.image.getDrawable().setColorFilter(Color.parseColor(getOpacityColor(color)), PorterDuff.Mode.SRC_OVER);
            } else {
                // Without a server value, the local file is decoded at inSampleSize 4, a quarter
                // of each dimension, so a 4000x3000 photo becomes 1000x750; decode failures are
                // ignored. With a server value, that local bitmap shows at once and serves as
                // Glide's error drawable while the server URL loads.
                if (StringUtils.isEmpty(images.get(0).getServerValue())) {
                    try {


                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 4;
                        Bitmap bitmap = BitmapFactory.decodeFile(images.get(0).getValue(), options);
                        holder.image.setImageBitmap(bitmap);

                    } catch (Exception ignored) {

                    }
                } else {

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    Bitmap bitmap = BitmapFactory.decodeFile(images.get(0).getValue(), options);
                    holder.image.setImageBitmap(bitmap);

                    BitmapDrawable mDrawable = new BitmapDrawable(getResources(), bitmap);

                    RequestOptions requestOptions = new RequestOptions();
                    requestOptions.error(mDrawable);

                    Glide.with(MyScansActivity.this).setDefaultRequestOptions(requestOptions).load(images.get(0).getServerValue()).into(holder.image);
                }
            }

            holder.title.setTextColor(getResources().getColor(R.color.black));
            holder.title.setText("");

            // The parsed model is cast to AnalyzeResponseModel, and any other model throws, is
            // logged to Crashlytics and leaves the title empty; the label rewrite is the same one
            // search and prepareScansTitleMap use.
            if (item.getScanResultModel() != null && !StringUtils.isEmpty(item.getScanResultModel().getJson())) {
                try {
                    BaseModel model = ConsumerModelParser.getInstance().parse(item.getScanResultModel().getJson());
                    FacetsModel facetsModel = new FacetsModel(feedMap.get(item.getFeedId()), (AnalyzeResponseModel) model);
                    ErrorFacetModel errorFacet = FacetsManager.getInstance().getErrorFacet(facetsModel);
                    String result;
                    if (errorFacet != null) {
                        result = FacetsManager.getInstance().getError(MyScansActivity.this, errorFacet.getErrorType());
                    } else {
                        result = FacetsManager.getInstance().getResult(MyScansActivity.this, feedMap.get(item.getFeedId()), facetsModel, FacetsManager.getInstance().getErrorFacet(facetsModel));
                        if (!StringUtils.isEmpty(result)) {
                            String[] splitted = result.split(":");
                            String key = splitted[0].replaceAll(" ", "");
                            try {
                                String keyStringResult = StringUtils.getString(MyScansActivity.this, key.toUpperCase());
                                if (!StringUtils.isEmpty(keyStringResult)) {
                                    result = keyStringResult + ": " + splitted[1];
                                }
                            } catch (Exception ignored) {

                            }

                        }
                    }

                    if (!StringUtils.isEmpty(result)) {
                        SpannableString span = new SpannableString(result);

                        // Highlights the first case-insensitive match with the translucent theme
                        // color; for example, the result "Fat level: 12%" with the term "level"
                        // gives index 4 and spans characters 4 to 9.
                        int selectedIndex = result.toLowerCase().indexOf(searchTerm.toLowerCase());

                        if (selectedIndex >= 0) {
                            span.setSpan(new BackgroundColorSpan(Color.parseColor(getOpacityColor(color))), selectedIndex, selectedIndex + searchTerm.length(), 0);

                        }

                        holder.title.setText(span);
                    }


                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }

            holder.note.setTextColor(getResources().getColor(R.color.black));


            holder.status.clearAnimation();
            holder.status.getDrawable().setColorFilter(null);
            holder.stat.setOnClickListener(null);
            if (item.getStatus() == 0) {
                holder.title.setText(R.string.my_scan_log_pending_results);
                holder.title.setTextColor(getResources().getColor(R.color.grey));
                holder.note.setTextColor(getResources().getColor(R.color.grey));
                holder.status.setVisibility(View.VISIBLE);
                if (isNetworkConnected()) {
                    holder.status.setImageResource(R.drawable.quickscan_before_sent);
                    // A new rotate animation is loaded for each bind of a pending row, unlike
                    // LogAdapter's shared one.
                    holder.status.startAnimation(AnimationUtils.loadAnimation(MyScansActivity.this, R.anim.pending_rotate));
                    holder.status.getDrawable().setColorFilter(getResources().getColor(R.color.grey), PorterDuff.Mode.SRC_IN);
                } else {
                    holder.status.clearAnimation();
                    holder.status.setImageResource(R.drawable.scan_pending);
                }
            } else {
                StringBuilder errors = new StringBuilder();
                if (item.getStatus() == 3) {
                    errors.append("- ");
                    try {
                        BaseModel model = ConsumerModelParser.getInstance().parse(item.getScanResultModel().getJson());
                        FacetsModel facetsModel = new FacetsModel(feedMap.get(item.getFeedId()), (AnalyzeResponseModel) model);
                        ErrorFacetModel errorFacet = FacetsManager.getInstance().getErrorFacet(facetsModel);
                        if (errorFacet != null) {
                            errors.append(FacetsManager.getInstance().getError(MyScansActivity.this, errorFacet.getErrorType()));
                            errors.append("\n");
                        }

                    } catch (Exception ignored) {

                    }
                }

                Map<String, Boolean> failed = new HashMap<>();
                for (Map.Entry<String, List<ScanAttributeModel>> entry : item.getAttributeModels().entrySet()) {
                    if (failed.get(entry.getKey()) == null) {
                        failed.put(entry.getKey(), false);
                    } else {
                        if (failed.get(entry.getKey())) {
                            continue;
                        }
                    }

                    for (ScanAttributeModel model : entry.getValue()) {
                        if (model.getStatus() == 0 || model.getStatus() == 5) {
                            failed.put(entry.getKey(), true);
                            break;
                        }
                    }
                }

                for (String key : failed.keySet()) {
                    if (failed.get(key)) {
                        errors.append("- ");
                        errors.append(MyScansActivity.this.getString(R.string.sync_error_note));
                    }
                }

                if (StringUtils.isEmpty(errors.toString())) {
                    holder.status.setVisibility(View.GONE);
                } else {
                    holder.status.clearAnimation();
                    holder.status.setImageResource(R.drawable.quickscan_error);
                    holder.status.setVisibility(View.VISIBLE);
                    holder.stat.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // errors is read when the icon is tapped; the builder is not changed
                            // after binding, so the dialog shows the bind-time text.
                            ErrorUtils.showError(MyScansActivity.this, getString(R.string.scan_info_title), errors.toString());
                        }
                    });
                }
            }

            String note = null;
            List<ScanAttributeModel> notes = item.getAttributeModels().get("note");
            if (notes != null && !notes.isEmpty()) {
                note = notes.get(0).getValue();
            }

            // Applies the same highlight rule as the title to the first note.
            if (note != null) {
                SpannableString span = new SpannableString(note);
                int selected = note.toLowerCase().indexOf(searchTerm.toLowerCase());
                if (selected >= 0) {
                    span.setSpan(new BackgroundColorSpan(Color.parseColor(getOpacityColor(color))), selected, selected + searchTerm.length(), 0);
                }
                holder.note.setText(span);
            } else {
                holder.note.setText("");
            }

            // Uses the same date rule and locale choice as LogAdapter, written inline.
            Date date = DateUtils.toDate(item.getDate());
            if (date != null) {
                holder.date.setVisibility(View.VISIBLE);
                Prefs prefs = new Prefs(MyScansActivity.this);
                String selectedLanguage = prefs.get("selected.language", Global.SUPPORTED_LANGUAGES.get(0));
                if (!Global.SUPPORTED_LANGUAGES.contains(selectedLanguage)) {
                    selectedLanguage = Global.SUPPORTED_LANGUAGES.get(0);
                }
                Locale locale = new Locale(selectedLanguage);

                SimpleDateFormat simpleDateFormatTime = new SimpleDateFormat("hh:mm aa", locale);
                SimpleDateFormat simpleDateFormatDate = new SimpleDateFormat("MMM dd", locale);

                if (android.text.format.DateUtils.isToday(date.getTime())) {
                    String myScansFormattedTime = simpleDateFormatTime.format(date);
                    holder.date.setText(myScansFormattedTime);
                } else {
                    String myScansFormattedDate = simpleDateFormatDate.format(date);
                    holder.date.setText(myScansFormattedDate);
                }
            } else {
                holder.date.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        private class ViewHolder {
            ImageView image;
            ImageView status;
            TextView title;
            TextView note;
            TextView date;
            ImageView dot;
            LinearLayout stat;
        }
    }

    /**
     * Holds a card's icon, the selection bar under it and the clickable card.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public LinearLayout bar;
        public CardView card_view;

        public MyViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.image);
            bar = (LinearLayout) view.findViewById(R.id.bar);
            card_view = (CardView) view.findViewById(R.id.card_view);
        }
    }

    /**
     * The item count comes from the list passed in, which is the applets list object, and binding
     * reads applets directly, so the two stay in step.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyViewHolder> {
        private List<AppletItem> list;

        public MyAdapter(List<AppletItem> list) {
            this.list = list;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_scans_applet_card_view, parent, false);
            MyViewHolder vh = new MyViewHolder(itemView);
            return vh;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            // position is captured at bind time, and tapping the card that is already selected
            // does nothing.
            holder.card_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position != currentApplet) {
                        handleWidgetClicked(position);
                    }
                }
            });
            // Each bind first resets the card to the unselected look (hidden bar, grey filter,
            // default icon), so a recycled card does not keep another card's state; the selected
            // card then shows its bar in full color.
            holder.bar.setVisibility(View.INVISIBLE);

            AppletItem item = applets.get(position);
            holder.image.setColorFilter(getResources().getColor(R.color.grey_scale));
            holder.image.setImageResource(R.drawable.home_default_icon);

            if (item.isImageUrl) {
                // Feed cards fetch their image by URL over the default icon, and the "all scans"
                // card uses its resource icon.
                ImageFetcher.fetch(getBaseContext(), item.image, holder.image);
            } else {
                holder.image.setImageResource(item.imageRes);
            }
            if (position == currentApplet) {
                holder.bar.setVisibility(View.VISIBLE);
                holder.image.clearColorFilter();
            }

        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }
}
