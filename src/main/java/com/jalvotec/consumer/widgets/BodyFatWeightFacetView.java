/*
 * Shows body weight split into fat mass and lean mass, with a ring whose two arcs show the fat
 * percentage. setData computes both masses in the model's unit and converts everything to
 * kilograms in a Chinese locale. It then writes the three rounded values with a unit label and
 * passes the fat percentage to CircularCompletionView. The info icon uses the same popup gate and
 * analytics counting as the RMR facet, with its own keys.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.model.BodyFatWeightFacetModel;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.popups.BodyFatWeightInfoPopup;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.utils.LocaleUtils;
import com.jalvotec.consumer.utils.MathUtils;
import com.jalvotec.consumer.utils.Prefs;

public class BodyFatWeightFacetView extends BaseFacetView {

    private CircularCompletionView weightCircle;
    private TextView fatValue, lbmValue, weightValue;
    private ImageView info;

    public BodyFatWeightFacetView(BaseActivity context) {
        super(context);
    }

    @Override
    public void initFacet(Context context)
    {
        inflate(getContext(), R.layout.view_body_fat_weight_facet, this);
        weightCircle = ViewUtils.viewById(this, R.id.weightCircle);
        info = ViewUtils.viewById(this, R.id.info);
        fatValue = ViewUtils.viewById(this, R.id.fatValue);
        lbmValue = ViewUtils.viewById(this, R.id.lbmValue);
        weightValue = ViewUtils.viewById(this, R.id.weightValue);

    }

    @Override
    public boolean isMainFacet()
    {
        return true;
    }

    @Override
    public void setData(FacetModel data)
    {
        final BodyFatWeightFacetModel model = (BodyFatWeightFacetModel)data;

        info.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The popup opens once ScaleFacetView's animation is finished, or earlier for a
                // signed-in user with the don't-show flag set.
                if(ScaleFacetView.isAnimationDone || !isShowFirstTimePopup(model)) {
                    BodyFatWeightInfoPopup bodyFatWeightInfoPopup = new BodyFatWeightInfoPopup(getActivity(), getRootView());
                    bodyFatWeightInfoPopup.show();

                    AnalyticsPrefs analyticsPrefs = new AnalyticsPrefs(getContext());
                    if (model.isGuest()) {
                        // Guest and signed-in taps are counted under separate keys, each starting
                        // from 0.
                        int clicked = analyticsPrefs.get("body.fat.guest.composition.i.clicked", 0);
                        clicked++;
                        analyticsPrefs.set("body.fat.guest.composition.i.clicked", clicked);
                    } else {
                        int clicked = analyticsPrefs.get("body.fat.composition.i.clicked", 0);
                        clicked++;
                        analyticsPrefs.set("body.fat.composition.i.clicked", clicked);
                    }
                }
            }
        });

        // Both masses are in the model's unit: for example, 180 lb at 25% fat gives 45 lb fat and
        // 135 lb lean.
        float fat = model.getWeight() * model.getFat() / 100;
        float lbs = model.getWeight() - fat;


        // In a Chinese locale, pound values are converted at 0.453, so the example becomes 81.54
        // kg weight, 20.385 kg fat and 61.155 kg lean. The model itself is switched to kg with the
        // new weight, so a repeat setData with the same model skips this conversion.
        if(LocaleUtils.isChinese(getContext())) {
            if(!model.isKg()) {
                model.setKg(true);
                model.setWeight(model.getWeight() * 0.453f);
                fat = fat * 0.453f;
                lbs = lbs * 0.453f;
            }
        }
        String kgString= getActivity().getString(R.string.kg);
        String lbsString = getActivity().getString(R.string.lbs);

        // MathUtils.round gives one decimal place, and the unit label follows isKg after any
        // conversion above.
        lbmValue.setText(""+ MathUtils.round(lbs, 1) +""+
                (model.isKg() ? kgString : lbsString));
        fatValue.setText(""+ MathUtils.round(fat, 1) +""+
                (model.isKg() ? kgString : lbsString));
        weightValue.setText(""+ MathUtils.round(model.getWeight(), 1) +""+
                (model.isKg() ? kgString : lbsString));
        // The fat percentage is truncated to an int, so 25.9% draws as 25; CircularCompletionView
        // then clamps it to 0–100.
        weightCircle.setCompletionPercentage((int)model.getFat());
    }

    private boolean isShowFirstTimePopup(BodyFatWeightFacetModel model){
        return model.isGuest() || !new Prefs(getContext()).get("body.fat.info.dont.show", false);
    }
}
