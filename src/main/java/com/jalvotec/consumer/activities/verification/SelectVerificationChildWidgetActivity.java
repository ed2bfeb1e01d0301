/*
 * Lists the child widgets of a parent feed passed as the "feed.model" intent extra. Each child id
 * is resolved against the feeds cached in the Repository or, when that entry is missing, the
 * active feeds in storage. Tapping an active child stores it under "feed" and either opens its
 * info screen first or starts its initial scan directly. When the info screen returns OK under
 * request code 1013, the scan starts from that stored feed. Each resume also handles a pending
 * Produce Selector Series analytics flag.
 */
package com.jalvotec.consumer.activities.verification;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotec.common.settings.NavigationDrawerItem;
import com.jalvotec.common.ui.ImageFetcher;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseScioAwareActivity;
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

import java.util.List;

public class SelectVerificationChildWidgetActivity extends BaseScioAwareActivity {
    private ListView grid;
    private MyAdapter adapter;
    private AnalyticsPrefs analyticsPrefs;

    @Override
    public void setupContextualSettings() {
        if(!AppletConfigurations.isSetupContextualSettings()) {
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
        // The title bar is styled dark and without its bottom separator before the content view is
        // set.
        getTitleBarView().hideBottomSeparator();
        getTitleBarView().setBackgroundColor(Color.parseColor("#282828"));
        analyticsPrefs = new AnalyticsPrefs(this);
        setContentView(R.layout.activity_select_verification_child_widget);

        grid = (ListView) viewById(R.id.grid);

        // The parent feed must come with the intent; its child widget ids decide which feeds are
        // listed.
        FeedModel parent = (FeedModel) getIntent().getSerializableExtra("feed.model");
        FeedsModel feedsModel = new FeedsModel();
        FeedsModel savedFeedsModel = (FeedsModel) Repository.getInstance().get(this, "feeds");

        // Only a missing cache triggers the storage fallback; a cached model with an empty list
        // yields an empty screen.
        if (savedFeedsModel == null) {
            LogglyProvider.e("Feeds are null! how? why?");
            FeedStorage storage = StorageManager.getStorage(this, FeedStorage.class);
            savedFeedsModel = storage.getFeeds(this, FeedStorage.Type.ACTIVE);
        }

        // The list follows the parent's child order, uses the first feed with a matching id and
        // skips ids with no match. For children ["b", "a"] and saved feeds a, b, c, the rows are b
        // then a.
        for (String childWidgetId : parent.getChildWidgets()) {
            for (FeedModel feedModel : savedFeedsModel.getFeeds()) {
                if (feedModel.getId().equals(childWidgetId)) {
                    feedsModel.add(feedModel);
                    break;
                }
            }
        }

        adapter = new MyAdapter(this, feedsModel);

        grid.setAdapter(adapter);
        AppletConfigurations.configureTitleBar(this, getTitleBarView());

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, not only on first creation.
        handleProduceSelectorAnalytics();
    }

    /**
     * Returns true only when it launched the info screen, which requires the per-feed preference
     * to allow it and the feed to have info. The preference is then cleared, so each feed's info
     * appears this way once. A false result tells the caller to start the scan itself.
     */
    private boolean showAppletInfo(FeedModel feed) {
        if (!getPrefs().isShowAppletInfo(feed) || !feed.hasInfo()) {
            return false;
        }

        Intent intent = new Intent(this, VerificationAppletInfoActivity.class);
        intent.putExtra("show_settings", false);
        intent.putExtra("theme", feed.getTheme());
        intent.putExtra("show_got_it", false);
        intent.putExtra("info_text", feed.getInfo(this));
        intent.putExtra("title_text", feed.getTitle(this));
        startActivityForResult(intent, 1013);
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
        getPrefs().setShowAppletInfo(feed, false);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 1013 is handled here. RESULT_OK starts the scan for the feed stored before
        // the info screen opened, any other result does nothing, and other requests go to the base
        // class.
        if (requestCode == 1013) {
            if (resultCode == RESULT_OK) {
                FeedModel feed = (FeedModel) Repository.getInstance().get(this, "feed");
                startActivity(AppletsConstants.getInitialScanActivity(this, feed));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Handle Produce Selector Analytics
     */
    private void handleProduceSelectorAnalytics() {
        // The flag is cleared before the event is built and the scan counter is reset to 0 after,
        // so the count is read before it is reset.
        if (analyticsPrefs.isProduceSelectorSeriesSendEvent()) {
            analyticsPrefs.setProduceSelectorSeriesSendEvent(false);
            sendProduceSelectorSeriesEvent();
            analyticsPrefs.setProduceSelectorSeriesScans(0);
        }
    }

    /**
     * Build the Produce Selector Series event
     */
    private void sendProduceSelectorSeriesEvent() {
        BaseAnalyticsEvent event = new BaseAnalyticsEvent("Produce Selector Series");
        // Reads the feed last stored under "feed"; its title is taken with a null context.
        FeedModel feedModel = (FeedModel) Repository.getInstance().get(this, "feed");

        event.setValue("produce_name", feedModel.getTitle(null));
        event.setValue("number_of_scans", analyticsPrefs.getProduceSelectorSeriesScans());
    }

    @Override
    public void clickHandler(View view) {
        switch (view.getId()) {
            case R.id.back_verification:
                onBackPressed();
                break;
            default:
                super.clickHandler(view);
        }
    }

    /**
     * Adapter over the resolved child feeds; item ids are positions.
     */
    public class MyAdapter extends BaseAdapter {

        private Context mContext;

        private FeedsModel feedsModel;

        public MyAdapter(Context c, FeedsModel feedsModel) {
            mContext = c;
            this.feedsModel = feedsModel;
        }

        public int getCount() {
            return feedsModel.getFeeds().size();
        }

        public Object getItem(int position) {
            return feedsModel.getFeeds().get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_verification_child_widget, null);
            }

            final FeedModel feedModel = feedsModel.getFeeds().get(position);

            // The row background is the feed's theme parsed with Color.parseColor, so the theme
            // must be a color string such as "#282828" or the call throws
            // IllegalArgumentException.
            convertView.findViewById(R.id.root).setBackgroundColor(Color.parseColor(feedModel.getTheme()));

            ImageView info = (ImageView) convertView.findViewById(R.id.info);
            // The info icon opens the info screen with startActivity rather than for a result, so
            // closing it does not start a scan. It also clears the show preference, so a later tap
            // on the row goes straight to the scan.
            if (feedModel.hasInfo()) {
                info.setVisibility(View.VISIBLE);
                info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SelectVerificationChildWidgetActivity.this, VerificationAppletInfoActivity.class);
                        intent.putExtra("show_settings", false);
                        intent.putExtra("theme", feedModel.getTheme());
                        intent.putExtra("show_got_it", false);
                        intent.putExtra("info_text", feedModel.getInfo(SelectVerificationChildWidgetActivity.this));
                        intent.putExtra("title_text", feedModel.getTitle(SelectVerificationChildWidgetActivity.this));
                        getPrefs().setShowAppletInfo(feedModel, false);
                        startActivity(intent);
                        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                    }
                });
            } else {
                info.setVisibility(View.GONE);
            }

