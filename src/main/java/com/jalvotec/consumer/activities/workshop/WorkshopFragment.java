/*
 * Lists the user's collections as rows, lets the user open, edit or delete one, and switches
 * between the list, an empty placeholder and a no-connection panel. Network changes arrive through
 * the INetworkConnectionState callbacks. Before the view exists they are kept as arguments and
 * replayed in onCreateView; after that they switch panels directly, and a restored connection
 * reloads the collections from the server. Loaded collections are written into the WorkshopModel,
 * which is saved after each change, and turned into feedsModel, which the inner adapter reads
 * directly. Tapping a non-empty row fetches an enum, then records, then opens the scan screen;
 * tapping an empty row or a row's info icon opens the items editor instead.
 */
package com.jalvotec.consumer.activities.workshop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvotec.android.common.utils.NetworkUtils;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.common.utils.ViewUtils;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.android.serverconnection.ServerAsyncTask;
import com.jalvotec.common.model.CollectionAttributeModel;
import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.common.model.CollectionsModel;
import com.jalvotec.common.model.EnumModel;
import com.jalvotec.common.model.RecordsModel;
import com.jalvotec.common.ui.ImageFetcher;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.adapters.BaseAdapter;
import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;
import com.jalvotec.consumer.communication.CPAsyncTask;
import com.jalvotec.consumer.interfaces.INetworkConnectionState;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.FeedsModel;
import com.jalvotec.consumer.model.WorkshopModel;
import com.jalvotec.consumer.popups.BasePopupWindow;
import com.jalvotec.consumer.popups.MessagePopup;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.utils.ErrorUtils;

public class WorkshopFragment extends Fragment implements INetworkConnectionState {

    /**
     * Key used both in the saved instance state and in the arguments that carry network state to
     * onCreateView.
     */
    private static final String INTERNET = "internet";

    private WorkshopListAdapter adapter;
    private ImageView arrow;
    private BaseActivity context;
    private LinearLayout noConnection;
    private RelativeLayout empty;
    private ListView list;
    /**
     * The only data behind the list: the adapter reads and counts this object directly, and every
     * handler that changes it then calls notifyDataSetChanged.
     */
    private FeedsModel feedsModel = new FeedsModel();
    /**
     * True while the more-arrow is hidden; it stops the scroll listener from fading the arrow
     * twice, and updateArrow resets it.
     */
    private boolean isArrowFaded = false;
    /**
     * Set at the end of view setup; the network callbacks and updateCollections(Context) touch
     * views only when it is true.
     */
    private boolean isInitialized = false;
    private RelativeLayout main;
    private WorkshopModel workshopModel;
    /**
     * The popup most recently shown by a task. onPause dismisses it, and a task that produces a
     * new one dismisses the old one first.
     */
    private BasePopupWindow popup;
    private AnalyticsPrefs analyticsPrefs;
    private boolean isNetworkConnected;
    private Typeface font;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Nexa-Light.otf");
        super.onCreate(savedInstanceState);
        analyticsPrefs = new AnalyticsPrefs(getActivity());
        isNetworkConnected = NetworkUtils.isNetworkConnected(getActivity());

