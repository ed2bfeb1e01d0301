/*
 * Displays an estimated resting metabolic rate from a body-fat model, together with an info
 * button. setData converts the weight to kilograms, derives lean tissue from the fat percentage
 * and computes 500 + 22 × lean kg. It then wires the info icon to open BodyFatRMRInfoPopup and to
 * count the tap under a guest or signed-in analytics key.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.model.BodyFatRMRFacetModel;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.popups.BodyFatRMRInfoPopup;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.utils.MathUtils;
import com.jalvotec.consumer.utils.Prefs;

public class BodyFatRMRFacetView extends BaseFacetView{

    private ImageView info;
    private TextView rmrTV;

    public BodyFatRMRFacetView(BaseActivity context) {
        super(context);
    }

    @Override
    public void initFacet(Context context)
    {
        inflate(getContext(), R.layout.view_body_fat_rmr_facet, this);
        info = ViewUtils.viewById(this, R.id.info);
        rmrTV = ViewUtils.viewById(this, R.id.rmr);
    }

    @Override
    public boolean isMainFacet()
    {
        return true;
    }

    @Override
    public void setData(final FacetModel data)
    {
       final BodyFatRMRFacetModel model = (BodyFatRMRFacetModel)data;

        // weight is always converted to kg
        float weight = 0;
        if(model.isKg()) {
            weight = model.getWeight();
        } else {
            // Pounds are converted at 0.454 kg per lb. Example: 150 lb at 20% fat gives 68.1 kg,
            // of which 13.62 kg is fat and 54.48 kg is lean, so RMR is 500 + 54.48 × 22 = 1698.56
            // before rounding to a whole number.
            weight = model.getWeight() * .454f;
        }
        float fatWeight = (weight * model.getFat() / 100);
        float leanTissue = weight - fatWeight;

        float rmr = 500 + (leanTissue * 22);

        rmrTV.setText("" + (int)MathUtils.round(rmr,0));

        info.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The popup opens once ScaleFacetView reports its animation is finished. Before
                // that, it opens only for a signed-in user whose "body.fat.info.dont.show"
                // preference is set; otherwise the tap does nothing.
                if(ScaleFacetView.isAnimationDone || !isShowFirstTimePopup(model)) {
                    BodyFatRMRInfoPopup bodyFatComposition = new BodyFatRMRInfoPopup(getActivity(), getRootView());
                    bodyFatComposition.show();

                    AnalyticsPrefs analyticsPrefs = new AnalyticsPrefs(getContext());
                    if(model.isGuest()) {
                        // Guest and signed-in taps are counted under separate keys, each starting
                        // from 0.
                        int clicked = analyticsPrefs.get("body.fat.guest.rmr.i.clicked", 0);
                        clicked++;
                        analyticsPrefs.set("body.fat.guest.rmr.i.clicked", clicked);
                    } else {
                        int clicked = analyticsPrefs.get("body.fat.rmr.i.clicked", 0);
                        clicked++;
                        analyticsPrefs.set("body.fat.rmr.i.clicked", clicked);
                    }
                }
            }
        });
    }

    /**
     * True for guests, and for users who have not set the don't-show preference, which defaults to
     * false.
     */
    private boolean isShowFirstTimePopup(BodyFatRMRFacetModel model){
        return model.isGuest() || !new Prefs(getContext()).get("body.fat.info.dont.show", false);
    }
}
