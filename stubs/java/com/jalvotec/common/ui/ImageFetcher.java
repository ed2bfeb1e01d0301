// Stand-in for the maker's common library: loads an image URL or file path into an ImageView
// (through Glide).
package com.jalvotec.common.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jalvotec.common.utils.StringUtils;

public class ImageFetcher {

    public static void fetch(Context context, String url, ImageView imageView) {
        fetch(context, url, imageView, null, null);
    }

    /**
     * placeholder shows while loading and error when the load fails or there is no URL; either
     * may be null.
     */
    public static void fetch(Context context, String url, ImageView imageView, Integer placeholder, Integer error) {
        if (imageView == null || isGone(context)) {
            return;
        }
        if (StringUtils.isEmpty(url)) {
            Integer fallback = error != null ? error : placeholder;
            if (fallback != null) {
                imageView.setImageResource(fallback);
            } else {
                imageView.setImageDrawable(null);
            }
            return;
        }
        RequestOptions options = new RequestOptions();
        if (placeholder != null) {
            options = options.placeholder(placeholder);
        }
        if (error != null) {
            options = options.error(error);
        }
        Glide.with(context).load(url).apply(options).into(imageView);
    }

    private static boolean isGone(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return activity.isFinishing() || (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed());
        }
        return false;
    }
}