        // Each onCreate starts from a new WorkshopModel and saves it at once; later steps set
        // fields on this same object and save it again.
        workshopModel = new WorkshopModel();
        workshopModel.save(getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(INTERNET, isNetworkConnected);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            // onViewStateRestored runs after onCreate, so a saved value replaces the one computed
            // from NetworkUtils in onCreate.
            isNetworkConnected = savedInstanceState.getBoolean(INTERNET);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hosting activity must be a BaseActivity, or this cast throws ClassCastException.
        context = (BaseActivity) getActivity();
        View v = inflater.inflate(R.layout.activity_home_mini_applets, container, false);
        main = ((RelativeLayout) v.findViewById(R.id.main));
        noConnection = ((LinearLayout) v.findViewById(R.id.noConnection));
        empty = ((RelativeLayout) v.findViewById(R.id.empty));
        list = ((ListView) v.findViewById(R.id.list));
        arrow = ((ImageView) v.findViewById(R.id.arrow));

        adapter = new WorkshopListAdapter(inflater);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The adapter reads the same feedsModel list, so the clicked position indexes it
                // directly.
                FeedModel feedModel = adapter.getData().getFeeds().get(position);
                // if applet is empty, open items editor
                if (feedModel.getCollectionModel().getNumberOfModels() <= 0) {
                    // Looks for the instance held in workshopModel's collections that equals the
                    // row's collection; if none matches, null is stored as the current collection.
                    CollectionModel collectionModel = null;
                    for (CollectionModel c : workshopModel.getCollectionsModel().getCollections()) {
                        if (c.equals(feedModel.getCollectionModel())) {
                            collectionModel = c;
                            break;
                        }
                    }
                    workshopModel.setCollectionModel(collectionModel);
                    workshopModel.save(getActivity());

                    Intent intent = new Intent(context, ItemsEditorActivity.class);
                    intent.putExtra("edit.collection", true);
                    startActivityForResult(intent, 1);
                    return;
                }

                // The feed is stored in the repository under "feed" before the fetch chain starts,
                // so the screens opened at the end of the chain can find it.
                Repository.getInstance().set(context, "feed", feedModel);
                workshopModel.setCollectionModel(feedModel.getCollectionModel());
                workshopModel.save(getActivity());
                fetchEnum(feedModel.getCollectionModel());

            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Final so the confirm listener below can delete this row's feed when it is
                // tapped.
                final FeedModel feedModel = adapter.getData().getFeeds().get(position);
                context.showMessagePopup(R.string.workshop_edit_collection_delete_title, R.string.workshop_edit_collection_delete_message,
                        R.string.workshop_edit_collection_delete_ok_button, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        deleteCollection(feedModel);
                    }

                }, null, true);
                // Returning true consumes the long press, so the item click listener does not also
                // fire.
                return true;
            }
        });

        isInitialized = true;

        // Arguments are present only when a network callback ran before the view existed. Without
        // them no panel is chosen here, and the views keep their layout defaults.
        Bundle arguments = getArguments();

        if (arguments != null) {
            boolean isNetworkConnected = arguments.getBoolean(INTERNET);
            if (isNetworkConnected) {
                handleInternetRestored();
            } else {
                handleNoConnection();
            }
        }

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes a task's popup so it does not stay on screen while the fragment is paused.
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            popup = null;
        }
    }
    
    /**
     * Rebuilds the rows from the collections already stored in workshopModel, then shows the empty
     * placeholder when there are none and refreshes the list. It does nothing before onCreateView
     * has run, because the views are still null.
     */
    public void updateCollections(Context context) {
        if (isInitialized) {
            CollectionsModel collectionsModel = workshopModel.getCollectionsModel();
            feedsModel.getFeeds().clear();
            updateCollections(collectionsModel);
            
            if (feedsModel.getFeeds().isEmpty()) {
                empty.setVisibility(View.VISIBLE);
            } else {
                empty.setVisibility(View.GONE);
            }
    
            adapter.notifyDataSetChanged();
        } 
    }
    
    @Override
    public boolean onNetworkConnectionLost() {
        isNetworkConnected = false;
        if (isInitialized) {
            handleNoConnection();
        } else {
            // The views do not exist yet, so the state is kept in the arguments, and onCreateView
            // shows the no-connection panel.
            Bundle bundle = new Bundle();
            bundle.putBoolean(INTERNET, false);
            setArguments(bundle);
        }
        return false;
    }

    /**
     * Shows only the no-connection panel; the list and the empty placeholder are both hidden.
     */
    private void handleNoConnection() {
        noConnection.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);
        main.setVisibility(View.GONE);
    }

    @Override
    public boolean onNetworkConnectionRestored() {
        isNetworkConnected = true;
        if (isInitialized) {
            handleInternetRestored();
        } else {
            // The views do not exist yet, so the state is kept in the arguments, and onCreateView
            // shows the list and starts the load.
            Bundle bundle = new Bundle();
            bundle.putBoolean(INTERNET, true);
            setArguments(bundle);
        }

        return false;
    }

    /**
     * Shows the list panel and reloads the collections with the loading indicator shown. The empty
     * placeholder stays hidden until updateCollections decides whether any rows exist.
     */
    private void handleInternetRestored() {
        main.setVisibility(View.VISIBLE);
        noConnection.setVisibility(View.GONE);
        empty.setVisibility(View.GONE);
        fetchMiniAppletsFromServer(true);
    }

    @Override
    public boolean isNetworkConnected() {
        return isNetworkConnected;
    }

    /**
     * Installs a listener that fades the more-arrow over 500 ms the first time the user starts a
     * touch scroll. At the end of the fade the arrow is set to GONE, because an AlphaAnimation
     * without fill-after would snap the arrow back to full opacity.
     */
    private void hideMoreArrowOnListScroll() {
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scState) {
                if (!isArrowFaded && SCROLL_STATE_TOUCH_SCROLL == scState) {
                    isArrowFaded = true;
                    Animation animation = new AlphaAnimation(1.0f, 0.0f);
                    animation.setInterpolator(new AccelerateInterpolator());
                    animation.setDuration(500);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            arrow.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });
                    arrow.startAnimation(animation);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * First step of opening a row. It turns on the working and loading state, which fetchEnum's
     * success path leaves on so it spans the records request as well. Only failure paths turn it
     * off here.
     */
    private void fetchEnum(final CollectionModel collectionModel) {
        context.setWorking(true);
        context.showLoading(true);
        ServerAsyncTask.execute(new CPAsyncTask(context, getString(R.string.failed_to_get_applet_title)) {

            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                ServerAPI serverAPI = new ServerAPI(ConsumerModelParser.getInstance());
                // Precondition: the collection has at least one attribute, and the first one is a
                // CollectionAttributeModel whose enum id is requested.
                BaseServerResponse serverResponse = serverAPI.getEnum(context, ((CollectionAttributeModel) collectionModel.getAttributes().get(0)).getEnumId());
                return serverResponse;
            }

            @Override
            protected void onSuccess(BaseServerResponse serverResponse) {
                // The response can arrive after the fragment is detached, when getActivity would
                // return null, so the result is dropped in that case.
                if (!isAdded()) {
                    return;
                }
                EnumModel enumModel = (EnumModel) serverResponse.getModel();
                
                workshopModel.setEnumModel(enumModel);
                workshopModel.save(getActivity());
                
                // The records request runs only after the enum has been saved into workshopModel.
                fetchRecords(collectionModel, enumModel);
            }

            @Override
            protected void onPostExecute() {
                if (!isAdded()) {
                    return;
                }
                // If the task produced a popup, any popup still showing is dismissed and the new
                // one becomes the tracked popup, so onPause can close it.
                MessagePopup popupWindow = getPopupWindow();
                if (popupWindow != null) {
                    if (popup != null && popup.isShowing()) {
                        popup.dismiss();
                    }

                    popup = popupWindow;
                }

            }

            @Override
            protected void onNotSuccess() {
                super.onNotSuccess();
                context.showLoading(false);
                context.setWorking(false);
            }

        });
    }

    /**
     * Second step of opening a row: loads the collection's records, stores them in workshopModel
     * during the background work when the response succeeds, then opens MiniAppletScanActivity.
     */
    private void fetchRecords(final CollectionModel collectionModel, final EnumModel enumModel) {
        if (!isAdded()) {
            return;
        }
        ServerAsyncTask.execute(new CPAsyncTask(context, getString(R.string.failed_to_get_applet_title)) {

            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                ServerAPI serverAPI = new ServerAPI(ConsumerModelParser.getInstance());
                BaseServerResponse serverResponse = serverAPI.getRecords(context, collectionModel.getId());

                if (serverResponse != null && serverResponse.isSuccess()) {
                    RecordsModel recordsModel = (RecordsModel) serverResponse.getModel();
                    workshopModel.setRecordsModel(recordsModel);
                    workshopModel.save(getActivity());
                }
                return serverResponse;
            }

            @Override
            protected void onSuccess(BaseServerResponse serverResponse) {
                if (!isAdded()) {
                    return;
                }
                Intent intent = new Intent(context, MiniAppletScanActivity.class);
                startActivityForResult(intent, 1);
            }

            @Override
            protected void onPostExecute() {
                MessagePopup popupWindow = getPopupWindow();
                if (popupWindow != null) {
                    if (popup != null && popup.isShowing()) {
                        popup.dismiss();
                    }

                    popup = popupWindow;
                }
            }

            @Override
            protected void onNotSuccess() {
                super.onNotSuccess();
                context.showLoading(false);
                context.setWorking(false);
            }

        });
    }

    /**
     * Deletes the row's collection on the server. On success it removes the collection from
     * workshopModel and the feed from the list, updates the empty placeholder, and recomputes the
     * more-arrow.
     */
    private void deleteCollection(final FeedModel feedModel) {
        context.setWorking(true);
        context.showLoading(true);        
        SimpleAsyncTask.execute(new CPAsyncTask(context, getString(R.string.failed_to_delete_applet_title)) {

            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                ServerAPI serverAPI = new ServerAPI(ConsumerModelParser.getInstance());
                BaseServerResponse serverResponse = serverAPI.deleteCollection(context, feedModel.getCollectionModel().getId());
                return serverResponse;
            }

            @Override
            protected void onSuccess(BaseServerResponse serverResponse) {
                // Reads the collection's counts before it is removed from the models.
                reportCollectionDeleted(feedModel.getCollectionModel());
                
                workshopModel.setCollectionModel(null);
                // Removal from the stored collections relies on CollectionModel equality, as the
                // lookup in the click handler does.
                workshopModel.getCollectionsModel().getCollections().remove(feedModel.getCollectionModel());
                workshopModel.save(getActivity());
                
                // Removes the same feed object that was taken from the list when the long press
                // happened.
                feedsModel.getFeeds().remove(feedModel);

                if (feedsModel.getFeeds().isEmpty()) {
                    empty.setVisibility(View.VISIBLE);
                } else {
                    empty.setVisibility(View.GONE);
                }

                adapter.notifyDataSetChanged();

                updateArrow();
                // Installs the fade-on-scroll listener again, since updateArrow may have made the
                // arrow visible.
                hideMoreArrowOnListScroll();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                // Runs whether or not the delete succeeded, so the loading indicator always ends.
                context.showLoading(false);
                context.setWorking(false);
            }
        });
    }
    
    private void updateArrow() {

        // Posted so the check runs after the list has laid out the changed data; measured before
        // layout, the visible positions would describe the old rows.
        list.post(new Runnable() {
            @Override
            public void run() {
                final int lastVisible = list.getLastVisiblePosition();
                // getChildAt takes an index among the list's current children, not an adapter
                // position, so the first visible position is subtracted from the last visible
                // position. When that index is past the child count, it returns null and the arrow
                // keeps its current state.
                final View lastView = list.getChildAt(lastVisible - list.getFirstVisiblePosition());
                
                if (lastView == null) {
                    return;
                }
                
                // The arrow is hidden only when the last item is visible and its bottom fits
                // inside the list. Example: with 5 items, lastVisible 4, child bottom 600 and list
                // height 640, the arrow is hidden. With lastVisible 3, it stays shown.
                if(lastVisible == list.getCount() - 1 && lastView.getBottom() <= list.getHeight()) {
                    arrow.setVisibility(View.GONE);
                    isArrowFaded = true;
                } else {
                    arrow.setVisibility(View.VISIBLE);
                    isArrowFaded = false;
                }
            }
        });
    }

    /**
     * Fills an analytics event from the deleted collection's counts. The average uses integer
     * division, so 7 records over 2 samples gives 3, and zero samples gives 0 rather than dividing
     * by zero. Three fields are always -1, and "applet_image" depends only on whether a photo URL
     * is empty.
     */
    private void reportCollectionDeleted(CollectionModel model) {
        BaseAnalyticsEvent event = new BaseAnalyticsEvent("delete applet event");
        event.setValue("num_of_items", model.getSampleCount());
        event.setValue("num_of_total_scans", model.getRecordCount());
        event.setValue("average_num_of_scans", model.getSampleCount() > 0 ? (model.getRecordCount() / model.getSampleCount()) : 0);
        event.setValue("max_num_of_scans", -1);
        event.setValue("min_num_of_scans", -1);
        event.setValue("num_of_images", -1);
        event.setValue("applet_image", StringUtils.isEmpty(model.getPhotoUrl()) ? "no_image" : "has_image");
        event.setValue("trigger", "gesture");
    }
    
    /**
     * Loads all collections from the server. The loading indicator is shown only when asked for,
     * and the retry in the error popup reuses the same choice.
     */
    private void fetchMiniAppletsFromServer(final boolean isShowLoading) {
        context.setWorking(true);
        if (isShowLoading) {
            context.showLoading(true);
        }
        SimpleAsyncTask.execute(new CPAsyncTask(context, getString(R.string.failed_to_get_applets_title)) {

            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                ServerAPI serverAPI = new ServerAPI(ConsumerModelParser.getInstance());
                BaseServerResponse serverResponse = serverAPI.getCollections(context);
                return serverResponse;
            }

            @Override
            protected void onSuccess(BaseServerResponse serverResponse) {
                CollectionsModel miniApplets = (CollectionsModel) serverResponse.getModel();
                
                // With no model in the response, an error popup with a retry button replaces the
                // tracked popup, and the current rows stay unchanged.
                if (miniApplets == null) {
                    popup = ErrorUtils.showGeneralError(context, getString(R.string.failed_to_get_applets_title), new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            fetchMiniAppletsFromServer(isShowLoading);
                        }
                    });
                    return;
                }
                
                updateCollections(getActivity());
                // Stores the new collections and rebuilds the rows from them; the Context call
                // after it rebuilds from the stored model again and updates the placeholder and
                // the list.
                updateCollections(miniApplets);
                updateCollections(context);
            }

            @Override
            protected void onPostExecute() {
                MessagePopup popupWindow = getPopupWindow();
                if (popupWindow != null) {
                    if (popup != null && popup.isShowing()) {
                        popup.dismiss();
                    }

                    popup = popupWindow;
                }
                
                // Runs after every outcome, so working and loading are always cleared when the
                // load ends.
                context.setWorking(false);
                context.showLoading(false);
            }

        });          
    }
    
    /**
     * Records analytics counts, stores the collections in workshopModel and rebuilds the rows, one
     * per collection, in server order. The draft and active counters are reset to 0 before
     * counting, so repeated calls do not add up. Example: collections with 0, 2 and 5 models give
     * total 3, drafts 1, active 2.
     */
    private void updateCollections(CollectionsModel collectionsModel) {
        analyticsPrefs.setLastSessionNumberOfMiniApplets(collectionsModel.getCollections().size());
        analyticsPrefs.setLastSessionNumberOfMiniAppletsDrafts(0);
        analyticsPrefs.setLastSessionNumberOfMiniAppletsActive(0);

        workshopModel.setCollectionsModel(collectionsModel);
        workshopModel.save(getActivity());

        for (CollectionModel c : collectionsModel.getCollections()) {
            if (c.getNumberOfModels() <= 0) {
                analyticsPrefs.setLastSessionNumberOfMiniAppletsDrafts(analyticsPrefs.getLastSessionNumberOfMiniAppletsDrafts() + 1);
            } else {
                analyticsPrefs.setLastSessionNumberOfMiniAppletsActive(analyticsPrefs.getLastSessionNumberOfMiniAppletsActive() + 1);
            }
        }

        feedsModel.getFeeds().clear();
        for (CollectionModel c : collectionsModel.getCollections()) {
            feedsModel.add(FeedModel.createMiniAppletFeed(c));
        }
    }   

    /**
     * Adapter over the fragment's feedsModel. setInternalData ignores its argument, and getData,
     * getCount and getItem all read the outer list, so the fragment changes rows by editing
     * feedsModel and notifying.
     */
    public class WorkshopListAdapter extends BaseAdapter<FeedsModel> {

        private class ViewHolder {
            ImageView image;
            TextView name;
            TextView additionalText;
            ImageView info;
        }

        private LayoutInflater inflater;

        public WorkshopListAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        protected void setInternalData(FeedsModel data) {

        }

        @Override
        public FeedsModel getData() {
            return feedsModel;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            // Views are reused: a new row is inflated with its child views cached in a ViewHolder
            // tag, and a recycled row gets its holder back from the tag.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_workshop_feed, parent, false);

                holder = new ViewHolder();
                holder.info = ViewUtils.viewById(convertView, R.id.info);
                holder.image = ViewUtils.viewById(convertView, R.id.appletImage);
                holder.name = ViewUtils.viewById(convertView, R.id.appletName);
                holder.additionalText = ViewUtils.viewById(convertView, R.id.additional);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final FeedModel feedModel = feedsModel.getFeeds().get(position);
            final ImageView image = holder.image;

            // Each branch sets visibility, text, color and typeface, because a recycled row may
            // still carry the other state. A collection with no models shows the draft label in
            // gray italic and hides the info icon.
            if (feedModel.getCollectionModel().getNumberOfModels() == 0) {//empty
                holder.info.setVisibility(View.GONE);
                holder.additionalText.setVisibility(View.VISIBLE);
                holder.additionalText.setText(getString(R.string.workshop_draft));
                holder.additionalText.setTextColor(0xFF919699);
                holder.name.setTextColor(0xFF919699);
                holder.name.setTypeface(font,Typeface.ITALIC);
            } else {
                holder.info.setVisibility(View.VISIBLE);
                holder.additionalText.setVisibility(View.GONE);
                holder.additionalText.setText(null);
                holder.name.setTextColor(getResources().getColor(R.color.black));
                holder.name.setTypeface(font,Typeface.NORMAL);
            }

            // The listener is set again on each bind so it captures this row's feed and not the
            // one the recycled view showed before.
            holder.info.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(context, ItemsEditorActivity.class);
                    workshopModel.setCollectionModel(feedModel.getCollectionModel());
                    workshopModel.save(getActivity());
                    intent.putExtra("edit.collection", true);
                    startActivityForResult(intent, 1);
                }
            });

            // A no-break space is appended after the collection name.
            holder.name.setText(feedModel.getCollectionModel().getName() + "\u00A0");

            // The image is reset to the default icon before the fetch starts, so a recycled row
            // does not show the previous row's photo while the new one loads.
            image.clearColorFilter();
            image.setImageResource(R.drawable.home_default_icon);

            // The default icon serves as both the placeholder and the error image for the
            // collection's photo.
            ImageFetcher.fetch(context, feedModel.getCollectionModel().getPhotoUrl(), image, R.drawable.home_default_icon, R.drawable.home_default_icon);
            return convertView;
        }

        @Override
        public int getCount() {
            return feedsModel.getFeeds().size();
        }

        @Override
        public Object getItem(int position) {
            return feedsModel.getFeeds().get(position);
        }

    }
}
