/*
 * Shows a body-fat value as a horizontal ruler of percentage cells, highlights the cell for the
 * rounded value and scrolls it under a fixed point. setData loads the scan's age and gender
 * attributes, fetches the matching body-fat ranges and builds the cells. It then chains four
 * scroll animations that overshoot and settle. When the last one ends, the first-time popup may be
 * shown and the static isAnimationDone flag is set. That flag is shared by all instances and reset
 * by each constructor.
 */
package com.jalvotec.consumer.widgets;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvotec.common.widgets.LockedHorizontalScrollView;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.config.AppletConfigurations;
import com.jalvotec.consumer.db.ScanStorage;
import com.jalvotec.consumer.db.StorageManager;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.Range;
import com.jalvotec.consumer.model.ScaleFacetModel;
import com.jalvotec.consumer.model.ScanAttributeModel;
import com.jalvotec.consumer.popups.BodyFatFirstTimeInfoPopup;
import com.jalvotec.consumer.popups.BodyFatInfoPopup;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.utils.Prefs;
import com.jalvotec.consumer.utils.ResultParamUtils;

import java.util.List;

public class ScaleFacetView extends BaseFacetView {

    /**
     * Cells are labelled 1% to 80%. A rounded value outside 1..80 gives an index with no cell, so
     * nothing is highlighted.
     */
    private static final int MAX_BODY_FAT_SCALE = 80;
    private LockedHorizontalScrollView horizontalScrollView;
    private ImageView info;
    private ScaleFacetModel model;
    /**
     * Static, so every instance reads and writes the same flag. It is false from construction
     * until the last animation step ends, and the info click handler and isAnimationDone() read
     * it.
     */
    public static boolean isAnimationDone;
    /**
     * Filled in setData before getRangeColor runs. getRangeColor reads its first and last entries,
     * so it needs a non-empty list.
     */
    private List<Range> rangeList = null;

    public ScaleFacetView(BaseActivity activity) {
        super(activity);
        isAnimationDone = false;
    }

    @Override
    public void initFacet(Context context) {
        inflate(getContext(), R.layout.view_scale_facet, this);

        horizontalScrollView = (LockedHorizontalScrollView) ViewUtils.viewById(this, R.id.hsv);
        info = (ImageView) ViewUtils.viewById(this, R.id.info);
    }

