/*
 * Lists the child widgets of one feed in a grid and opens the first scan screen of the one the
 * user picks, showing its info screen first if that info has not been seen yet. The parent feed
 * comes from the "feed.model" extra, and its child ids are resolved against all feeds from the
 * Repository, falling back to active feeds in storage. The chosen feed is stored under "feed" in
 * the Repository, so the info screen's result handler and the resume-time analytics can read it
 * back. Unless the parent is the produce selector, its theme colour paints the background and the
 * tiles switch to a white style.
 */
package com.jalvotec.consumer.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.common.settings.NavigationDrawerItem;
import com.jalvotec.common.ui.ImageFetcher;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;
import com.jalvotec.consumer.applets.AppletsConstants;
import com.jalvotec.consumer.config.AppletConfigurations;
import com.jalvotec.consumer.db.FeedStorage;
import com.jalvotec.consumer.db.StorageManager;
import com.jalvotec.consumer.logging.LogglyProvider;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.FeedsModel;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.widgets.ViewUtils;

import java.util.List;

public class SelectChildWidgetActivity extends BaseScioAwareActivity {

    private static final Logger log = Logger.getLogger(SelectChildWidgetActivity.class).setLogLevel(1);

    private GridView grid;
    private MyAdapter adapter;

    /**
     * Non-null only once the parent's theme colour has parsed; getView then restyles every tile
     * for that background.
     */
    private Integer widgetThemeColor = null;

    private AnalyticsPrefs analyticsPrefs;

    @Override
    public void setupContextualSettings() {
        if (!AppletConfigurations.isSetupContextualSettings()) {
            super.setupContextualSettings();
        }
    }

