/*
 * Collects a feedback message, a choice from a server-supplied "share" list, one of five "think"
 * checkboxes, an optional screenshot and an optional extra image, and posts them as JSON to the
 * server. onCreate reads the launch extras and wires the views. initForm then loads the stored
 * screenshot, and fetchFromServer fills the spinner and the think map. Tapping the second image
 * opens a camera/gallery chooser whose result reaches handleCapturedImage through
 * onActivityResult. performSend checks the message, fills an analytics event, posts the payload
 * and finishes the activity on success.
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
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;
import com.jalvotec.consumer.communication.CPAsyncTask;
import com.jalvotec.consumer.demo.B2BConstants;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.model.UserFeedbackModel;
import com.jalvotec.consumer.popups.BasePopupWindow;
import com.jalvotec.consumer.popups.MessagePopup;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.settings.ContextualSettingsFactory;
import com.jalvotec.consumer.utils.ErrorUtils;
import com.jalvotec.consumer.utils.ImageUtils;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseScioAwareActivity {

    /**
     * Set from the "include.image" launch extra; decides whether the screenshot views are shown
     * and whether the screenshot goes into the attachments.
     */
    private boolean hasScreenshot = false;
    private boolean hasAnotherImage = false;
    /**
     * Base64 (NO_WRAP) of the stored screenshot; initForm assigns it only when the screenshot file
     * exists.
     */
    private String encodedLastScreenImage = null;
    /**
     * Base64 of the scaled extra image; assigned on the UI thread together with hasAnotherImage.
     */
    private String encodedAnotherImage = null;

    private Spinner spinnerShare;
    private ImageView imgLastScreen;
    private ImageView secondImage;
    private EditText txtMessage;
    /**
     * Taken from the "last.screen.name" extra when present, otherwise null; used only in
     * analytics.
     */
    private String lastScreenName = null;
    private String fromSource = null;
    /**
     * Defaults to true when the extra is missing; it controls both the base class check below and
     * whether the online help item is added.
     */
    private boolean isValidateFirmware = true;

    @Override
    protected boolean isValidateFirmware() {
        // onCreate assigns the field before calling super.onCreate, so any call made while the
        // base class is being created already sees the launch value.
        return isValidateFirmware;
    }

    @Override
    public void setupContextualSettings() {
        if (isValidateFirmware){
            getTitleBarView().addContextualSettingsItem(ContextualSettingsFactory.getOnlineHelpItem(FeedbackActivity.this));
        }
    }

    /**
     * Matched exactly, and case-sensitively, against the server's think list; values that match
     * none of these five are ignored.
     */
    private static final String FURIOUS = "Furious";
    private static final String DISAPPOINTED = "Disappointed";
    private static final String NOT_BAD_NOT_GOOD = "Not bad not good";
    private static final String LIKE_IT = "Like it";
    private static final String LOVE_IT = "Love it";

    /**
     * Maps a checkbox view id to the think string the server supplied, plus -1 to "None". A
     * checkbox whose value the server did not return maps to null.
     */
    private Map<Integer, String> thinkMap = new HashMap<>();
    private CheckBox furious, disappointed, notGoodNotBad, like, love;
    /**
     * Stays -1 until a checkbox is tapped, so by default the lookup yields "None".
     */
    private Integer currentThink = -1;

    private ScrollView scrollView;

    private static final Logger log = Logger.getLogger(FeedbackActivity.class).setLogLevel(1);

    /**
     * Holds the error popup currently shown so that onPause can dismiss it and a newer popup can
     * replace it.
     */
    private BasePopupWindow popup;

    public static final String FEEDBACK_IMAGE_NAME = "feedback.png";

    /**
     * Makes the five checkboxes act as a single choice. Tapping an unchecked box records its id,
     * clears all five and checks it again. Tapping the box that is already checked leaves
     * currentThink unchanged.
     */
    private View.OnClickListener onCheckedChangeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            CheckBox tmp = (CheckBox) v;

            boolean isChecked = tmp.isChecked();

            if (isChecked) {

                currentThink = tmp.getId();

                furious.setChecked(false);
                disappointed.setChecked(false);
                notGoodNotBad.setChecked(false);
                like.setChecked(false);
                love.setChecked(false);
            }

            // Tapping a checked box toggles it off before this runs, so this line keeps one box
            // checked. It also restores the tapped box after the loop above cleared it.
            tmp.setChecked(true);
        }
    };

    @Override
    protected boolean showFloatingFeedback() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Read before super.onCreate so the base class already sees the right value.
        if (getIntent()!=null){
            isValidateFirmware = getIntent().getBooleanExtra("isValidateFirmware", true);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        // Hides the floating feedback entry; showFloatingFeedback() also returns false for this
        // screen.
        showFloatingFeedback(false);

        getTitleBarView().showCalibrate(false);

        scrollView = (ScrollView) viewById(R.id.scroll);

        // Lets thinkMap.get(currentThink) return "None" when the user never picked a checkbox.
        thinkMap.put(-1, "None");// used for default parameter
        furious = (CheckBox) viewById(R.id.furious);
        furious.setOnClickListener(onCheckedChangeListener);

        disappointed = (CheckBox) viewById(R.id.disappointed);
        disappointed.setOnClickListener(onCheckedChangeListener);

        notGoodNotBad = (CheckBox) viewById(R.id.not_bad_not_good);
        notGoodNotBad.setOnClickListener(onCheckedChangeListener);

        like = (CheckBox) viewById(R.id.like);
        like.setOnClickListener(onCheckedChangeListener);

        love = (CheckBox) viewById(R.id.love);
        love.setOnClickListener(onCheckedChangeListener);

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
                // Removes the red highlight that performSend sets on an empty message once the
                // user types text.
                if (!StringUtils.isEmpty(txtMessage.getText().toString())){
                    viewById(R.id.messageWrapper).setBackgroundColor(getResources().getColor(R.color.transparent));
                }
            }
        });

        txtMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops the enclosing ScrollView from taking the gesture, so the text field can
                // scroll its own content. The lock is released on ACTION_UP.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // ACTION_MASK strips the pointer-index bits so multi-touch events still match
                // ACTION_UP.
                switch (event.getAction() & MotionEvent.ACTION_MASK){
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // Returning false lets the EditText still handle the touch normally for focus,
                // cursor and scrolling.
                return false;
            }
        });

        spinnerShare = (Spinner) viewById(R.id.spnMood);
        imgLastScreen = (ImageView) viewById(R.id.imgLastScreen);
        secondImage = (ImageView) viewById(R.id.secondImage);

        Intent intent = getIntent();
        // Defaults to false, so without the extra the screenshot section is hidden.
        hasScreenshot = intent.getBooleanExtra("include.image", false);
        if (intent.hasExtra("last.screen.name")){
            lastScreenName = intent.getStringExtra("last.screen.name");
        }

        fromSource = intent.getStringExtra("analytics.from.screen");
        // initForm must run after hasScreenshot is read. fetchFromServer fills the spinner and the
        // think map asynchronously afterwards.
        initForm();
        fetchFromServer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes any error popup when the activity pauses and drops the reference.
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            popup = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1005 is the request code used by openImageIntent. Cancelled results and other codes go
        // to the base class.
        if (requestCode == 1005 && resultCode == RESULT_OK) {
            handleCapturedImage(data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void clickHandler(View view) {
        switch (view.getId()) {
            case R.id.btnSend:
                performSend();
                break;
            case R.id.secondImage:
                performAddAnotherImage();
                break;

            default:
                super.clickHandler(view);
        }
    }

    /**
     * Shows the loading state and fetches the feedback options in the background. On success, each
     * share value is converted through StringUtils.tryGetStringAsKey for the spinner, and each
     * think value is bound to its checkbox id. If the JSON cannot be parsed, or the task's error
     * dialog is dismissed, the activity finishes.
     */
    private void fetchFromServer() {
        showLoading(true);
        SimpleAsyncTask.execute(new CPAsyncTask(FeedbackActivity.this, getString(R.string.failed_to_load_feedback_title)) {
            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                ServerAPI api = new ServerAPI(ConsumerModelParser.getInstance());
                final BaseServerResponse response = api.getUserFeedback(getApplicationContext());
                return response;
            }

            @Override
            protected void onSuccess(final BaseServerResponse response) {

                try {
                    final UserFeedbackModel userFeedbackModel = new UserFeedbackModel(new JSONObject(response.getHcasString()));

                    final List<String> stringList = new ArrayList<>();

                    for (String share : userFeedbackModel.getShareList()) {
                        final String theString = StringUtils.tryGetStringAsKey(FeedbackActivity.this, share);
                        stringList.add(theString);
                    }

                    // The spinner holds the converted strings, so performSend and the analytics
                    // event send the displayed text rather than the raw server value.
                    final ArrayAdapter<String> adapter = new ArrayAdapter<>(FeedbackActivity.this.getActivity(), R.layout.spinner_item, stringList);
                    adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
                    spinnerShare.setAdapter(adapter);

                    for (String think : userFeedbackModel.getThinkList()) {
                        switch (think) {
                            case FURIOUS:
                                thinkMap.put(R.id.furious, think);
                                break;
                            case DISAPPOINTED:
                                thinkMap.put(R.id.disappointed, think);
                                break;
                            case NOT_BAD_NOT_GOOD:
                                thinkMap.put(R.id.not_bad_not_good, think);
                                break;
                            case LIKE_IT:
                                thinkMap.put(R.id.like, think);
                                break;
                            case LOVE_IT:
                                thinkMap.put(R.id.love, think);
                                break;
                        }
                    }
                } catch (JSONException e) {
                    // A response that is not valid JSON leaves the form without any options, so
                    // the error's button closes the screen.
                    popup = ErrorUtils.showGeneralError(FeedbackActivity.this, getString(R.string.failed_to_load_feedback_title), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                }

            }

            @Override
            protected void onErrorsDialogDismissed() {
                super.onErrorsDialogDismissed();

                finish();
            }

            @Override
            protected void onPostExecute() {
                // If the task produced a popup, any popup this activity already tracks is
                // dismissed first. The new one then becomes the tracked popup, so onPause can
                // still close it.
                super.onPostExecute();
                showLoading(false);
                MessagePopup popup = getPopupWindow();
                if (popup != null) {
                    if (FeedbackActivity.this.popup != null && FeedbackActivity.this.popup.isShowing()) {
                        FeedbackActivity.this.popup.dismiss();
                    }
                    FeedbackActivity.this.popup = popup;
                }
            }
        });
    }

    /**
     * In B2B mode the spinner and its label are hidden, although fetchFromServer still sets the
     * spinner's adapter. Without a screenshot, the screenshot label and image are hidden and
     * nothing is loaded.
     */
    private void initForm() {

        // if B2B the spinner should be hidden
        if (B2BConstants.isB2B(this)) {
            viewById(R.id.spnMood).setVisibility(View.GONE);
            viewById(R.id.spnMoodText).setVisibility(View.GONE);
        }

        if (!hasScreenshot) {
            viewById(R.id.txtLastScreen).setVisibility(View.GONE);
            imgLastScreen.setVisibility(View.GONE);
            return;
        }

        // getFileStreamPath resolves the name inside the app's private files directory; the image
        // is shown and encoded only if that file is there.
        final File screenshotFile = getFileStreamPath(FEEDBACK_IMAGE_NAME);

        if (screenshotFile.exists()) {
            final Bitmap bitmap = BitmapFactory.decodeFile(screenshotFile.getAbsolutePath());
            imgLastScreen.setImageBitmap(bitmap);
            imgLastScreen.requestLayout();
            // NO_WRAP keeps the Base64 text on one line, so it goes into the JSON attachments
            // array as a single string.
            encodedLastScreenImage = ImageUtils.encodeTobase64(bitmap, Base64.NO_WRAP);
        }

    }

    /**
     * An empty message blocks the request. Otherwise it builds a JSON body with the message, a
     * subject, any attachments, the selected share text and the think value, then posts it on a
     * background task.
     */
    private void performSend() {

        FeedbackActivity.log.d("perform send");
        final String message = txtMessage.getText().toString();

        if (StringUtils.isEmpty(message)) {
            // Highlights the message area in red and scrolls it into view; afterTextChanged clears
            // the highlight once text is entered.
            viewById(R.id.messageWrapper).setBackgroundColor(getResources().getColor(R.color.red_light));
            scrollView.smoothScrollTo(0, txtMessage.getTop());
            return;
        }

        showLoading(true);
        // The loading and working states are reset only on the failure path, because success
        // finishes the activity.
        setWorking(true);

        // Runs before the post, so the event is filled even if sending later fails.
        reportToAnalytics();

        final JSONObject json = new JSONObject();

        try {
            json.put("message", txtMessage.getText().toString());

            // For example, if app_name is "Scanner", the subject becomes "Scanner Release -
            // Feedback".
            String subject = getString(R.string.app_name) + " Release - Feedback";
            json.put("subject", subject);

            final JSONArray attachments = new JSONArray();
            // The screenshot always comes first in the array, then the extra image. The key is
            // omitted entirely when neither is present.
            if (hasScreenshot) {
                attachments.put(encodedLastScreenImage);
            }
            if (hasAnotherImage) {
                attachments.put(encodedAnotherImage);
            }
            if (attachments.length() > 0) {
                json.put("attachments", attachments);
            }

            json.put("share", spinnerShare.getSelectedItem().toString());
            // With no checkbox tapped this sends "None". A checked box the server gave no value
            // for maps to null, and org.json's put removes the key for a null value.
            json.put("think", thinkMap.get(currentThink));
        } catch (JSONException e) {
            // impossible!
        }

        SimpleAsyncTask.execute(new SimpleAsyncTask<Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                final ServerAPI api = new ServerAPI(ConsumerModelParser.getInstance());
                final boolean success = api.postUserFeedback(getApplicationContext(), json);
                return success;
            }

            @Override
            protected void onPostExecute(Boolean success) {

                // On failure the user stays on the form with the loading state cleared and can
                // send again.
                if (!success) {
                    popup = ErrorUtils.showGeneralError(FeedbackActivity.this, getString(R.string.failed_to_send_feedback_title), null);
                    showLoading(false);
                    setWorking(false);
                    return;
                }

                // Skips finish() if the activity is no longer active by the time the post
                // completes.
                if (!isActivityActive()) {
                    return;
                }
                finish();
            }
        });
    }

    /**
     * Fills a "Filled Feedback" event with the same share and think values that are sent, whether
     * an extra image was added, the source and last screen extras, and whether a screenshot was
     * included. Device parameters are then added.
     */
    private void reportToAnalytics() {
        final BaseAnalyticsEvent event = new BaseAnalyticsEvent("Filled Feedback");

        event.setValue("consumer_feelings", spinnerShare.getSelectedItem().toString());
        event.setValue("consumer_category", thinkMap.get(currentThink));
        event.setValue("image", hasAnotherImage ? "added" : "not_added");
        event.setValue("source", fromSource);
        event.setValue("screenshot", hasScreenshot ? "has_screenshot" : "no_screenshot");
        event.setValue("last_screen_name", lastScreenName);
        addBLEParameters(event);
    }

    /**
     * Adds battery and BLE status to analytics event
     */
    private void addBLEParameters(BaseAnalyticsEvent event) {
        // add battery status
        if (getScioDevice() != null) {
            // Battery fields are added only when the device reports an internal battery; for
            // example, a charge of 80 is stored as "80%".
            if (getScioDevice().getScioInternalBattery() != null) {
                event.setValue("battery_state_of_charge", "" + getScioDevice().getScioInternalBattery().getChargePercent() + "%");
                event.setValue("battery_health_percentage", "" + getScioDevice().getScioInternalBattery().getHealthPercent() + "%");
                event.setValue("battery_state_of_health_status", "" + getScioDevice().getScioInternalBattery().getHealthStatus());

                event.setValue("battery_charging_status", "" + getScioDevice().getScioInternalBattery().getChargingStatus());
            }
            // RSSI is added whenever a device object exists, even without battery data. The
            // connectivity status below is added in every case.
            event.setValue("ble_RSSI", getScioDevice().getRemoteRssi());
        }
        // add BLE status
        event.setValue("bt_connectivity_status", isConnected() ? "connected" : "disconnected");
    }

    private void performAddAnotherImage() {
        openImageIntent();
    }

    private void openImageIntent() {

        final List<Intent> cameraIntents = new ArrayList<>();

        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            // Setting both the component and the package makes each chooser entry launch that
            // exact camera activity.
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
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));

        startActivityForResult(chooserIntent, 1005);
    }

    /**
     * Decodes on a new thread and posts the UI update back with runOnUiThread. A camera result
     * carries a Bitmap in the "data" extra and is saved to the cache to get a file URI. A gallery
     * result is read from its content URI. Either way the URI gives the rotation, and the bitmap
     * is scaled for upload.
     */
    private void handleCapturedImage(final Intent data) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                final BitmapFactory.Options options = new BitmapFactory.Options();

                // Applies only to the gallery decode. A sample size of 4 quarters each dimension,
                // so a 4000x3000 image decodes to 1000x750.
                options.inSampleSize = 4;

                final Bitmap bitmap;
                final Uri imageURI;

                if (data.getExtras() != null && data.getExtras().get("data") != null) {
                    //taken by camera
                    bitmap = (Bitmap) data.getExtras().get("data");
                    // The saved file is used only to give the rotation lookup a URI for the camera
                    // bitmap.
                    imageURI = Uri.fromFile(saveBitmapToInternalCache(bitmap));

                } else {
                    //chosen from gallery
                    if (data.getData() == null) {
                        log.e("failed to decode bitmap image");
                        // A result with neither a "data" bitmap nor a URI leaves the extra image
                        // unset.
                        return;
                    }

                    imageURI = data.getData();

                    InputStream imageStream = null;
                    try {
                        imageStream = getContentResolver().openInputStream(imageURI);
                        bitmap = BitmapFactory.decodeStream(imageStream, null, options);
                    } catch (FileNotFoundException e) {
                        log.e("failed to decode bitmap image", e);
                        return;
                    } finally {
                        if (imageStream != null) {
                            try {
                                imageStream.close();
                            } catch (IOException e) {
                                log.e("failed to close image stream", e);
                            }
                        }
                    }
                }

                final int rotation = ImageUtils.getRotationBasedOnOrientation(FeedbackActivity.this, imageURI);

                final Bitmap scaledBitmap = ImageUtils.scaleBitmapToServer(bitmap, rotation);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        secondImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        // The preview shows the decoded bitmap, while the server gets the scaled
                        // copy encoded on the next line.
                        secondImage.setImageBitmap(bitmap);
                        secondImage.requestLayout();
                        encodedAnotherImage = ImageUtils.encodeTobase64(scaledBitmap, Base64.NO_WRAP);
                        // Set only after the encoding is done, so performSend includes the extra
                        // image only once it is ready.
                        hasAnotherImage = true;
                    }
                });
            }
        }).start();
    }

    /**
     * Writes the bitmap as JPEG at quality 100 to "scio.jpg" in the cache directory, replacing the
     * previous file each time. Write errors are logged to Crashlytics and the File is still
     * returned. The stream is flushed and closed in finally.
     */
    @NonNull
    private File saveBitmapToInternalCache(Bitmap bitmap) {
        FileOutputStream outputStream = null;
        final File file = new File(getCacheDir(), "scio.jpg");

        try {
            outputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        } catch (Exception e) {
            Crashlytics.logException(e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    Crashlytics.logException(e);
                }
            }
        }
        return file;
    }
}
