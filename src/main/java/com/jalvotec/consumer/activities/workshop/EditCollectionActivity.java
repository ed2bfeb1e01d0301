/*
 * Lets the user rename a workshop collection, replace its photo or delete it. The collection comes
 * from the workshop model in the shared repository. Edits to the name or a newly cropped photo set
 * isChanged, and the add button then either closes the screen without a request or sends the edit
 * on a background task. After a successful edit or delete the workshop model is updated and saved,
 * and the screen finishes with a result code the caller can tell apart: 1008 for an edit, 1000 for
 * a delete. Deletion also builds an analytics event from the scan counts of the workshop's samples
 * before the collection is cleared.
 */
package com.jalvotec.consumer.activities.workshop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.common.model.EnumItemModel;
import com.jalvotec.common.model.EnumModel;
import com.jalvotec.common.model.SampleModel;
import com.jalvotec.common.settings.ContextualSettingsItem;
import com.jalvotec.common.ui.ImageFetcher;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseScioAwareActivity;
import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;
import com.jalvotec.consumer.communication.CPAsyncTask;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.model.WorkshopModel;
import com.jalvotec.consumer.popups.WorkshopWelcomePopup;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.utils.ImageUtils;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.List;

public class EditCollectionActivity extends BaseScioAwareActivity {
    private WorkshopModel workshopModel;

    private ImageView imageView;
    private TextView imageDescription;
    private EditText name;

    /**
     * Base64 of the newly cropped photo; null when the photo was not replaced, and sent as is with
     * the edit.
     */
    private String encodedImage = null;
    /**
     * Picker or camera output URI, saved and restored with the instance state so the image result
     * can be handled after the activity is recreated.
     */
    private Uri outputFileUri;
    private ImageView image;

    /**
     * Set on the first IME Done action; the listener never consumes the action.
     */
    private boolean isCollectionNameSet = false;
    /**
     * True once the name differs from the stored one or a new photo was cropped; it is not reset
     * if the name is edited back.
     */
    private boolean isChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The model must be loaded and the layout set before initUI, which reads both.
        handleIntentParameters();
        setContentView(R.layout.activity_edit_workshop_collection);
        initUI();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the URI if the activity is recreated while the camera app is in front.
        outState.putParcelable("outputFileUri", outputFileUri);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        outputFileUri = savedInstanceState.getParcelable("outputFileUri");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1005: image picked or taken with the camera
        if (requestCode == 1005 && resultCode == RESULT_OK) {
            // A picked or captured image goes to ImageUtils; a 1005 result that is not OK falls
            // through to the base class.
            ImageUtils.handleCameraImage(this, data, outputFileUri);
        } else if (requestCode == Crop.REQUEST_CROP) {
            // Crop results are routed for every result code; handleCrop acts only on success or
            // error.
            handleCrop(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void clickHandler(View view) {
        switch (view.getId()) {
            case R.id.imageView:
            case R.id.camera:
                outputFileUri = ImageUtils.openImageIntent(this);
                break;
            case R.id.delete:
                // Deletion runs only from this popup's confirm button; the other listener is null.
                showMessagePopup(R.string.workshop_edit_collection_delete_title, R.string.workshop_edit_collection_delete_message, R.string.workshop_edit_collection_delete_ok_button, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteCollection();
                    }
                }, null, true);
                break;
            case R.id.add:
                editCollection();
                break;
            default:
                super.clickHandler(view);
        }
    }

