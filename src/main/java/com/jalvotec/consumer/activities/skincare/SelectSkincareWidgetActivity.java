/*
 * Shows a list of skincare feeds the user can pick from. The feeds come from the shared Repository
 * entry "feeds" or, when that is missing or empty, from the active feeds in FeedStorage. The inner
 * adapter renders each feed as a row with title, subtitle and image. Tapping an active feed stores
 * it in the Repository under "feed" and starts the initial scan activity for it;
 * SkinCareScanActivity and SkinCareResultActivity later read that entry back. A coming-soon feed
 * only shows a toast.
 */
package com.jalvotec.consumer.activities.skincare;

import android.content.Context;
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
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseScioAwareActivity;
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

public class SelectSkincareWidgetActivity extends BaseScioAwareActivity {
    private ListView grid;
    private MyAdapter adapter;
    private AnalyticsPrefs analyticsPrefs;

    /**
     * Base contextual settings are set up only when AppletConfigurations reports false; otherwise
     * nothing is set up here.
     */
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
        analyticsPrefs= new AnalyticsPrefs(this);
        setContentView(R.layout.activity_select_skincare_widget);

        this.grid = (ListView) viewById(R.id.grid);
        // Feeds cached in the Repository are preferred over reading storage.
        FeedsModel feedsModel = (FeedsModel) Repository.getInstance().get(this, "feeds");

        // An empty cached list counts as missing too, so a cached model with zero feeds still
        // falls back to the active feeds in storage.
        if (feedsModel == null || feedsModel.getFeeds().isEmpty()) {
            LogglyProvider.e("Feeds are null! how? why?");
            FeedStorage storage = StorageManager.getStorage(this, FeedStorage.class);
            feedsModel = storage.getFeeds(this, FeedStorage.Type.ACTIVE);
        }

        adapter = new MyAdapter(this, feedsModel);

        this.grid.setAdapter(adapter);
        AppletConfigurations.configureTitleBar(this, getTitleBarView());
    }

    @Override
    public void clickHandler(View view) {
        // Only the back button is handled here; every other id goes to the base handler.
        switch (view.getId()) {
            case R.id.back_verification:
                onBackPressed();
                break;
            default:
                super.clickHandler(view);
        }
    }

    /**
     * Adapter over the feed list, which it holds by reference. Item ids are simply positions, so
     * they change if the list is reordered.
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
            // Recycled rows are reused as they are, so every view state set below has to be set in
            // both branches of each choice.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_skincare_widget, null);
            }

            final FeedModel feedModel = feedsModel.getFeeds().get(position);

            final TextView title = (TextView) convertView.findViewById(R.id.title);
            title.setText(feedModel.getTitle(getApplicationContext()));

            final TextView subtitle = (TextView) convertView.findViewById(R.id.subtitle);
            subtitle.setText(feedModel.getSubtitle(getApplicationContext()));

            final ImageView imageView = (ImageView) convertView.findViewById(R.id.appletImage);
            // A fetch starts only when the feed has an image; otherwise the image view shows the
            // default icon.
            if (!StringUtils.isEmpty(feedModel.getImage())) {
                ImageFetcher.fetch(mContext, feedModel.getImage(), imageView, R.drawable.home_default_icon, R.drawable.home_default_icon);
            } else {
                imageView.setImageResource(R.drawable.home_default_icon);
            }

            // A recycled row still carries the listener of the feed it showed before. That
            // listener is dropped here, and each branch below attaches one for this feed.
            convertView.setOnClickListener(null);

            // Coming-soon feeds show the "soon" label and a toast on tap. Other feeds hide the
            // label, which a recycled row may still show, and open the scan.
            if (FeedModel.Status.COMING_SOON.equals(feedModel.getStatus())) {
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Toast.makeText(getActivity(), R.string.not_active_for_demo, Toast.LENGTH_SHORT).show();
                    }
                });
                convertView.findViewById(R.id.soon).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.soon).setVisibility(View.GONE);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The feed must be stored before the scan starts, since the scan screen
                        // reads "feed" from the Repository in its onCreate.
                        Repository.getInstance().set(SelectSkincareWidgetActivity.this, "feed", feedModel);
                        startActivity(AppletsConstants.getInitialScanActivity(SelectSkincareWidgetActivity.this, feedModel));
                    }
                });
            }

            return convertView;
        }
    }
}
