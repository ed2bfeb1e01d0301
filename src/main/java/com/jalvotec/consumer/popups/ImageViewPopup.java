/*
 * Full-screen image viewer: the five-argument base constructor gets MATCH_PARENT as its height,
 * and the dimming uses the caller's blockColor. A ViewPager pages through the given scan
 * attributes, each value being either a URL or a local file path, and a circle indicator tracks
 * the current page. Tapping the root or any image dismisses the popup.
 */
package com.jalvotec.consumer.popups;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.model.ScanAttributeModel;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;

public class ImageViewPopup extends BasePopupWindow {

    public ImageViewPopup(BaseActivity activity, View relativeView, List<ScanAttributeModel> images, int position, int blockColor) {
        super(activity, R.layout.popup_image_view, relativeView, WindowManager.LayoutParams.MATCH_PARENT, blockColor);

        viewById(R.id.root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setAnimationStyle(R.style.ImagePopupAnimation);

        ViewPager viewPager = viewById(R.id.view_pager);
        viewPager.setAdapter(new ImageAdapter(getContext(), images));
        // position must index into images; it selects the first page shown.
        viewPager.setCurrentItem(position);

        CirclePageIndicator circlePageIndicator = viewById(R.id.indicator);
        circlePageIndicator.setViewPager(viewPager);
        circlePageIndicator.setFillColor(getResources().getColor(R.color.white));
        circlePageIndicator.setPageColor(getResources().getColor(R.color.onboarding_circle_page_color));
        circlePageIndicator.setStrokeColor(getResources().getColor(R.color.transparent));

    }

    /**
     * Inner, not static, so page clicks can call the enclosing popup's dismiss.
     */
    class ImageAdapter extends PagerAdapter {

        Context context;

        List<ScanAttributeModel> images;

        ImageAdapter(Context context, List<ScanAttributeModel> images) {
            this.context = context;
            this.images = images;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the ImageView itself as the page key, so an identity check
            // is enough.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            final ImageView img = new ImageView(context);
            img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // Values that pass URLUtil.isValidUrl load through Glide; anything else is decoded as
            // a file path.
            if(URLUtil.isValidUrl(images.get(position).getValue())){
                // remote image
                Glide.with(context).load(images.get(position).getValue()).into(img);

            }else {
                // local file
                try{
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // decodeFile returns null when the file cannot be decoded, which leaves the
                    // page blank.
                    Bitmap bm = BitmapFactory.decodeFile(images.get(position).getValue(), options);
                    img.setImageBitmap(bm);
                }catch (Exception e){
                }
            }

            // destroyItem removes this same view, so the container holds only pages the pager
            // currently keeps.
            container.addView(img, 0);
            // Pages are created after the base constructor has wired its click listeners, so each
            // image needs its own dismiss listener.
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            return img;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView) object);
        }
    }
}
