package com.jalvotec.consumer.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.jalvotec.consumer.config.Global;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picking a photo (camera or gallery), cropping it, and preparing it for upload.
 */
public class ImageUtils {

    /**
     * The request code of the picker opened by openImageIntent.
     */
    private static final int REQUEST_IMAGE = 1005;

    /**
     * The longest side, in pixels, of an image sent to the server.
     */
    private static final int SERVER_IMAGE_SIZE = 800;

    /**
     * Opens a chooser of the gallery and every camera app, for result REQUEST_IMAGE. A camera
     * writes its photo to the returned file Uri, which the caller keeps to read the photo back.
     */
    public static Uri openImageIntent(Activity activity) {
        Uri outputFileUri = newOutputFileUri();
        activity.startActivityForResult(buildChooser(activity, outputFileUri), REQUEST_IMAGE);
        return outputFileUri;
    }

    /**
     * As openImageIntent(Activity), with the result delivered to the fragment.
     */
    public static Uri openImageIntent(Fragment fragment) {
        Uri outputFileUri = newOutputFileUri();
        fragment.startActivityForResult(buildChooser(fragment.getActivity(), outputFileUri), REQUEST_IMAGE);
        return outputFileUri;
    }

    private static Uri newOutputFileUri() {
        Global.BASE_DIR.mkdirs();
        return Uri.fromFile(new File(Global.BASE_DIR, "img_" + System.currentTimeMillis() + ".jpg"));
    }

    private static Intent buildChooser(Context context, Uri outputFileUri) {
        List<Intent> cameraIntents = new ArrayList<>();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = context.getPackageManager();
        for (ResolveInfo res : packageManager.queryIntentActivities(captureIntent, 0)) {
            Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(res.activityInfo.packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            cameraIntents.add(intent);
        }

        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
        return chooserIntent;
    }

    /**
     * Takes the picker's result and starts a square crop of the photo. A result without data, or
     * with the camera action or no picked Uri, comes from the camera and is read from
     * outputFileUri. The crop is written to the file "cropped" in the cache directory and comes
     * back to the activity as Crop.REQUEST_CROP.
     */
    public static void handleCameraImage(Activity activity, Intent data, Uri outputFileUri) {
        boolean isCamera = data == null
                || MediaStore.ACTION_IMAGE_CAPTURE.equals(data.getAction())
                || data.getData() == null;
        Uri source = isCamera ? outputFileUri : data.getData();
        Uri destination = Uri.fromFile(new File(activity.getCacheDir(), "cropped"));
        Crop.of(source, destination).asSquare().start(activity);
    }

    /**
     * The clockwise rotation in degrees (0, 90, 180 or 270) that shows the image upright: from the
     * media store for a content Uri, from the file's EXIF orientation otherwise. Unknown gives 0.
     */
    public static int getRotationBasedOnOrientation(Context context, Uri imageUri) {
        if (imageUri == null) {
            return 0;
        }
        try {
            if ("content".equals(imageUri.getScheme())) {
                Cursor cursor = context.getContentResolver().query(imageUri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
                if (cursor == null) {
                    return 0;
                }
                try {
                    return cursor.moveToFirst() ? cursor.getInt(0) : 0;
                } finally {
                    cursor.close();
                }
            }
            ExifInterface exif = new ExifInterface(imageUri.getPath());
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            // no orientation column, unreadable file
            return 0;
        }
    }

    /**
     * The bitmap as a full-quality JPEG in base64, with the given Base64 flags.
     */
    public static String encodeTobase64(Bitmap image, int flags) {
        return Utils.encodeTobase64(image, Bitmap.CompressFormat.JPEG, 100, flags);
    }

    /**
     * Rotates the bitmap by the given degrees and scales it so that its longest side is at most
     * the upload size.
     */
    public static Bitmap scaleBitmapToServer(Bitmap image, int rotation) {
        return transform(image, rotation, SERVER_IMAGE_SIZE);
    }

    /**
     * Scales the bitmap so that its longest side is at most maxSize pixels. A smaller bitmap is
     * returned as it is.
     */
    public static Bitmap scaleBitmapToServerWithMaxSize(Bitmap image, int maxSize) {
        return transform(image, 0, maxSize);
    }

    private static Bitmap transform(Bitmap image, int rotation, int maxSize) {
        int longest = Math.max(image.getWidth(), image.getHeight());
        float scale = longest > maxSize ? (float) maxSize / longest : 1f;
        if (scale == 1f && rotation % 360 == 0) {
            return image;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
    }
}
