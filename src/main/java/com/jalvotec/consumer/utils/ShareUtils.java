package com.jalvotec.consumer.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.config.Global;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Renders result views into one PNG under Global.BASE_DIR, to be shared. The views are drawn as
 * they are on screen, one under the other on a white background, as wide as the widest. Views
 * not laid out yet (zero size) are left out. Each method returns whether the file was written.
 */
public class ShareUtils {

    private static final int TOP_HEIGHT_DP = 56;
    private static final String DEFAULT_THEME = "#777777";

    /**
     * The views under a top band in the feed's theme colour ("#rrggbb") carrying the logo.
     */
    public static boolean getOldShareImage(Activity activity, String theme, String fileName, View... views) {
        return writeImage(activity, theme, true, fileName, views);
    }

    /**
     * The views alone, without the top band.
     */
    public static boolean getShareImageWithoutTop(Activity activity, String theme, String fileName, View... views) {
        return writeImage(activity, theme, false, fileName, views);
    }

    /**
     * One view alone.
     */
    public static boolean getShareImage(Activity activity, String fileName, View view) {
        return writeImage(activity, null, false, fileName, view);
    }

    private static boolean writeImage(Activity activity, String theme, boolean withTop, String fileName, View... views) {
        int width = 0;
        int height = 0;
        for (View view : views) {
            if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
                width = Math.max(width, view.getWidth());
                height += view.getHeight();
            }
        }
        if (width == 0) {
            return false;
        }
        int topHeight = withTop ? (int) (TOP_HEIGHT_DP * activity.getResources().getDisplayMetrics().density) : 0;

        FileOutputStream out = null;
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, topHeight + height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);

            if (withTop) {
                drawTop(activity, canvas, StringUtils.isEmpty(theme) ? DEFAULT_THEME : theme, width, topHeight);
            }

            int y = topHeight;
            for (View view : views) {
                if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
                    canvas.save();
                    canvas.translate(0, y);
                    view.draw(canvas);
                    canvas.restore();
                    y += view.getHeight();
                }
            }

            if (!Global.BASE_DIR.exists() && !Global.BASE_DIR.mkdirs()) {
                return false;
            }
            out = new FileOutputStream(new File(Global.BASE_DIR, fileName));
            boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            bitmap.recycle();
            return written;
        } catch (IOException | OutOfMemoryError e) {
            Crashlytics.logException(e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The theme colour across the band with the white logo centred in it, at most 60% of the band
     * high.
     */
    private static void drawTop(Activity activity, Canvas canvas, String theme, int width, int height) {
        canvas.save();
        canvas.clipRect(0, 0, width, height);
        canvas.drawColor(Color.parseColor(theme));
        canvas.restore();

        Drawable logo = activity.getResources().getDrawable(R.drawable.scio_logo_topbar_white);
        int logoWidth = logo.getIntrinsicWidth();
        int logoHeight = logo.getIntrinsicHeight();
        if (logoWidth <= 0 || logoHeight <= 0) {
            return;
        }
        float scale = Math.min(1f, height * 0.6f / logoHeight);
        int w = (int) (logoWidth * scale);
        int h = (int) (logoHeight * scale);
        int left = (width - w) / 2;
        int top = (height - h) / 2;
        logo.setBounds(left, top, left + w, top + h);
        logo.draw(canvas);
    }
}