    @Override
    public List<NavigationDrawerItem> getNavigationItems() {
        return AppletConfigurations.getNavigationItems(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        analyticsPrefs = new AnalyticsPrefs(this);

        setContentView(R.layout.activity_select_child_widget);
        grid = (GridView) viewById(R.id.grid);
        FeedModel currentFeed = (FeedModel) getIntent().getSerializableExtra("feed.model");

        // get the feeds
        FeedsModel feedsModel = new FeedsModel();
        // The Repository cache is tried first. If it holds nothing under "feeds", active feeds are
        // loaded from storage.
        FeedsModel allFeeds = (FeedsModel) Repository.getInstance().get(this, "feeds");
        if (allFeeds == null) {
            LogglyProvider.e("Feeds are null! how? why?");
            FeedStorage storage = StorageManager.getStorage(this, FeedStorage.class);
            allFeeds = storage.getFeeds(this, FeedStorage.Type.ACTIVE);
        }
        // Children keep the order of the parent's id list. An id with no matching feed is skipped,
        // and an id listed twice appears twice. Each id scans the whole feed list.
        List<String> childWidgetsIds = currentFeed.getChildWidgets();
        for (String id : childWidgetsIds) {
            for (FeedModel f : allFeeds.getFeeds()) {
                if (f.getId().equals(id)) {
                    feedsModel.add(f);
                    break;
                }
            }
        }

        try {
            // The produce selector keeps the layout's own colours. An unparsable theme throws in
            // parseColor, which is caught below and leaves widgetThemeColor null, so the tiles
            // keep their default style.
            if(!currentFeed.getInternalName().equals("produce-selector")){
                widgetThemeColor = Color.parseColor(currentFeed.getTheme());
                ((ViewGroup) viewById(R.id.select_child_widget)).setBackgroundColor(widgetThemeColor);

                TextView txtMessage = (TextView)viewById(R.id.select_child_widget_message);
                // Message text is white on dark themes and dark grey on light ones.
                if (ViewUtils.isColorDark(widgetThemeColor)) {
                    txtMessage.setTextColor(colorById(R.color.white));
                } else {
                    txtMessage.setTextColor(colorById(R.color.grey_dark));
                }
            }

        } catch (Exception e) {
            log.w("Can't parse color " + currentFeed.getTheme());
        }
        adapter = new MyAdapter(this, feedsModel);
        grid.setAdapter(adapter);


        AppletConfigurations.configureTitleBar(this, getTitleBarView());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so a series flagged while another screen was in front is
        // handled when the user returns here.
        handleProduceSelectorAnalytics();
    }

    /**
     * Grid adapter over the resolved child feeds. Item ids are plain positions.
     */
    public class MyAdapter extends BaseAdapter {

        private Context mContext;

        private FeedsModel feedsModel;

        public MyAdapter(Context c, FeedsModel feedsModel) {
            mContext = c;
            this.feedsModel = feedsModel;
        }

        @Override
        public int getCount() {
            return feedsModel.getFeeds().size();
        }

        @Override
        public Object getItem(int i) {
            return feedsModel.getFeeds().get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // New tiles get square layout params, with 140 passed through ViewUtils.toDp for both
            // sides. Recycled views keep the params they already have.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_child_widget, null);
                int heightDp = 140;
                final int height = (int) ViewUtils.toDp(SelectChildWidgetActivity.this, heightDp);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(height, height);
                convertView.setLayoutParams(params);
            }

            final FeedModel feedModel = (FeedModel) feedsModel.getFeeds().get(position);

            final ImageView info = (ImageView) convertView.findViewById(R.id.info);
            // Tapping the info icon shows the info screen without the got-it button and marks the
            // info as seen. After that, tapping the tile goes straight to the scan.
            if (feedModel.hasInfo()) {
                info.setVisibility(View.VISIBLE);
                info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SelectChildWidgetActivity.this, AppletInfoActivity.class);
                        intent.putExtra("show_settings", false);
                        intent.putExtra("show_got_it", false);
                        intent.putExtra("info_text", feedModel.getInfo(SelectChildWidgetActivity.this));
                        intent.putExtra("title_text", feedModel.getTitle(getApplicationContext()) + " " + getString(R.string.info_text));

                        // set the feed shown
                        getPrefs().setShowAppletInfo(feedModel, false);

                        startActivity(intent);
                        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                    }
                });
            } else {
                info.setVisibility(View.GONE);
            }

            TextView title = (TextView) convertView.findViewById(R.id.title);
            title.setText(feedModel.getTitle(getApplicationContext()));

            ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
            ImageFetcher.fetch(
                    mContext,
                    feedModel.getImage(),
                    imageView,
                    R.drawable.home_default_icon, R.drawable.home_default_icon
            );

            // Coming-soon feeds only show a toast. Every other feed is stored as the current
            // "feed" and then opens either the info screen or the scan directly.
            if(FeedModel.Status.COMING_SOON == feedModel.getStatus()){
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(getActivity(), R.string.not_active_for_demo, Toast.LENGTH_SHORT).show();
                    }
                });
            }else{

                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Repository.getInstance().set(SelectChildWidgetActivity.this, "feed", feedModel);
                        if(!showAppletInfo(feedModel)) {
                            startActivity(AppletsConstants.getInitialScanActivity(SelectChildWidgetActivity.this, feedModel));
                        }
                    }
                });
            }

            // widgetThemeColor is fixed for the life of the activity, so every tile, recycled or
            // new, gets the same restyling.
            if(widgetThemeColor != null){
                convertView.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                title.setTextColor(getResources().getColor(R.color.grey_dark));

                ImageView infoIcon = (ImageView) convertView.findViewById(R.id.info);
                infoIcon.setImageAlpha(255);
                infoIcon.setColorFilter(getResources().getColor(R.color.grey_scale));
            }



            return convertView;
        }
    }


    /**
     * Shows the info screen with a got-it button only when the prefs still flag this feed and it
     * has info, then clears the flag so the screen appears once. Returning true makes the caller
     * skip starting the scan; onActivityResult starts it instead on RESULT_OK.
     */
    private boolean showAppletInfo(FeedModel feedModel) {

        if(getPrefs().isShowAppletInfo(feedModel) && feedModel.hasInfo()) {
            Intent intent = new Intent(this, AppletInfoActivity.class);
            intent.putExtra("show_settings", false);
            intent.putExtra("show_got_it", true);
            intent.putExtra("info_text", feedModel.getInfo(this));
            intent.putExtra("title_text", feedModel.getTitle(getApplicationContext()) + " " + getString(R.string.info_text));

            startActivityForResult(intent, 1013);
            overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);

            // set the feed shown
            getPrefs().setShowAppletInfo(feedModel, false);
            return true;
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 1013 is the info screen. The feed is read back from the Repository because the
        // result carries none. Any result code other than RESULT_OK leaves the user on the grid.
        if(requestCode == 1013) {
            if (resultCode == RESULT_OK) {
                // need to start the scan activity!!!
                Repository repository = Repository.getInstance();
                FeedModel feedModel = (FeedModel) repository.get(this, "feed");
                Intent intent = AppletsConstants.getInitialScanActivity(this, feedModel);
                startActivity(intent);
            }
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    private void handleProduceSelectorAnalytics() {
        // The flag is cleared before the event is built and the scan count is reset afterwards, so
        // each flagged series is handled once.
        if (analyticsPrefs.isProduceSelectorSeriesSendEvent()) {
            // send the event to analytics
            analyticsPrefs.setProduceSelectorSeriesSendEvent(false);
            sendProduceSelectorSeriesEvent();
            analyticsPrefs.setProduceSelectorSeriesScans(0);
        }
    }

    /**
     * The event takes the current feed's title, with a null context passed to getTitle, and the
     * scan count from before the caller resets it.
     */
    private void sendProduceSelectorSeriesEvent() {
        BaseAnalyticsEvent event = new BaseAnalyticsEvent("Produce Selector Series");
        FeedModel forceFeed = (FeedModel) Repository.getInstance().get(this, "feed");
        event.setValue("produce_name", forceFeed.getTitle(null));
        event.setValue("number_of_scans", analyticsPrefs.getProduceSelectorSeriesScans());
    }

}
