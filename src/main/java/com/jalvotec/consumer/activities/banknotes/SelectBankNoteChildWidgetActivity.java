/*
 * Lists the child feeds of a selected feed as banknotes the user can pick. onCreate takes the
 * parent feed from the "feed.model" extra and resolves each of its child widget ids against the
 * full feed list. That list comes from the Repository under "feeds", or from active feeds in
 * storage when the Repository has none, and the matches go to the inner adapter in child-id order.
 * Tapping an available note stores it in the Repository as "feed" and starts the initial scan
 * activity for it, while coming-soon notes only show a toast. Title bar, navigation items and
 * contextual settings are governed by AppletConfigurations.
 */
package com.jalvotec.consumer.activities.banknotes;

import android.content.Context;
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

public class SelectBankNoteChildWidgetActivity extends BaseScioAwareActivity {

    private ListView grid;
    private MyAdapter adapter;
    private AnalyticsPrefs analyticsPrefs;


    @Override
    public void setupContextualSettings() {
        // The base contextual settings are set up only when the applet configuration reports them
        // as not set up.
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

        getTitleBarView().hideBottomSeparator();
        getTitleBarView().setBackgroundColor(Color.WHITE);



        analyticsPrefs = new AnalyticsPrefs(this);

        setContentView(R.layout.activity_select_banknote_child_widget);
        grid = viewById(R.id.grid);


        FeedModel feedModel = (FeedModel) getIntent().getSerializableExtra("feed.model");

        FeedsModel feedsModel = new FeedsModel();

        FeedsModel feedModels = (FeedsModel) Repository.getInstance().get(this, "feeds");

        // When the Repository holds no feeds, the event is logged and the active feeds are loaded
        // from FeedStorage instead.
        if (feedModels == null) {
            LogglyProvider.e("Feeds are null! how? why?");
            feedModels = StorageManager.getStorage(this, FeedStorage.class).getFeeds(this, FeedStorage.Type.ACTIVE);
        }

        // keep only the feeds listed as child widgets of the selected feed
        for (String id : feedModel.getChildWidgets()) {
            // The first feed whose id matches is added and the search stops. Unmatched ids are
            // dropped silently, and an id listed twice adds the same feed twice. With 3 child ids
            // and 40 feeds, at most 120 comparisons run.
            for (FeedModel model : feedModels.getFeeds()) {
                if (model.getId().equals(id)) {
                    feedsModel.add(model);
                    break;
                }
            }
        }


        adapter = new MyAdapter(this, feedsModel);
        grid.setAdapter(adapter);


        // The title bar is configured after the content view and adapter are in place.
        AppletConfigurations.configureTitleBar(this, getTitleBarView());
    }


    @Override
    public void clickHandler(View v) {
        switch (v.getId()) {

            case R.id.back_verification:
                onBackPressed();
                break;

            default:
                super.clickHandler(v);
        }
    }


    /**
     * Adapter over the filtered child feeds; each row's id is simply its position in that list.
     */
    public class MyAdapter extends BaseAdapter {
        private FeedsModel feedsModel;
        private Context mContext;


        public MyAdapter(Context context, FeedsModel feedsModel) {
            this.mContext = context;
            this.feedsModel = feedsModel;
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
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are recycled, so a reused view keeps its previous image, badge and listener
                // until each is set again below.
                convertView = getLayoutInflater().inflate(R.layout.item_banknote_child_widget, null);
            }
            // Declared final so the click listener can capture the feed of this row.
            final FeedModel feedModel = feedsModel.getFeeds().get(position);

            ((TextView) convertView.findViewById(R.id.noteText)).setText(feedModel.getTitle(getApplicationContext()));
            ImageView imageView = (ImageView) convertView.findViewById(R.id.note);
            switch (feedModel.getInternalName()) {
                case "50_euro_kba_handheld":
                    imageView.setImageResource(R.drawable.menu_50eur);
                    break;
                case "100_yuan_kba_handheld":
                    imageView.setImageResource(R.drawable.menu_100cny);
                    break;
                case "20_gbp_kba_handheld":
                    imageView.setImageResource(R.drawable.menu_20gbp);
                    break;
                case "20_usd_kba_handheld":
                    imageView.setImageResource(R.drawable.menu_20_usd);
                    break;

                // The phone variants use their own note drawables, except "100_yuan_phone", which
                // shares the handheld 100 yuan menu image.
                case "10_yuan_phone":
                    imageView.setImageResource(R.drawable.cny10_note);
                    break;
                case "20_yuan_phone":
                    imageView.setImageResource(R.drawable.cny20_note);
                    break;
                case "50_yuan_phone":
                    imageView.setImageResource(R.drawable.cny50_note);
                    break;
                case "100_yuan_phone":
                    imageView.setImageResource(R.drawable.menu_100cny);
                    break;
                default:
                    ImageFetcher.fetch(mContext, feedModel.getImage(), imageView);
                    break;
            }




            convertView.setOnClickListener(null);
            // Coming-soon feeds get the "soon" badge and a demo toast instead of opening a scan.
            if (FeedModel.Status.COMING_SOON == feedModel.getStatus()) {
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(getActivity(), R.string.not_active_for_demo, Toast.LENGTH_SHORT).show();
                    }
                });
                convertView.findViewById(R.id.soon).setVisibility(View.VISIBLE);
            } else {
                // The badge is hidden explicitly because a recycled row from a coming-soon feed
                // would still show it.
                convertView.findViewById(R.id.soon).setVisibility(View.GONE);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // "feed" is stored before the scan activity starts, because
                        // BankNoteScanActivity reads it from the Repository in onCreate and in
                        // getScanTitle.
                        Repository.getInstance().set(SelectBankNoteChildWidgetActivity.this, "feed", feedModel);
                        startActivity(AppletsConstants.getInitialScanActivity(SelectBankNoteChildWidgetActivity.this, feedModel));
                    }
                });
            }
            return convertView;
        }
    }
}