            final TextView title = (TextView) convertView.findViewById(R.id.title);
            title.setText(feedModel.getTitle(SelectVerificationChildWidgetActivity.this));

            final TextView subtitle = (TextView) convertView.findViewById(R.id.subtitle);
            subtitle.setText(feedModel.getSubtitle(SelectVerificationChildWidgetActivity.this));

            final ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
            // The image is fetched whether or not the feed has one, with the default icon passed
            // for both fallback arguments.
            ImageFetcher.fetch(mContext, feedModel.getImage(), imageView, R.drawable.home_default_icon, R.drawable.home_default_icon);

            // A recycled row's old listener is dropped before one for this feed is attached below.
            convertView.setOnClickListener(null);

            // Coming-soon children only show a toast; no label is toggled here.
            if (FeedModel.Status.COMING_SOON.equals(feedModel.getStatus())) {
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Toast.makeText(getActivity(), R.string.not_active_for_demo, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The feed is stored before showAppletInfo runs because onActivityResult
                        // reads it back under "feed" to start the scan after the info screen.
                        Repository.getInstance().set(SelectVerificationChildWidgetActivity.this, "feed", feedModel);
                        if (!showAppletInfo(feedModel)) {
                            startActivity(AppletsConstants.getInitialScanActivity(SelectVerificationChildWidgetActivity.this, feedModel));
                        }
                    }
                });
            }

            return convertView;
        }
    }
}