    @Override
    public void setData(FacetModel facetModel) {
        // Guards the cast on the next statement. Any other facet type is rejected before the model
        // is stored.
        if (!facetModel.getType().equals("ScaleFacet")) {
            throw new IllegalAccessError("Wrong data model: " + facetModel.getType());
        }

        model = (ScaleFacetModel) facetModel;

        info.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // While the scroll animation is still running and the first-time popup is due,
                // info taps are ignored.
                if (!isAnimationDone && isShowFirstTimePopup()) return;
                new BodyFatInfoPopup(getActivity(), ScaleFacetView.this, model).show();
                Context context = getContext();
                AnalyticsPrefs analyticsPrefs = new AnalyticsPrefs(context);
                // Guests and signed-in users have separate click counters, each read with a
                // default of 0 and incremented.
                if (model.isGuest()) {
                    analyticsPrefs.set("body.fat.guest.i.clicked", analyticsPrefs.get("body.fat.guest.i.clicked", 0) + 1);
                } else {
                    analyticsPrefs.set("body.fat.i.clicked", analyticsPrefs.get("body.fat.i.clicked", 0) + 1);
                }
            }
        });

        ScanStorage scanStorage = StorageManager.getStorage(getContext(), ScanStorage.class);

        ScanAttributeModel ageAttr = scanStorage.getScanAttribute(getContext(), model.getScanModel().getFeedId(), model.getScanModel().getId(), "age");
        // Falls back to age 25 and FEMALE when the scan has no such attribute. Only the exact
        // string "MALE" selects the male ranges.
        Integer age = 25;
        if (ageAttr != null) {
            age = ageAttr.getValueAsInt();
        }

        ScanAttributeModel genderAttr = scanStorage.getScanAttribute(getContext(), model.getScanModel().getFeedId(), model.getScanModel().getId(), "gender");
        String gender = "FEMALE";
        if (genderAttr != null) {
            gender = genderAttr.getValue();
        }

        rangeList = AppletConfigurations.BodyFat.getBodyFatRanges(getActivity(), age, gender.equals("MALE"));

        String valueStr = ResultParamUtils.round(model.getValue(), ResultParamUtils.Type.ROUND0);
        // Integer.valueOf needs valueStr to be a whole-number string. The minus 1 makes it a
        // zero-based cell index: "24" gives index 23, the cell labelled "24%".
        int selectedElement = Integer.valueOf(valueStr) - 1;

        // Sizes are given in dp and converted to pixels. At density 2, itemWidth is 96, itemHeight
        // is 110 and index is 194.
        float density = getResources().getDisplayMetrics().density;
        final int itemHeight = (int) (55 * density);
        final int itemWidth = (int) (48 * density);

        // Pixel distance from the scroll view's left edge at which getTotalX places the centre of
        // the selected cell.
        final int index = (int) (97 * density);

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        for (int i = 0; i < MAX_BODY_FAT_SCALE; i++) {

            View r;
            if (selectedElement == i) {
                r = inflate(getContext(), R.layout.item_scale_facet_selected_view, null);
            } else {
                r = inflate(getContext(), R.layout.item_scale_facet_view, null);
            }
            // The tag is the zero-based index, one less than the percent shown.
            r.setTag(i);
            r.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, itemHeight));
            TextView text = r.findViewById(R.id.text);
            text.setText((i + 1) + "%");

            if (selectedElement == i) {
                // The colour is looked up from the rounded value, not the raw model value.
                text.setTextColor(getRangeColor(Double.valueOf(valueStr)));
            }

            linearLayout.addView(r);

        }

        horizontalScrollView.addView(linearLayout);

        animateScale(itemWidth, index, selectedElement);

    }


    /**
     * post runs the chain later on the UI thread, after setData returns and the new row can be
     * laid out. Each step starts only when the previous one ends. The offsets are +1, -0.5, +0.25
     * and 0 cell widths around the selected cell, over 600, 500, 400 and 300 ms. If an animation
     * is cancelled, the chain stops there, because onAnimationCancel runs nothing.
     */
    private void animateScale(final int itemWidth, final int index, final int selectedElement) {

        horizontalScrollView.post(new Runnable() {
            @Override
            public void run() {
                animateToPosition(1, selectedElement, itemWidth, index, new Runnable() {
                    @Override
                    public void run() {
                        animateToPosition(-0.5f, selectedElement, itemWidth, index, new Runnable() {
                            @Override
                            public void run() {
                                animateToPosition(0.25f, selectedElement, itemWidth, index, new Runnable() {
                                    @Override
                                    public void run() {
                                        animateToPosition(0, selectedElement, itemWidth, index, new Runnable() {
                                            @Override
                                            public void run() {
                                                showFirstResults();
                                                isAnimationDone = true;
                                            }
                                        }, 300);
                                    }
                                }, 400);
                            }
                        }, 500);
                    }
                }, 600);

            }
        });

    }

    /**
     * Same as animateToPosition, but the offset from the target cell is a whole number of cells.
     */
    private void animateToIndex(int from, int to, final int itemWidth, final int index, final Runnable f, long millis) {
        int totalX = getTotalX(from, to, itemWidth, index);
        // Starts from the current scroll position, so consecutive steps continue without a jump.
        ValueAnimator animator = ValueAnimator.ofInt(horizontalScrollView.getScrollX(), totalX);
        animator.setDuration(millis);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                int animProgress = (int) animation.getAnimatedValue();
                horizontalScrollView.scrollTo(animProgress, 0);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The follow-up may be null, in which case the chain simply ends.
                if (f != null) {
                    f.run();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    private void animateToPosition(float from, int to, final int itemWidth, final int index, final Runnable f, long millis) {
        int totalX = getTotalX(from, to, itemWidth, index);
        ValueAnimator animator = ValueAnimator.ofInt(horizontalScrollView.getScrollX(), totalX);
        animator.setDuration(millis);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                int animProgress = (int) animation.getAnimatedValue();
                horizontalScrollView.scrollTo(animProgress, 0);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (f != null) {
                    f.run();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    /**
     * Left edge of cell (from + to), plus half a cell, minus index, so that cell's centre lands
     * index pixels from the left. At density 2 with from 0 and to 23: 23*96 - 194 + 48 = 2062.
     */
    private int getTotalX(int from, int to, int itemWidth, int index) {
        return ((from + to) * itemWidth) - index + (itemWidth / 2);
    }

    // Scroll offset that puts the item, shifted by a fraction of its width, under the center marker
    private int getTotalX(float percent, int from, int itemWidth, int index) {
        // The fraction is added in pixels before truncation to int. With the figures above,
        // percent 1 gives 2158, -0.5 gives 2014 and 0.25 gives 2086.
        return (int) ((from * itemWidth) - index + (itemWidth / 2) + (itemWidth * percent));
    }

    /**
     * Returns the colour of the first range with min <= value < max. Otherwise it returns the
     * first entry's colour when the value is below that entry's min, and the last entry's colour
     * in every other case, including values at or above a max.
     */
    private int getRangeColor(double value) {
        for (Range range : rangeList) {
            if (value >= range.getMin() && value < range.getMax()) {
                return range.getColor();
            }
        }
        if (value < rangeList.get(0).getMin()) {
            return rangeList.get(0).getColor();
        }
        return rangeList.get(rangeList.size() - 1).getColor();
    }

    /**
     * Reflects the shared static flag, so it reports the most recent animation of any instance.
     */
    public boolean isAnimationDone() {
        return isAnimationDone;
    }

    private void showFirstResults() {
        if(isShowFirstTimePopup()) {
            int distanceDef = ViewUtils.toDp(getActivity(), 2);
            // The popup is placed at the scale's bottom plus a 2-unit gap from ViewUtils.toDp,
            // minus the title bar height.
            new BodyFatFirstTimeInfoPopup(getActivity(), getActivity().getRootView(), model, findViewById(R.id.scale).getBottom() + distanceDef - getActivity().findViewById(R.id.titleBar).getHeight()).show();
            // Records whether the popup appeared on this run, true or false.
            new AnalyticsPrefs(getContext()).set("body.fat.popup.appeared", true);
        } else {
            new AnalyticsPrefs(getContext()).set("body.fat.popup.appeared", false);
        }
    }

    /**
     * Guests always get the popup. Other users get it unless the "don't show" preference is set.
     */
    private boolean isShowFirstTimePopup() {
        return model.isGuest() || !new Prefs(getContext()).get("body.fat.info.dont.show", false);
    }

    @Override
    public boolean isMainFacet() {
        return true;
    }
}
