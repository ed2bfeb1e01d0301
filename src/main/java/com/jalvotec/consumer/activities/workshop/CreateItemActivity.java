/*
 * Lets the user add a new item to the current workshop's enumeration, with an optional photo. The
 * workshop model is read from the shared repository at start, the name field enables or disables
 * the add button, and a chosen photo goes from the picker through the crop step into a Base64
 * string. On add, the name is checked against the existing items and then sent to the server with
 * that string on a background task. On success the returned item is stored in the workshop model,
 * the model is saved, the item editor opens and this screen finishes.
 */
package com.jalvotec.consumer.activities.workshop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.common.model.EnumItemModel;
import com.jalvotec.common.model.SampleModel;
import com.jalvotec.common.settings.ContextualSettingsItem;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseScioAwareActivity;
import com.jalvotec.consumer.communication.CPAsyncTask;
import com.jalvotec.consumer.config.C;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.model.WorkshopModel;
import com.jalvotec.consumer.popups.WorkshopWelcomePopup;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.utils.ImageUtils;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CreateItemActivity extends BaseScioAwareActivity {

    /**
     * Shared workshop state from the repository; it must be loaded before initUI, which reads its
     * samples to pick the background color.
     */
    private WorkshopModel workshopModel;
    private View main;
    private ImageView imageView;

    private EditText name;

    /**
     * Base64 of the last cropped photo, sent with the new item; it stays null when no photo was
     * chosen.
     */
    private String encodedImage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: initUI reads workshopModel, and handleNameChanged needs the name field
        // that initUI looks up.
        handleIntentParameters();
        initUI();
        handleNameChanged();
    }

    /**
     * Target of the camera or picker intent, kept through the saved instance state so the image
     * result can still be handled after the activity is rebuilt.
     */
    private Uri outputFileUri;
    /**
     * Passed unchanged to ItemEditorActivity.
     */
    private boolean isNewCollection = false;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without this the URI would be lost if the activity is recreated while the camera app is
        // in front.
        outState.putParcelable("outputFileUri", outputFileUri);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        outputFileUri = savedInstanceState.getParcelable("outputFileUri");

    }

    @Override
    public void clickHandler(View view) {
        switch (view.getId()){
            case R.id.camera:
            case R.id.imageView:
            case R.id.editIcon:
                // All three image views open the same chooser, and the returned URI is held for
                // the result callback.
                outputFileUri = ImageUtils.openImageIntent(this);
                break;
            case R.id.add:
                createItem();
                break;
            default:
                super.clickHandler(view);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1005: image picked or taken with the camera
        if (requestCode == 1005 && resultCode == RESULT_OK) {
            ImageUtils.handleCameraImage(this, data, outputFileUri);
        } else if (requestCode == Crop.REQUEST_CROP) {
            // Crop results are routed for every result code; handleCrop acts only on success or
            // error.
            handleCrop(resultCode, data);
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    private void createItem() {
        // check if name already taken
        List<EnumItemModel> enumItemModels =  workshopModel.getEnumModel().getEnumItemModels();

        // The check is an exact, case-sensitive match on the trimmed input, so "Apple " collides
        // with "Apple" but "apple" does not.
        for(EnumItemModel enumItemModel : enumItemModels) {
            if(enumItemModel.getName().equals(name.getText().toString().trim())) {
                name.setError(getString(R.string.workshop_create_item_already_exists));
                return;
            }
        }

        // Both states are cleared again in onPostExecute.
        setWorking(true);
        showLoading(true);

        SimpleAsyncTask.execute(new CPAsyncTask(CreateItemActivity.this, getString(R.string.failed_to_create_item_title)) {

            // Captured when the task object is built on the click, so later edits to the field do
            // not change what is sent or stored.
            private String itemName = name.getText().toString().trim();

            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                // A null value list is replaced by an empty one before the enum model goes out
                // with the request.
                if(workshopModel.getEnumModel().getValues() == null) {
                    workshopModel.getEnumModel().setValues(new ArrayList<>());
                }

                final ServerAPI serverAPI = new ServerAPI(ConsumerModelParser.getInstance());
                return serverAPI.addEnumItem(CreateItemActivity.this.getApplicationContext(), workshopModel.getCollectionModel().getId(), workshopModel.getEnumModel(), itemName, encodedImage);
            }

            @Override
            protected void onSuccess(BaseServerResponse serverResponse) {
                // The name is added locally only after the server accepted the item, and the
                // returned model is then handed to done.
                workshopModel.getEnumModel().add(itemName);
                done((EnumItemModel) serverResponse.getModel());
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                showLoading(false);
                setWorking(false);
            }
        });
    }

    private void done(EnumItemModel enumItemModel) {
        // The returned item is tied to the current enum by id, appended to its item list and made
        // the selected item. The whole workshop model is saved before the editor opens, so the
        // editor can read it back.
        enumItemModel.setEnumId(workshopModel.getEnumModel().getId());
        workshopModel.getEnumModel().getEnumItemModels().add(enumItemModel);
        workshopModel.setEnumItemModel(enumItemModel);
        workshopModel.save(this);

        Intent i = new Intent();

        i.setClass(this, ItemEditorActivity.class);
        i.putExtra("isNewCollection", isNewCollection);

        // The editor is started before finish, so it takes this screen's place; the caller gets
        // RESULT_OK with an empty intent.
        startActivity(i);

        Intent data = new Intent();

        setResult(RESULT_OK, data);
        finish();
    }

    private void handleCrop(int resultCode, Intent result) {
        // Any other result code, such as a cancelled crop, is ignored and leaves the previous
        // photo.
        if (resultCode == RESULT_OK) {
            handleCropSuccess();
        } else if (resultCode == Crop.RESULT_ERROR) {
            handleCropError(result);
        }
    }

    private void handleCropError(Intent result) {
        Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
    }

    private void handleCropSuccess() {

        // Reads the crop output from the file named "cropped" in the cache directory.
        final File temp = new File(getCacheDir(), "cropped");

        // The rotation read from the image's orientation is applied through a matrix, so an image
        // stored sideways (rotation 90) is shown upright; the filter flag smooths the rotated
        // pixels.
        final int cameraOrientation = ImageUtils.getRotationBasedOnOrientation(this, Uri.fromFile(temp));

        final Matrix matrix = new Matrix();

        matrix.postRotate(cameraOrientation);

        final Bitmap bitmapToCrop1 = BitmapFactory.decodeFile(temp.getPath());

        final Bitmap bitmapToCrop = Bitmap.createBitmap(bitmapToCrop1, 0, 0, bitmapToCrop1.getWidth(), bitmapToCrop1.getHeight(), matrix, true);

        imageView.setImageBitmap(bitmapToCrop);
        imageView.requestLayout();

        // Shows the edit icon and keeps the rotated bitmap as Base64 without line breaks (NO_WRAP)
        // for the request.
        viewById(R.id.editIcon).setVisibility(View.VISIBLE);
        // base 64 image
        encodedImage = ImageUtils.encodeTobase64(bitmapToCrop, Base64.NO_WRAP);
    }

    private void handleNameChanged() {
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The add button is enabled only when the trimmed name is not empty, and every
                // edit clears the duplicate-name error set by createItem.
                if (StringUtils.isEmpty(name.getText().toString().trim())) {
                    viewById(R.id.add).setEnabled(false);
                } else {
                    viewById(R.id.add).setEnabled(true);
                }

                name.setError(null);

            }
        });
    }

    private void initUI() {
        setContentView(R.layout.activity_create_workshop_item);

        final List<SampleModel> samples = workshopModel.getSamples();

        final int sampleSize = samples != null ? samples.size() : 0;

        main = viewById(R.id.main);

        // mutate gives this view its own drawable state, so changing the color does not recolor
        // other views that share the same background resource.
        final LayerDrawable drawable = (LayerDrawable) main.getBackground();

        drawable.mutate();

        final GradientDrawable gDrawable = (GradientDrawable) drawable.findDrawableByLayerId(R.id.bg);

        // The color is picked by sample count, so a workshop with no samples uses the first entry
        // of C.Workshop.COLORS.
        gDrawable.setColor(C.Workshop.COLORS[sampleSize]);

        imageView = (ImageView) viewById(R.id.imageView);
        name = (EditText)viewById(R.id.editText);

    }


    private void handleIntentParameters() {
        // Loads the workshop shared between the workshop screens under the key "workshop"; changes
        // made here reach those screens through workshopModel.save.
        workshopModel = (WorkshopModel) Repository.getInstance().get(this, "workshop");
        isNewCollection = getIntent().getBooleanExtra("isNewCollection", false);
    }

    @Override
    public void setupContextualSettings(){
        // Adds a workshop guide entry to the title bar menu. Choosing it shows the welcome popup
        // and records the guide as watched for the current collection.
        final ContextualSettingsItem contexualSettingsItem = new ContextualSettingsItem(R.drawable.menu_icon_feedback, getString(R.string.contexual_settings_workshop_guide), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final WorkshopWelcomePopup popup = new WorkshopWelcomePopup(CreateItemActivity.this, getRootView(), false);
                popup.show();
                new AnalyticsPrefs(CreateItemActivity.this).setWorkshopGuideWatched(workshopModel.getCollectionModel(), true);
            }
        });
        getTitleBarView().addContextualSettingsItem(contexualSettingsItem);
        super.setupContextualSettings();
    }
}
