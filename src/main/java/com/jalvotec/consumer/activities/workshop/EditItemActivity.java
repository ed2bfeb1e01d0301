/*
 * Screen for renaming, re-photographing or deleting one item of a workshop collection, working on
 * the WorkshopModel shared through Repository under the key "workshop". A new photo comes from
 * ImageUtils' chooser, passes through the Crop activity and is kept as a base64 string. Add sends
 * the name and image to the server, and Delete removes the item there. After either server call
 * succeeds, the local model is updated and saved, then handleChanged deletes the collection's
 * models one at a time, fetching and deleting until its model count reaches zero, before the
 * screen finishes. Errors in that chain show a popup, and an unauthorized response logs the user
 * out.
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
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotec.android.common.model.BaseErrorModel;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.android.serverconnection.ServerAsyncTask;
import com.jalvotec.common.exceptions.ServerApiException;
import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.common.model.CollectionsModel;
import com.jalvotec.common.model.EnumItemModel;
import com.jalvotec.common.model.ModelsNameModel;
import com.jalvotec.common.model.RecordModel;
import com.jalvotec.common.settings.ContextualSettingsItem;
import com.jalvotec.common.ui.ImageFetcher;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseScioAwareActivity;
import com.jalvotec.consumer.communication.CPAsyncTask;
import com.jalvotec.consumer.config.C;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.model.WorkshopModel;
import com.jalvotec.consumer.popups.MessagePopup;
import com.jalvotec.consumer.popups.WorkshopWelcomePopup;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.utils.ErrorUtils;
import com.jalvotec.consumer.utils.ImageUtils;
import com.jalvotec.consumer.utils.Utils;
import com.crashlytics.android.Crashlytics;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EditItemActivity extends BaseScioAwareActivity {

    private static final Logger log = Logger.getLogger(EditItemActivity.class).setLogLevel(1);
    private View main;
    private WorkshopModel workshopModel;
    private TextView collectionName;
    /**
     * Index into C.Workshop.COLORS, read from the intent extra "colorIndex" with a default of 0;
     * it tints the screen background.
     */
    private int colorIndex = 0;
    private EditText name;
    /**
     * Base64 of the cropped, rotated photo; it stays null unless a crop succeeded, and it is sent
     * with the edit request.
     */
    private String encodedImage = null;
    /**
     * Destination Uri for the image intent; it is written to the saved instance state so it
     * survives the activity being recreated while the chooser or camera is open.
     */
    private Uri outputFileUri;
    private MessagePopup popup;
    /**
     * Set by a name that differs from the stored one or by a successful crop; while false, Add
     * only closes the screen without a server call.
     */
    private boolean isChanged = false;
    private ImageView collectionImage, imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The model must be loaded before initUI, which reads the collection and item from it.
        handleIntentParameters();
        setContentView(R.layout.activity_edit_workshop_item);
        initUI();
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissPopup();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful result for request code 1005 goes to ImageUtils with the stored
        // outputFileUri; a crop result, successful or not, goes to handleCrop, and anything else
        // goes to the base class.
        if (requestCode == 1005 && resultCode == RESULT_OK) {
            ImageUtils.handleCameraImage(this, data, outputFileUri);
        } else if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("outputFileUri", outputFileUri);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the Uri under the same key used in onSaveInstanceState, so a result arriving
        // after recreation still finds the image location.
        outputFileUri = savedInstanceState.getParcelable("outputFileUri");
    }

    @Override
    public void clickHandler(View view) {
        switch (view.getId()) {
            case R.id.delete:
                // Deletion only starts from the popup's confirm button; the popup is kept in the
                // field so onPause can dismiss it.
                popup = showMessagePopup(R.string.workshop_edit_item_delete_title, R.string.workshop_edit_item_delete_message, R.string.workshop_edit_item_delete_ok_button, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteItem();
                    }
                }, null, true);
                break;
            case R.id.add:
                editItem();
                break;
            case R.id.imageView:
            case R.id.camera:
                // Both the image and the camera button open the image chooser; the returned Uri is
                // kept for onActivityResult.
                outputFileUri = ImageUtils.openImageIntent(EditItemActivity.this);
                break;
            default:
                super.clickHandler(view);
                break;
        }
    }

    /**
     * Deletes the item on the server, then in a background task drops its records, lowers the
     * collection's sample count, removes the item from the enum, recolors the remaining records
     * and saves, finishing through handleChanged with result code 1010.
     */
    private void deleteItem() {
        // The screen stays busy and loading until the task's onPostExecute clears both.
        setWorking(true);
        showLoading(true);
        SimpleAsyncTask.execute(new CPAsyncTask(this, getString(R.string.failed_to_delete_item_title)) {
            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                return new ServerAPI(ConsumerModelParser.getInstance()).
                        deleteEnumItem(getApplicationContext(), workshopModel.getCollectionModel().getId(), workshopModel.getEnumItemModel());
            }

            @Override
            protected void onSuccess(BaseServerResponse result) {
                SimpleAsyncTask.execute(new SimpleAsyncTask<Object>() {

                    @Override
                    protected Object doInBackground(Void... params) {
                        // Matching records are gathered first and removed afterwards, because
                        // removing from the list inside a for-each over it would throw
                        // ConcurrentModificationException.
                        List<RecordModel> rr = new ArrayList<>();
                        for (RecordModel recordModel : workshopModel.getRecordsModel().getRecords()) {
                            if (recordModel.getSampleName().equals(workshopModel.getEnumItemModel().getName())) {
                                rr.add(recordModel);
                            }
                        }
                        workshopModel.getRecordsModel().getRecords().removeAll(rr);
                        CollectionsModel collections = workshopModel.getCollectionsModel();
                        //Deleting sample from collection
                        CollectionModel c = collections.getCollections().get(collections.getCollections().indexOf(workshopModel.getCollectionModel()));
                        c.setSampleCount(c.getSampleCount() - 1);
                        workshopModel.setCollectionsModel(collections);
                        workshopModel.getEnumModel().getEnumItemModels().remove(workshopModel.getEnumItemModel());
                        // Colors are reassigned by position: a record whose sample name matches
                        // the item at index i takes COLORS[i]. Example: after removing B from [A,
                        // B, C], C moves to index 1 and its records take COLORS[1].
                        for (RecordModel recordModel : workshopModel.getRecordsModel().getRecords()) {
                            for (int i = 0; i < workshopModel.getEnumModel().getEnumItemModels().size(); i++) {
                                EnumItemModel enumItemModel = workshopModel.getEnumModel().getEnumItemModels().get(i);
                                if (recordModel.getSampleName().equals(enumItemModel.getName())) {
                                    recordModel.setInternalColor(C.Workshop.COLORS[i]);
                                    break;
                                }
                            }
                        }
                        // This save runs on the background thread; handleChanged moves back to the
                        // UI thread itself.
                        workshopModel.save(EditItemActivity.this);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        handleChanged(new Runnable() {
                            @Override
                            public void run() {
                                Intent data = new Intent();
                                // Result code 1010 is set only on this delete path, while a
                                // successful edit sets 1009.
                                setResult(1010, data);
                                finish();
                            }
                        });
                    }
                });
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                setWorking(false);
                showLoading(false);
            }
        });
    }

    /**
     * Sends the trimmed name and encodedImage to the server when something changed; otherwise it
     * just closes the screen.
     */
    private void editItem() {
        if (!isChanged) {
            finish();
            return;
        }
        setWorking(true);
        showLoading(true);
        SimpleAsyncTask.execute(new CPAsyncTask(this, getString(R.string.failed_to_edit_item_title)) {
            private String itemName;

            {
                // The instance initializer reads the EditText on the UI thread when the task is
                // built, so doInBackground never touches the view.
                itemName = name.getText().toString().trim();
            }

            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                return new ServerAPI(ConsumerModelParser.getInstance()).
                        editEnumItem(getApplicationContext(), workshopModel.getCollectionModel().getId(), workshopModel.getEnumItemModel(), itemName, encodedImage);
            }

            @Override
            protected void onSuccess(BaseServerResponse result) {
                // The response model becomes the new item; the old item's enum id is copied onto
                // it.
                EnumItemModel enumItemModel = (EnumItemModel) result.getModel();
                enumItemModel.setEnumId(workshopModel.getEnumItemModel().getEnumId());
                // Records are matched against the old name, which is still in place because
                // setEnumItemModel runs later; each match is renamed, as is the value of its
                // attribute keyed by the collection's first attribute id.
                if (workshopModel.getRecordsModel() != null) {
                    for (RecordModel record : workshopModel.getRecordsModel().getRecords()) {
                        if (record.getSampleName().equals(workshopModel.getEnumItemModel().getName())) {
                            record.setSampleName(enumItemModel.getName());
                            record.getAttributeModels().get(workshopModel.getCollectionModel().getAttributes().get(0).getId()).setValue(enumItemModel.getName());
                        }
                    }
                }
                workshopModel.setEnumItemModel(enumItemModel);
                // The enum list entry with the same id is updated in place rather than replaced,
                // so any other reference to that entry sees the new name and photo.
                for (EnumItemModel enumItemModel1 : workshopModel.getEnumModel().getEnumItemModels()) {
                    if (enumItemModel1.getId().equals(enumItemModel.getId())) {
                        enumItemModel1.setPhoto(enumItemModel.getPhoto());
                        enumItemModel1.setName(enumItemModel.getName());
                    }
                }
                workshopModel.save(EditItemActivity.this);
                Intent data = new Intent();
                // The result is set before the model cleanup, so it is already in place when
                // finish runs at the end of the chain.
                setResult(1009, data);
                handleChanged(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                setWorking(false);
                showLoading(false);
            }
        });
    }

    /**
     * Reads the crop output from the cache file "cropped", rotates it by the angle ImageUtils
     * reports for it, shows it and keeps its base64 form.
     */
    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            File file = new File(getCacheDir(), "cropped");
            int rotation = ImageUtils.getRotationBasedOnOrientation(this, Uri.fromFile(file));
            Matrix m = new Matrix();
            m.postRotate(rotation);
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            // createBitmap applies the rotation matrix to the whole image; with a rotation of 90,
            // a 400x300 source comes out 300x400.
            Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            imageView.setImageBitmap(newBitmap);
            imageView.requestLayout();
            viewById(R.id.editIcon).setVisibility(View.VISIBLE);
            encodedImage = ImageUtils.encodeTobase64(newBitmap, 2);
            // Marking the change lets Add upload the new photo even when the name is unchanged.
            isChanged = true;
        } else if (resultCode == Crop.RESULT_ERROR) {
            // A crop error shows the library's message; any other result, such as a cancel, leaves
            // the screen unchanged.
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs the closing action on the UI thread, first deleting every model of the collection when
     * its model count is above zero; with a count of zero the action runs at once.
     */
    private void handleChanged(final Runnable action) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (workshopModel.getCollectionModel().getNumberOfModels() > 0) {
                    deleteModel(workshopModel.getCollectionModel(), action);
                } else {
                    action.run();
                }
            }
        });
    }


    /**
     * Starts the delete chain by fetching the collection's models; the overload that takes a model
     * id does the deleting.
     */
    private void deleteModel(@NonNull final CollectionModel collectionModel, final Runnable action) {
        getModels(collectionModel, action);
    }

    /**
     * Fetches the collection's models and hands the first one to deleteModel; an empty list ends
     * the chain by running the action. A null, error, fail or unauthorized response stops the
     * chain, so the action does not run.
     */
    private void getModels(@NonNull final CollectionModel collectionModel, final Runnable action) {
        showLoading(true);
        ServerAsyncTask.execute(new ServerAsyncTask() {

            @Override
            protected BaseServerResponse doInBackground(Void... voids) {
                return new ServerAPI(ConsumerModelParser.getInstance()).getModels(EditItemActivity.this, collectionModel.getId());
            }

            @Override
            protected void onPostExecute(BaseServerResponse result) {
                // Once the activity is no longer active, only the loading indicator is cleared and
                // the response is dropped.
                if (!isActivityActive()) {
                    showLoading(false);
                    return;
                }
                // A null result shows a general error whose button closes the screen.
                if (result == null) {
                    showLoading(false);
                    popup = ErrorUtils.showGeneralError(EditItemActivity.this, getString(R.string.failed_to_edit_item_title), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                } else if (result.isError()) {
                    showLoading(false);
                    BaseErrorModel errorModel = (BaseErrorModel) result.getModel();
                    popup = ErrorUtils.showServerError(EditItemActivity.this, getString(R.string.failed_to_edit_item_title), null, errorModel);
                } else if (result.isUnAuthorized()) {
                    // An unauthorized response logs the user out instead of showing a popup.
                    Utils.performLogout(EditItemActivity.this);
                } else if (result.isFail()) {
                    Crashlytics.logException(new ServerApiException(result));
                    showLoading(false);
                    popup = ErrorUtils.showGeneralError(EditItemActivity.this, getString(R.string.failed_to_edit_item_title), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                } else {
                    ModelsNameModel modelsNameModel = (ModelsNameModel) result.getModel();
                    // An empty list while the count is above zero ends the chain as if no models
                    // remained.
                    if (modelsNameModel.getRecords().size() == 0) {
                        log.d("Strange! collection object has model but get models returned none!");
                        action.run();
                    } else {
                        // The first returned model is deleted. Each model deleted lowers the
                        // collection's count by one, and the rest follow while it stays above zero.
                        deleteModel(collectionModel, action, modelsNameModel.getRecords().get(0).getModelId());
                    }
                    showLoading(false);
                }
            }
        });
    }

    /**
     * Deletes one model by id; on success it lowers the count on this CollectionModel, copies it
     * to the equal entry in the collections list and saves, then fetches again while the count is
     * above zero. Example: a count of 2 runs fetch, delete (count 1), fetch, delete (count 0),
     * then the action.
     */
    private void deleteModel(final CollectionModel collectionModel, final Runnable action, final String modelId) {
        showLoading(true);
        ServerAsyncTask.execute(new ServerAsyncTask() {

            @Override
            protected BaseServerResponse doInBackground(Void... voids) {
                return new ServerAPI(ConsumerModelParser.getInstance()).deleteModel(EditItemActivity.this, modelId);
            }

            @Override
            protected void onPostExecute(BaseServerResponse result) {
                if (!isActivityActive()) {
                    showLoading(false);
                    return;
                }
                if (result == null) {
                    showLoading(false);
                    popup = ErrorUtils.showGeneralError(EditItemActivity.this, getString(R.string.failed_to_edit_item_title), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                } else if (result.isError()) {
                    showLoading(false);
                    BaseErrorModel errorModel = (BaseErrorModel) result.getModel();
                    popup = ErrorUtils.showServerError(EditItemActivity.this, getString(R.string.failed_to_edit_item_title), null, errorModel);
                } else if (result.isUnAuthorized()) {
                    Utils.performLogout(EditItemActivity.this);
                } else if (result.isFail()) {
                    Crashlytics.logException(new ServerApiException(result));
                    showLoading(false);
                    popup = ErrorUtils.showGeneralError(EditItemActivity.this, getString(R.string.failed_to_edit_item_title), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                } else { //All fine
                    collectionModel.setNumberOfModels(collectionModel.getNumberOfModels() - 1); //Update collection object
                    for (CollectionModel c : workshopModel.getCollectionsModel().getCollections()) { //Update collections list object
                        if (c.equals(collectionModel)) {
                            c.setNumberOfModels(collectionModel.getNumberOfModels());
                            break;
                        }
                    }
                    workshopModel.save(EditItemActivity.this);
                    showLoading(false);
                    if (collectionModel.getNumberOfModels() > 0) {
                        getModels(collectionModel, action);
                    } else {
                        action.run();
                    }
                }
            }
        });
    }


    private void handleIntentParameters() {
        // The workshop model comes from the shared Repository rather than the intent; only the
        // color index arrives as an extra.
        workshopModel = (WorkshopModel) Repository.getInstance().get(this, "workshop");
        colorIndex = getIntent().getIntExtra("colorIndex", 0);
    }

    private void initUI() {
        main = viewById(R.id.main);
        LayerDrawable gradientDrawable = (LayerDrawable) main.getBackground();
        // mutate gives this view its own drawable state, so recoloring the layer does not change
        // other views that use the same background resource.
        gradientDrawable.mutate();
        GradientDrawable g = ((GradientDrawable) gradientDrawable.findDrawableByLayerId(R.id.bg));
        g.setColor(C.Workshop.COLORS[colorIndex]);
        collectionName = (TextView) viewById(R.id.collectionName);
        collectionImage = ((ImageView) viewById(R.id.collectionImage));
        collectionName.setText(workshopModel.getCollectionModel().getName());
        String collectionImageUrl = workshopModel.getCollectionModel().getPhotoUrl();
        ImageFetcher.fetch(this, collectionImageUrl, collectionImage, R.drawable.home_default_icon, R.drawable.home_default_icon);
        imageView = (ImageView) viewById(R.id.imageView);
        name = (EditText) viewById(R.id.editText);
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Add is enabled only while the trimmed name is non-empty.
                if (StringUtils.isEmpty(name.getText().toString().trim())) {
                    viewById(R.id.add).setEnabled(false);
                } else {
                    viewById(R.id.add).setEnabled(true);
                }
                // isChanged is only ever set to true here; typing the original name back does not
                // clear it.
                if (!workshopModel.getEnumItemModel().getName().equals(name.getText().toString().trim())) {
                    isChanged = true;
                }
            }
        });
        // Setting the text fires the watcher, which enables Add for a non-empty name; the text
        // equals the stored name, so isChanged stays false.
        name.setText(workshopModel.getEnumItemModel().getName());
        // The edit icon is made visible here when a stored photo exists, and in handleCrop after a
        // successful crop.
        if (!StringUtils.isEmpty(workshopModel.getEnumItemModel().getPhoto())) {
            ImageFetcher.fetch(this, workshopModel.getEnumItemModel().getPhoto(), imageView, R.drawable.home_default_icon, R.drawable.home_default_icon);
            viewById(R.id.editIcon).setVisibility(View.VISIBLE);
        }
        collectionName.setText(workshopModel.getCollectionModel().getName());
    }


    /**
     * The field is cleared after dismissing, so a later call does not act on a popup that is
     * already gone.
     */
    private void dismissPopup() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            popup = null;
        }
    }

    @Override
    public void setupContextualSettings() {
        // Adds a guide entry to the title bar menu; choosing it shows the welcome popup and
        // records in AnalyticsPrefs that the guide was watched for this collection.
        ContextualSettingsItem guideItem = new ContextualSettingsItem(R.drawable.menu_icon_feedback, getString(R.string.contexual_settings_workshop_guide), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new WorkshopWelcomePopup(EditItemActivity.this, getRootView(), false).show();
                new AnalyticsPrefs(EditItemActivity.this).setWorkshopGuideWatched(workshopModel.getCollectionModel(), true);
            }
        });
        getTitleBarView().addContextualSettingsItem(guideItem);
        super.setupContextualSettings();
    }
}