    private void editCollection() {
        // With nothing to save, the screen closes without a request and without setting a result,
        // so the caller sees the default RESULT_CANCELED.
        if (!isChanged) {
            finish();
            return;
        }

        setWorking(true);
        showLoading(true);

        SimpleAsyncTask.execute(new CPAsyncTask(EditCollectionActivity.this, getString(R.string.failed_to_edit_applet_title)) {

            private String name;

            @Override
            protected void onPreExecute() {
                // The name is read in onPreExecute, before doInBackground, and that value is the
                // one sent.
                name = EditCollectionActivity.this.name.getText().toString().trim();
            }

            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                final ServerAPI serverAPI = new ServerAPI(ConsumerModelParser.getInstance());
                // encodedImage is null unless a new photo was cropped.
                return serverAPI.editCollection(EditCollectionActivity.this.getApplicationContext(), workshopModel.getCollectionModel().getId(), name, encodedImage);
            }

            @Override
            protected void onSuccess(BaseServerResponse serverResponse) {
                final CollectionModel collectionModel = (CollectionModel) serverResponse.getModel();
                // Only the photo URL is copied onto the current collection here; the matching
                // entry in the collections list gets both the returned name and the photo URL.
                workshopModel.getCollectionModel().setPhoto(collectionModel.getPhotoUrl());

                // update collectionsModel
                for (CollectionModel collection : workshopModel.getCollectionsModel().getCollections()) {
                    // The match uses CollectionModel.equals and stops at the first hit; if no
                    // entry matches, the list is left unchanged.
                    if (collection.equals(collectionModel)) {
                        collection.setName(collectionModel.getName());
                        collection.setPhoto(collectionModel.getPhotoUrl());
                        break;
                    }
                }

                workshopModel.save(EditCollectionActivity.this);

                // Result code 1008 tells the caller that the collection was updated; the intent
                // carries no extras.
                final Intent data = new Intent();
                // 1008: collection updated
                setResult(1008, data);

                finish();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                showLoading(false);
                setWorking(false);
            }
        });
    }

    private void deleteCollection() {
        setWorking(true);
        showLoading(true);

        SimpleAsyncTask.execute(new CPAsyncTask(EditCollectionActivity.this, getString(R.string.failed_to_delete_applet_title)) {
            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                final ServerAPI serverAPI = new ServerAPI(ConsumerModelParser.getInstance());
                return serverAPI.deleteCollection(EditCollectionActivity.this.getApplicationContext(), workshopModel.getCollectionModel().getId());
            }

            @Override
            protected void onSuccess(BaseServerResponse serverResponse) {
                // The event is built before the collection is cleared, because
                // reportCollectionDeleted reads the current collection's photo URL and would fail
                // once it is null.
                reportCollectionDeleted("mini_applet_editor");

                // Removes the collection from the list, clears the current one and saves, then
                // returns result code 1000.
                workshopModel.getCollectionsModel().getCollections().remove(workshopModel.getCollectionModel());
                workshopModel.setCollectionModel(null);
                workshopModel.save(EditCollectionActivity.this);

                // 1000: collection deleted
                setResult(1000);
                finish();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                showLoading(false);
                setWorking(false);
            }

        });
    }

    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            // Other codes, such as a cancelled crop, leave the current photo and isChanged as they
            // were.
            handleCropSuccess();
        } else if (resultCode == Crop.RESULT_ERROR) {
            handleCropFailed(result);
        }
    }

    private void handleCropFailed(Intent result) {
        Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
    }

    private void handleCropSuccess() {
        // Reads the cropped image from the "cropped" file in the cache directory and rotates it by
        // the angle taken from its orientation, for example 90 for a camera shot stored sideways.
        final File temp = new File(getCacheDir(), "cropped");

        final int cameraOrientation = ImageUtils.getRotationBasedOnOrientation(this, Uri.fromFile(temp));

        final Matrix matrix = new Matrix();

        matrix.postRotate(cameraOrientation);

        final Bitmap bitmapToCrop1 = BitmapFactory.decodeFile(temp.getPath());

        final Bitmap bitmapToCrop = Bitmap.createBitmap(bitmapToCrop1, 0, 0, bitmapToCrop1.getWidth(), bitmapToCrop1.getHeight(), matrix, true);

        // Shows the new photo in place of the description text and marks the screen as changed, so
        // the add button will send it.
        imageView.setImageBitmap(bitmapToCrop);
        imageView.requestLayout();
        viewById(R.id.editIcon).setVisibility(View.VISIBLE);
        imageDescription.setVisibility(View.GONE);

        // base 64 image
        encodedImage = ImageUtils.encodeTobase64(bitmapToCrop, Base64.NO_WRAP);

        isChanged = true;
    }

    private void initUI() {
        imageDescription = (TextView) viewById(R.id.imageDescription);
        image = (ImageView) viewById(R.id.camera);
        imageView = (ImageView) viewById(R.id.imageView);

        // An existing photo is loaded from its URL, with the default icon passed for both drawable
        // arguments, and the description is hidden, as it is after a crop.
        if (!StringUtils.isEmpty(workshopModel.getCollectionModel().getPhotoUrl())) {
            ImageFetcher.fetch(this, workshopModel.getCollectionModel().getPhotoUrl(), imageView, R.drawable.home_default_icon, R.drawable.home_default_icon);
            viewById(R.id.editIcon).setVisibility(View.VISIBLE);
            imageDescription.setVisibility(View.GONE);
        }

        name = (EditText) viewById(R.id.editText);

        name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false in every case lets the default Done handling, such as closing
                // the keyboard, go ahead.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (isCollectionNameSet) {
                        return false;
                    }

                    isCollectionNameSet = true;
                }
                return false;
            }
        });

        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // A blank name disables the add button, and a trimmed name that differs from the
                // stored one sets isChanged.
                if (StringUtils.isEmpty(name.getText().toString().trim())) {
                    viewById(R.id.add).setEnabled(false);
                } else {
                    viewById(R.id.add).setEnabled(true);
                }

                if (!name.getText().toString().trim().equals(workshopModel.getCollectionModel().getName())) {
                    isChanged = true;
                }

            }
        });

        // Set after the watcher is attached, so the watcher runs once for the stored name: it
        // enables the add button for a non-blank name and leaves isChanged false because the text
        // matches.
        name.setText(workshopModel.getCollectionModel().getName());
    }


    private void handleIntentParameters() {
        // Loads the workshop shared between the workshop screens under the key "workshop".
        workshopModel = (WorkshopModel) Repository.getInstance().get(this, "workshop");
    }

    /**
     * Fills a "delete applet event" with counts from the workshop: items, items with a photo, and
     * the total, average, maximum and minimum scans per sample, where a sample's scans are its
     * records. For example, samples with 3, 5 and 1 records give total 9, average 3, max 5 and min
     * 1.
     */
    private void reportCollectionDeleted(String trigger) {
        final List<SampleModel> samples = workshopModel.getSamples();

        final BaseAnalyticsEvent baseAnalyticsEvent = new BaseAnalyticsEvent("delete applet event");

        baseAnalyticsEvent.setValue("num_of_items", workshopModel.getEnumModel().getEnumItemModels().size());
        baseAnalyticsEvent.setValue("num_of_total_scans", getTotalNumberOfScans(samples));
        // Integer division, guarded against null or empty samples; 7 scans over 2 samples give 3,
        // and no samples give 0.
        baseAnalyticsEvent.setValue("average_num_of_scans", samples != null && samples.size() > 0 ? getTotalNumberOfScans(samples) / (samples.size()) : 0);
        baseAnalyticsEvent.setValue("max_num_of_scans", getMaximumNumberOfScans(samples));
        baseAnalyticsEvent.setValue("min_num_of_scans", getMinimumNumberOfScans(samples));
        baseAnalyticsEvent.setValue("num_of_images", getNumberOfItemsWithImage(workshopModel.getEnumModel()));
        // Records whether the collection being deleted has a photo URL.
        baseAnalyticsEvent.setValue("applet_image", StringUtils.isEmpty(workshopModel.getCollectionModel().getPhotoUrl()) ? "no_image" : "has_image");
        baseAnalyticsEvent.setValue("trigger", trigger);
    }

    private int getNumberOfItemsWithImage(EnumModel enumModel) {
        // Counts the items whose photo string is not empty.
        int q = 0;

        for (EnumItemModel enumItem : enumModel.getEnumItemModels()) {
            if (!StringUtils.isEmpty(enumItem.getPhoto())) {
                q++;
            }
        }

        return q;
    }

    private int getMaximumNumberOfScans(List<SampleModel> samples) {
        // Starts at -1, so null or empty samples yield -1.
        int max = -1;

        if (samples == null) {
            return max;
        }

        for (SampleModel sampleModel : samples) {
            if (max < sampleModel.getRecordsModel().getRecords().size()) {
                max = sampleModel.getRecordsModel().getRecords().size();
            }
        }

        return max;
    }

    private int getMinimumNumberOfScans(List<SampleModel> samples) {
        // Starts at Integer.MAX_VALUE, which null or empty samples return unchanged.
        int min = Integer.MAX_VALUE;

        if (samples == null) {
            return min;
        }

        for (SampleModel sampleModel : samples) {
            if (min > sampleModel.getRecordsModel().getRecords().size()) {
                min = sampleModel.getRecordsModel().getRecords().size();
            }
        }

        return min;
    }

    private int getTotalNumberOfScans(List<SampleModel> samples) {
        // Sums record counts over all samples; null samples give 0.
        int q = 0;

        if (samples == null) {
            return q;
        }

        for (SampleModel sampleModel : samples) {
                q += sampleModel.getRecordsModel().getRecords().size() ;
        }

        return q;
    }

    @Override
    public void setupContextualSettings(){
        // Adds a workshop guide entry to the title bar. Choosing it shows the welcome popup and
        // marks the guide as watched for the current collection.
        final ContextualSettingsItem contexualSettingsItem = new ContextualSettingsItem(R.drawable.menu_icon_feedback, getString(R.string.contexual_settings_workshop_guide), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final WorkshopWelcomePopup popup = new WorkshopWelcomePopup(EditCollectionActivity.this, getRootView(), false);
                popup.show();
                new AnalyticsPrefs(EditCollectionActivity.this).setWorkshopGuideWatched(workshopModel.getCollectionModel(), true);
            }
        });
        getTitleBarView().addContextualSettingsItem(contexualSettingsItem);
        super.setupContextualSettings();
    }
}
