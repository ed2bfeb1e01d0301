package com.jalvotec.consumer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvotec.android.common.utils.NetworkUtils;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.common.utils.ViewUtils;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.common.ui.ImageFetcher;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.adapters.BaseAdapter;
import com.jalvotec.consumer.applets.AppletsConstants;
import com.jalvotec.consumer.communication.CPAsyncTask;
import com.jalvotec.consumer.db.FeedStorage;
import com.jalvotec.consumer.db.StorageManager;
import com.jalvotec.consumer.interfaces.INetworkConnectionState;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.FeedsModel;
import com.jalvotec.consumer.popups.MessagePopup;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.settings.NavigationDrawerFactory;
import com.jalvotec.consumer.utils.Prefs;
import com.crashlytics.android.Crashlytics;

/**
 * Home tab 0: the applets (feeds) of the user's device. The cached feeds ("feeds" in the
 * Repository, else the stored ACTIVE feeds) are shown at once; while online and not in offline
 * mode they are fetched again and stored the way the splash stores them. A tap stores the feed
 * under "feed" and opens its info for request 1013 in HomeActivity, or its scan when there is no
 * info to show.
 */
public class AppletsFragment extends Fragment implements INetworkConnectionState, NavigationDrawerFactory.MyScansDrawerListener {

    public interface OnFetchFinishedListener {
        void onFetchFinished(FeedsModel feedsModel);
    }

    private static final int APPLET_INFO_REQUEST_CODE = 1013;

    private BaseActivity context;
    private OnFetchFinishedListener listener;
    private AppletsListAdapter adapter;
    private ListView list;
    private View empty;
    /**
     * The rows shown: every cached feed that is neither a child widget nor the spectrometer, in
     * server order.
     */
    private FeedsModel feedsModel = new FeedsModel();
    private MessagePopup popup;
    private boolean isNetworkConnected;
    private boolean isInitialized = false;
    private boolean isFetching = false;

