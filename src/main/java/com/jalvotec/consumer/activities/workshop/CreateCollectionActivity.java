/*
 * Creates a new workshop collection on the server, optionally with a cropped picture. Submitting
 * starts a chain of server calls: createCollection, then addEnum, then createAttribute, then done.
 * Each call runs in the background, stores its result in the shared WorkshopModel, saves it and
 * only then starts the next step. The picture comes from a camera or picker intent whose output
 * URI is kept across activity recreation. After cropping, the picture is rotated, shown and stored
 * Base64-encoded for the first request. Opening the guide from the settings menu is remembered and
 * recorded in analytics when the chain finishes.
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
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.android.serverconnection.ServerAsyncTask;
import com.jalvotec.common.model.CollectionAttributeModel;
import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.common.model.EnumModel;
import com.jalvotec.common.settings.ContextualSettingsItem;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.common.widgets.FadingTextView;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseScioAwareActivity;
import com.jalvotec.consumer.communication.CPAsyncTask;
import com.jalvotec.consumer.logging.LogglyProvider;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.model.WorkshopModel;
import com.jalvotec.consumer.popups.WorkshopWelcomePopup;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.utils.ImageUtils;
import com.soundcloud.android.crop.Crop;

import java.io.File;

public class CreateCollectionActivity extends BaseScioAwareActivity {

    private String encodedImage = null;
    private TextView imageDescription;
    private ImageView cameraImage;
    private ImageView imageView;
    private EditText name;
    private FadingTextView tooltipText;
    private Uri outputFileUri;
    private WorkshopModel workshopModel;

    /**
     * Set when the guide popup is opened from the contextual settings; done() reads it.
     */
    private boolean isGuideWatched = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All later steps store their results in this model, so if the repository has none, a
        // fresh one is created and saved.
        workshopModel = (WorkshopModel) Repository.getInstance().get(this, "workshop");
        if (workshopModel == null) {
            LogglyProvider.e("workshop model is null. creating a new copy. BUG");

            workshopModel = new WorkshopModel();
            workshopModel.save(getActivity());
        }
        setContentView(R.layout.activity_create_workshop_collection);
        setupUI();
        initName();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // The URI for the pending camera image is saved so that it is still there if the activity
        // is recreated while the picker is open.
        out.putParcelable("outputFileUri", outputFileUri);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        outputFileUri = savedInstanceState.getParcelable("outputFileUri");
    }

    @Override
    public void clickHandler(View view) {
        switch (view.getId()) {


            case R.id.add:
                createCollection();
                break;
            case R.id.imageView:
            case R.id.editIcon:
            case R.id.camera:
                // The returned URI is where the captured image will be found; onActivityResult
                // passes it on to handleCameraImage.
                outputFileUri = ImageUtils.openImageIntent(this);
                break;

            default:
                super.clickHandler(view);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent imageReturnedIntent) {
        // A successful result for request 1005 goes to ImageUtils.handleCameraImage together with
        // the saved output URI.
        if (requestCode == 1005 && resultCode == RESULT_OK) {
            ImageUtils.handleCameraImage(this, imageReturnedIntent,
                    outputFileUri);
        } else if (requestCode == Crop.REQUEST_CROP) {

            // Crop results are handled whatever their result code, because handleCrop branches on
            // it itself; a cancelled crop does nothing.
            handleCrop(resultCode, imageReturnedIntent);

        } else {
            super.onActivityResult(requestCode, resultCode,
                    imageReturnedIntent);
        }
    }

    private void createCollection() {


        // A name that is empty after trimming shows an error on the field, and no server call is
        // made.
        if (StringUtils.isEmpty(name.getText().toString().trim())) {
            name.setError(getString(R.string.mandatory_field));
            return;
        }
        setWorking(true);
        showLoading(true);

        SimpleAsyncTask.execute(new CPAsyncTask(this, getString(R.string.failed_to_create_applet)) {

            private String collectionName;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The trimmed name is captured once before the background call, so doInBackground
                // does not read the view.
                collectionName = name.getText().toString().trim();
            }

            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                ServerAPI serverAPI = new ServerAPI(ConsumerModelParser.getInstance());
                // encodedImage stays null unless a crop succeeded, so a collection can be created
                // without a picture.
                BaseServerResponse resp = serverAPI.addCollection(getApplicationContext(), collectionName, "", true, encodedImage, null, getPrefs().getSCiOId());

                return resp;
            }

            @Override
            protected void onSuccess(BaseServerResponse response) {
                CollectionModel model = (CollectionModel) response.getModel();
                workshopModel.setCollectionModel(model);
                workshopModel.save(CreateCollectionActivity.this);
                // Only a successful collection creation starts the enum step; a failure stops the
                // chain here.
                addEnum();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                showLoading(false);
                setWorking(false);
            }
        });
    }

    private void createAttribute() {
        setWorking(true);
        showLoading(true);

        SimpleAsyncTask.execute(new CPAsyncTask(this, getString(R.string.failed_to_create_applet)) {


            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                // Describes a mandatory, groupable enumeration attribute named "MiniApplet"; it is
                // bound to the enum from addEnum and added to the collection from
                // createCollection, so both earlier steps must have succeeded.
                CollectionAttributeModel model = new CollectionAttributeModel();
                model.setMandatory(true);
                model.setType("Enumeration");
                model.setName("MiniApplet");
                model.setGroupable(true);
                model.setEnumId(workshopModel.getEnumModel().getId());
                ServerAPI serverAPI = new ServerAPI(ConsumerModelParser.getInstance());
                BaseServerResponse resp = serverAPI.addAttribute(getApplicationContext(), workshopModel.getCollectionModel().getId(), model);

                return resp;
            }

            @Override
            protected void onSuccess(BaseServerResponse response) {
                CollectionAttributeModel model = (CollectionAttributeModel) response.getModel();
                // The new attribute is added only to the local collection model; done() saves it
                // together with the collection list.
                workshopModel.getCollectionModel().addAttribute(model);
                done();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                showLoading(false);
                setWorking(false);
            }
        });
    }

    /**
     * Final step: it switches off the create-collection coach mark and adds the new collection to
     * the workshop's list. It then saves, records guide viewing for this collection if it
     * happened, and opens CreateItemActivity flagged as a new collection.
     */
    private void done() {
        getPrefs().setShowCreateCollectionCoachMark(false);
        workshopModel.getCollectionsModel().add(workshopModel.getCollectionModel());
        workshopModel.save(this);
        if (isGuideWatched) {
            AnalyticsPrefs analyticsPrefs = new AnalyticsPrefs(this);
            analyticsPrefs.setWorkshopGuideWatched(workshopModel.getCollectionModel(), true);
        }
        Intent intent = new Intent(this, CreateItemActivity.class);
        intent.putExtra("isNewCollection", true);

        startActivity(intent);
        // Finishing removes this screen, so going back from CreateItemActivity does not return to
        // a finished form.
        finish();
    }

    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {

            // Reads the crop output from the file "cropped" in the app cache directory.
            File file = new File(getCacheDir(), "cropped");
            int rotate = ImageUtils.getRotationBasedOnOrientation(this, Uri.fromFile(file));
            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            // The rotation is applied by copying the bitmap through the matrix; e.g. a 90-degree
            // rotation turns a 400x300 image into 300x400.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            imageView.setImageBitmap(bitmap);
            imageView.requestLayout();
            viewById(R.id.editIcon).setVisibility(View.VISIBLE);
            imageDescription.setVisibility(View.GONE);
            cameraImage.setVisibility(View.GONE);

            // NO_WRAP produces a single line of Base64 without line breaks, which is sent as the
            // collection image.
            encodedImage = ImageUtils.encodeTobase64(bitmap, Base64.NO_WRAP);

        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void addEnum() {
        setWorking(true);
        showLoading(true);

        ServerAsyncTask.execute(new CPAsyncTask(this, getString(R.string.failed_to_create_applet)) {

            @Override
            protected BaseServerResponse doInBackground(Void... voids) {

                EnumModel model = new EnumModel();
                // Creates an enum named "Custom"; its id is later used by the MiniApplet
                // attribute.
                model.setName("Custom");
                BaseServerResponse resp = new ServerAPI(ConsumerModelParser.getInstance()).addEnum(CreateCollectionActivity.this, model);
                return resp;
            }

            @Override
            protected void onSuccess(BaseServerResponse response) {
                EnumModel enumModel = (EnumModel) response.getModel();
                workshopModel.setEnumModel(enumModel);
                workshopModel.save(CreateCollectionActivity.this);
                // Only after the enum has been stored in the workshop model can createAttribute
                // read its id.
                createAttribute();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                setWorking(false);
                showLoading(false);
            }
        });


    }

    private void setupUI() {
        imageDescription = (TextView) viewById(R.id.imageDescription);
        cameraImage = (ImageView) viewById(R.id.camera);
        imageView = (ImageView) viewById(R.id.imageView);
        name = (EditText) viewById(R.id.editText);
        tooltipText = (FadingTextView) viewById(R.id.tooltipText);
    }

    private void initName() {
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // The add button is enabled only while the trimmed name is not empty, so
                // createCollection's own empty check mostly guards against a click that arrives
                // before any text has been typed.
                if (StringUtils.isEmpty(name.getText().toString().trim())) {
                    viewById(R.id.add).setEnabled(false);
                } else {
                    viewById(R.id.add).setEnabled(true);
                }
                // Each edit switches the tooltip to the confirmation bubble and text and removes
                // its icons.
                viewById(R.id.tooltip).setBackgroundResource(R.drawable.bubble_center_small);
                tooltipText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                tooltipText.setText(R.string.workshop_create_mini_applet_great);
            }
        });
    }

    @Override
    public void setupContextualSettings() {

        // Adds a menu entry that opens the workshop guide popup and sets isGuideWatched, which
        // done() records in analytics prefs.
        ContextualSettingsItem item = new ContextualSettingsItem(R.drawable.menu_icon_feedback, getString(R.string.contexual_settings_workshop_guide), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WorkshopWelcomePopup workshopCreateCollectionGuide = new WorkshopWelcomePopup(CreateCollectionActivity.this, getRootView(), false);
                workshopCreateCollectionGuide.show();
                isGuideWatched = true;
            }
        });

        getTitleBarView().addContextualSettingsItem(item);
        super.setupContextualSettings();
    }


}
