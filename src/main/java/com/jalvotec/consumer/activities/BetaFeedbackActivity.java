/*
 * Collects a feedback message with up to two images and posts it to the server. onCreate reads
 * intent extras (screenshot flag, last screen name, source) and builds the form. If a screenshot
 * was requested, it loads feedback.png from the app's private files and base64-encodes it. A
 * second image comes from a chooser offering gallery and camera apps; its result returns under
 * request code 1005 and is displayed and encoded. Sending checks the message, builds an analytics
 * event and a JSON body on the UI thread, and posts the body on a background task. It then
 * finishes on success or shows an error popup on failure.
 */
package com.jalvotec.consumer.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.jalvotec.android.common.utils.AppUtils;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.popups.BasePopupWindow;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.settings.ContextualSettingsFactory;
import com.jalvotec.consumer.utils.ErrorUtils;
import com.jalvotec.consumer.utils.ImageUtils;
import com.jalvotec.consumer.widgets.ViewUtils;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BetaFeedbackActivity extends BaseScioAwareActivity {

    /**
     * Read from the app's files directory by initForm through getFileStreamPath, so the launching
     * screen has to write it there before starting this activity.
     */
    public static final String FEEDBACK_IMAGE_NAME = "feedback.png";

    private static final Logger log = Logger.getLogger(BetaFeedbackActivity.class).setLogLevel(1);

    private ScrollView scrollView;
    private EditText txtMessage;
    private ImageView imgLastScreen;
    private ImageView imgAnotherImage;

    /**
     * These flags, not the encoded strings, decide which images go into the request and what the
     * analytics event reports; deleting an image clears only its flag.
     */
    private boolean hasScreenshot = false;
    private boolean hasAnotherImage = false;

    private String encodedLastScreenImage = null;
    private String encodedAnotherImage = null;
    /**
     * Kept so onPause can dismiss an error popup that is still showing.
     */
    private BasePopupWindow popup;

    private String lastScreenName = null;
    private String fromSource = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Intent parameters come first because initForm reads hasScreenshot, and setupUI must run
        // before initForm because initForm uses the image views it looks up.
        handleIntentParameters();

        setupTitleBar();

        setContentView(R.layout.activity_beta_feedback);

        showFloatingFeedback(false);

        setupUI();

        initForm();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Dismissing and clearing the reference stops a later onPause from touching a popup that
        // is already gone.
        if(popup != null && popup.isShowing()) {
            popup.dismiss();
            popup = null;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1005 is the request code used by openImageIntent; cancelled picks and other codes go to
        // the superclass. Nothing follows the early return, so handleCapturedImage's result
        // changes nothing here.
        if(requestCode == 1005 && resultCode == RESULT_OK) {
            if(!handleCapturedImage(data)) {
                return;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void clickHandler(View view) {
        switch (view.getId()) {
            case R.id.btnDeleteAnotherImage:
                performDeleteAnotherImage();
                break;

            case R.id.btnAddAnotherImage:
                performAddAnotherImage();
                break;

            case R.id.btnDeleteLastScreen:
                performDeleteImage();
                break;

            case R.id.btnSend:
                performSend();
                break;

            default:
                super.clickHandler(view);
                break;
        }
    }

    private void initForm() {

        // The encoded copy is made once here and reused at send time. If the file is missing, the
        // image stays empty but the flag stays set.
        if(hasScreenshot) {
            File screenshot = getFileStreamPath(FEEDBACK_IMAGE_NAME);
            if(screenshot.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(screenshot.getAbsolutePath());
                imgLastScreen.setImageBitmap(bitmap);
                imgLastScreen.requestLayout();
                encodedLastScreenImage = ImageUtils.encodeTobase64(bitmap, 2);
            }
        } else {
            viewById(R.id.txtLastScreen).setVisibility(View.GONE);
            imgLastScreen.setVisibility(View.GONE);
        }
    }

    private void performDeleteImage() {
        // Only hides the views; the encoded screenshot stays in memory but is left out of the
        // request because the flag is now false.
        hasScreenshot  = false;
        viewById(R.id.txtLastScreen).setVisibility(View.GONE);
        viewById(R.id.btnDeleteLastScreen).setVisibility(View.GONE);
        imgLastScreen.setVisibility(View.GONE);
    }

    private void performSend() {

        log.d("perform send");
        // An empty message blocks sending: the wrapper is tinted red and the view scrolls to the
        // field, and afterTextChanged removes the tint once text is entered.
        if(StringUtils.isEmpty(txtMessage.getText().toString())) {
            View messageWrapper = viewById(R.id.messageWrapper);
            messageWrapper.setBackgroundColor(getResources().getColor(R.color.red_light));
            scrollView.smoothScrollTo(0, txtMessage.getTop());
            return;
        }

        // The loading state is only reset on failure; on success the activity finishes instead.
        showLoading(true);
        setWorking(true);

        log.d("send");

        reportToAnalytics();

        final JSONObject json = new JSONObject();

        try {
            json.put("message", txtMessage.getText().toString());
            // Builds a subject such as "Android <app name> 2.3.1 Release" from the app name
            // resource and the package versionName.
            String info = "Android " + getString(R.string.app_name) + " " + AppUtils.getPackageInfo(this).versionName + " Release" ;
            json.put("subject", info);

            JSONArray attachments = new JSONArray();
            // The screenshot always precedes the extra image in the array.
            if(hasScreenshot) {
                attachments.put(encodedLastScreenImage);
            }

            if(hasAnotherImage) {
                attachments.put(encodedAnotherImage);
            }

            // The "attachments" key is left out entirely when neither image is included.
            if(attachments.length() > 0) {
                json.put("attachments", attachments);
            }

            json.put("feeling", "Excited");
            json.put("type", "Beta Tester");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The server call runs off the UI thread; onPostExecute runs back on it, so view and popup
        // calls there are allowed.
        SimpleAsyncTask.execute(new SimpleAsyncTask<Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {
                ServerAPI serverAPI = new ServerAPI(ConsumerModelParser.getInstance());
                return serverAPI.postUserFeedback(getApplicationContext(), json);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(result) {
                    // The activity may have been closed while the request was in flight, so it is
                    // only finished if still active.
                    if (isActivityActive()) {
                        finish();
                    }
                } else {
                    popup = ErrorUtils.showGeneralError(BetaFeedbackActivity.this, getString(R.string.failed_to_send_feedback_title), null);
                    showLoading(false);
                    setWorking(false);
                }
            }
        });
    }

    /**
     * Fills an analytics event from the form state, intent extras, device battery and connection.
     */
    private void reportToAnalytics() {
        BaseAnalyticsEvent event = new BaseAnalyticsEvent("Filled Feedback");
        event.setValue("user_status", "Excited");
        event.setValue("user_about", "Beta Tester");
        event.setValue("screenshot", hasScreenshot ? "has_screenshot" : "no_screenshot");
        event.setValue("image", hasAnotherImage ? "has_image" : "no_image");
        event.setValue("source", fromSource);
        event.setValue("last_screen", lastScreenName);
        // A last screen name containing "Results" gives "<feed title>_result_page" for the current
        // feed; a null or any other name gives "settings_menu".
        if(lastScreenName != null && lastScreenName.contains("Results")) {
            FeedModel feedModel = (FeedModel) Repository.getInstance().get(this,"feed");
            event.setValue("triggered_from", feedModel.getTitle(null) + "_result_page");
        } else {
            event.setValue("triggered_from", "settings_menu");
        }


        // Battery values are added only when the device and its battery info both exist. RSSI is
        // added whenever a device exists.
        if(getScioDevice() != null) {
            if(getScioDevice().getScioInternalBattery() != null) {
                event.setValue("battery_state_of_charge", getScioDevice().getScioInternalBattery().getChargePercent() + "%");
                event.setValue("battery_health_percentage", getScioDevice().getScioInternalBattery().getHealthPercent() + "%");
                event.setValue("battery_state_of_health_status", ""+getScioDevice().getScioInternalBattery().getHealthStatus());
                event.setValue("battery_charging_status", ""+getScioDevice().getScioInternalBattery().getChargingStatus());
            }

            event.setValue("ble_RSSI", getScioDevice().getRemoteRssi());
        }

        event.setValue("bt_connectivity_status", isConnected() ? "connected" : "disconnected");
        event.setValue("User ID", getPrefs().getUserID());
        event.setValue("category", "Beta Tester");
    }

    private void performDeleteAnotherImage() {
        hasAnotherImage  = false;
        // Restores the add button so another image can be picked.
        ViewUtils.setVisibility(View.GONE, imgAnotherImage, viewById(R.id.btnDeleteAnotherImage));
        ViewUtils.setVisibility(View.VISIBLE, viewById(R.id.btnAddAnotherImage));
    }

    private void performAddAnotherImage() {

        openImageIntent();
    }

    /**
     * Builds one explicit camera intent for each activity that can handle image capture, and
     * offers them alongside the gallery GET_CONTENT intent in a single chooser.
     */
    private void openImageIntent() {

        // Camera.
        final List<Intent> cameraIntents = new ArrayList<>();
        final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for(ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            cameraIntents.add(intent);
        }

        // Filesystem.
        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");

        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[] {}));

        // The result arrives in onActivityResult under this code.
        startActivityForResult(chooserIntent, 1005);
    }

    /**
     * Handles two result shapes: a bitmap in the "data" extra, which is saved to the cache to get
     * a file Uri for the orientation lookup, or a content Uri, which is decoded directly. Returns
     * true when no image could be read, and false otherwise, even if display or encoding then
     * throws.
     */
    private boolean handleCapturedImage(Intent intent) {
        Bitmap bitmap = null;


        Uri imageUri = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 4 decodes at a quarter of each dimension: a 4000×3000 picture becomes
        // 1000×750, one sixteenth of the pixels. It applies only to the content Uri path.
        options.inSampleSize = 4;

        if(intent.getExtras() != null && intent.getExtras().get("data") != null) {
            bitmap = (Bitmap) intent.getExtras().get("data");
            imageUri = Uri.fromFile(saveBitmapToInternalCache(bitmap));
        } else if(intent.getData() != null) {
            imageUri = intent.getData();

            InputStream in = null;
            try {
                in = getContentResolver().openInputStream(imageUri);
                bitmap = BitmapFactory.decodeStream(in, null, options);
            } catch (FileNotFoundException e) {
                log.e("failed to decode bitmap image", e);
                return true;
            } finally {
                if(in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        log.e("failed to close image stream", e);
                    }
                }
            }
        } else {
            log.e("failed to decode bitmap image");
            return true;
        }

        // The rotation is read from the Uri and passed with the bitmap to scaleBitmapToServer
        // before the bitmap is displayed and encoded.
        int rotation = ImageUtils.getRotationBasedOnOrientation(this, imageUri);
        bitmap = ImageUtils.scaleBitmapToServer(bitmap, rotation);

        try {
            imgAnotherImage.setImageBitmap(bitmap);
            imgAnotherImage.requestLayout();
            encodedAnotherImage = ImageUtils.encodeTobase64(bitmap, 2);

            ViewUtils.setVisibility(View.VISIBLE, imgAnotherImage, viewById(R.id.btnDeleteAnotherImage));
            ViewUtils.setVisibility(View.GONE, viewById(R.id.btnAddAnotherImage));
            hasAnotherImage = true;

        } catch (Exception e) {
            log.e("take picture failed", e);
        }

        return false;
    }

    @NonNull
    private File saveBitmapToInternalCache(Bitmap bitmap) {
        // The same cache file name is reused on every pick, so each capture overwrites the
        // previous one.
        File file = new File(getCacheDir(), "scio.jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
        finally {
            try {
                if(out != null) {
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
                Crashlytics.logException(e);
            }
        }
      // The file is returned even when writing failed; failures are only logged to Crashlytics.
      return file;
    }

    private void setupUI() {

        scrollView = (ScrollView) viewById(R.id.scroll);

        txtMessage = (EditText) viewById(R.id.txtMessage);
        txtMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Only clears the red tint set by performSend; emptying the field again does not
                // restore it.
                if(!StringUtils.isEmpty(txtMessage.getText().toString())) {
                    View messageWrapper = viewById(R.id.messageWrapper);
                    messageWrapper.setBackgroundColor(getResources().getColor(R.color.transparent));
                }
            }
        });

        txtMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While a finger is down, the parent scroll view is told not to intercept, so the
                // message field can scroll its own text. The request is lifted again on ACTION_UP.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction() & MotionEvent.ACTION_MASK){
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // Returning false lets the EditText still handle the touch itself.
                return false;
            }
        });

        imgLastScreen  = (ImageView) viewById(R.id.imgLastScreen);
        imgAnotherImage = (ImageView) viewById(R.id.imgAnotherImage);

    }

    private void setupTitleBar() {
        getTitleBarView().showCalibrate(false);
    }

    private void handleIntentParameters() {
        Intent intent = getIntent();
        // The screenshot flag defaults to false and the source may be null, which then goes into
        // the analytics event as is.
        hasScreenshot = intent.getBooleanExtra("include.image", false);

        if(intent.hasExtra("last.screen.name")) {
            lastScreenName = intent.getStringExtra("last.screen.name");
        }

        fromSource = intent.getStringExtra("analytics.from.screen");
    }

    @Override
    public void setupContextualSettings() {
        getTitleBarView().addContextualSettingsItem(ContextualSettingsFactory.getOnlineHelpItem(this));
    }

    @Override
    protected boolean showFloatingFeedback() {
        return false;
    }
}