    public void setListener(OnFetchFinishedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Offline mode (from the splash, after a connection error or timeout) counts as no
        // connection until HomeActivity reports a restored one.
        boolean isOfflineMode = getArguments() != null && getArguments().getBoolean("offline_mode", false);
        isNetworkConnected = !isOfflineMode && NetworkUtils.isNetworkConnected(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = (BaseActivity) getActivity();
        View v = inflater.inflate(R.layout.fragment_applets, container, false);
        list = (ListView) v.findViewById(R.id.list);
        empty = v.findViewById(R.id.empty);

        adapter = new AppletsListAdapter(inflater);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openApplet(feedsModel.getFeeds().get(position));
            }
        });

        isInitialized = true;

        showFeeds(getCachedFeeds());
        if (isNetworkConnected) {
            fetchFeeds();
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isInitialized = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        dismissPopup();
    }

    @Override
    public void myScansClicked() {
        // The drawer leaves this tab for My Scans, so an error popup from a fetch is closed first.
        dismissPopup();
    }

    @Override
    public boolean isNetworkConnected() {
        return isNetworkConnected;
    }

    /**
     * Before the view exists only the state is kept; onCreateView then fetches.
     */
    @Override
    public boolean onNetworkConnectionRestored() {
        isNetworkConnected = true;
        if (isInitialized) {
            fetchFeeds();
        }
        return false;
    }

    /**
     * The cached applets stay listed: their scans are kept offline and sent later.
     */
    @Override
    public boolean onNetworkConnectionLost() {
        isNetworkConnected = false;
        return false;
    }

    private FeedsModel getCachedFeeds() {
        FeedsModel cached = (FeedsModel) Repository.getInstance().get(context, "feeds");
        if (cached == null) {
            FeedStorage storage = StorageManager.getStorage(context, FeedStorage.class);
            cached = storage.getFeeds(context, FeedStorage.Type.ACTIVE);
        }
        return cached;
    }

    private void showFeeds(FeedsModel feeds) {
        feedsModel.getFeeds().clear();
        if (feeds != null) {
            for (FeedModel feed : feeds.getFeeds()) {
                // Child widgets are reached through their parent's selection screen, the
                // spectrometer through the drawer, the title bar logo and the device button.
                if (!feed.isChildWidget() && feed.getType() != FeedModel.Type.SPECTROMETER) {
                    feedsModel.add(feed);
                }
            }
        }
        empty.setVisibility(feedsModel.getFeeds().isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    private void fetchFeeds() {
        if (isFetching) {
            return;
        }
        isFetching = true;
        context.setWorking(true);
        context.showLoading(true);
        final Prefs prefs = new Prefs(context);
        SimpleAsyncTask.execute(new CPAsyncTask(context, getString(R.string.failed_to_get_applets_title)) {

            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                try {
                    ServerAPI serverAPI = new ServerAPI(ConsumerModelParser.getInstance());
                    BaseServerResponse response = serverAPI.getFeed(context, prefs.getSCiOId());

                    // Stored on the background thread as the splash does, so the other screens
                    // (and offline starts) read the same feeds.
                    if (response != null && response.isSuccess() && response.getModel() != null) {
                        FeedsModel model = (FeedsModel) response.getModel();
                        Repository.getInstance().set(context, "feeds", model);
                        FeedStorage storage = StorageManager.getStorage(context, FeedStorage.class);
                        storage.updateOrInsertFeedModel(FeedStorage.Type.LOG, context, model);
                        storage.clean(FeedStorage.Type.ACTIVE);
                        storage.updateOrInsertFeedModel(FeedStorage.Type.ACTIVE, context, model);
                        prefs.setActiveFeedCount(model.getFeeds().size());
                    }
                    return response;
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                return null;
            }

            @Override
            protected void onSuccess(BaseServerResponse response) {
                if (!isAdded() || !isInitialized) {
                    return;
                }
                FeedsModel model = (FeedsModel) response.getModel();
                if (model == null) {
                    model = new FeedsModel();
                }
                showFeeds(model);
                if (listener != null) {
                    listener.onFetchFinished(model);
                }
            }

            @Override
            protected void onPostExecute() {
                isFetching = false;
                context.setWorking(false);
                context.showLoading(false);
                // At most one error popup is kept, and it is closed on pause.
                MessagePopup popupWindow = getPopupWindow();
                if (popupWindow != null) {
                    dismissPopup();
                    popup = popupWindow;
                }
            }
        });
    }

    /**
     * Like SelectChildWidgetActivity.showAppletInfo: the info is shown the first time, and its
     * OK (request 1013) is handled by HomeActivity. Otherwise the applet starts the way
     * HomeActivity starts it after the info.
     */
    private void openApplet(FeedModel feedModel) {
        Repository.getInstance().set(context, "feed", feedModel);
        Prefs prefs = new Prefs(context);

        if (prefs.isShowAppletInfo(feedModel) && feedModel.hasInfo()) {
            Intent intent = new Intent(context, AppletInfoActivity.class);
            intent.putExtra("show_settings", false);
            intent.putExtra("show_got_it", true);
            intent.putExtra("info_text", feedModel.getInfo(context));
            intent.putExtra("title_text", feedModel.getTitle(context) + " " + getString(R.string.info_text));
            // Started from the activity, not the fragment, so HomeActivity sees request 1013.
            context.startActivityForResult(intent, APPLET_INFO_REQUEST_CODE);
            context.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
            prefs.setShowAppletInfo(feedModel, false);
        } else if (feedModel.getUserTaggingModels().size() != 0) {
            startActivity(new Intent(context, EditScanAttributeActivity.class));
        } else {
            startActivity(AppletsConstants.getInitialScanActivity(context, feedModel));
        }
    }

    private void dismissPopup() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
        popup = null;
    }

    public class AppletsListAdapter extends BaseAdapter<FeedsModel> {

        private class ViewHolder {
            ImageView image;
            TextView name;
            TextView subtitle;
        }

        private LayoutInflater inflater;

        public AppletsListAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        /**
         * Left empty: getData reads the fragment's feedsModel directly.
         */
        @Override
        protected void setInternalData(FeedsModel data) {

        }

        @Override
        public FeedsModel getData() {
            return feedsModel;
        }

        @Override
        public int getCount() {
            return feedsModel.getFeeds().size();
        }

        @Override
        public Object getItem(int position) {
            return feedsModel.getFeeds().get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_applet_feed, parent, false);
                holder = new ViewHolder();
                holder.image = ViewUtils.viewById(convertView, R.id.appletImage);
                holder.name = ViewUtils.viewById(convertView, R.id.appletName);
                holder.subtitle = ViewUtils.viewById(convertView, R.id.appletSubtitle);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            FeedModel feedModel = feedsModel.getFeeds().get(position);
            holder.name.setText(feedModel.getTitle(context));
            holder.subtitle.setText(feedModel.getSubtitle(context));

            // Reset first so a recycled row does not show the previous applet's picture.
            holder.image.setImageResource(R.drawable.home_default_icon);
            ImageFetcher.fetch(context, feedModel.getImage(), holder.image, R.drawable.home_default_icon, R.drawable.home_default_icon);
            return convertView;
        }
    }
}
