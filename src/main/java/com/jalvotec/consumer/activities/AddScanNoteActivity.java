/*
 * Lets the user edit a scan's note and add, view and delete its images, then writes the changes to
 * ScanStorage and hands them back to the caller. onCreate reads the feed from the Repository and
 * the scan model from the intent, then splits the scan's attributes into one note attribute and
 * the list of visible images that feeds the grid adapter. A new image from the camera or a picker
 * is decoded on a background task, saved as a PNG in the app's files directory and inserted into
 * storage at once; a deletion removes the file and its storage rows. done() commits the note and
 * image attributes when anything changed, starts offline processing and finishes with a result
 * intent holding the scan id, the note and the images. isChanged and isTextChanged are set along
 * these paths and decide what done() writes.
 */
package com.jalvotec.consumer.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.serverconnection.ServerAsyncTask;
import com.jalvotec.common.ui.ImageFetcher;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.common.widgets.SquareImageView;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.applets.AppletsConstants;
import com.jalvotec.consumer.db.ScanStorage;
import com.jalvotec.consumer.db.StorageManager;
import com.jalvotec.consumer.logging.LogglyProvider;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.ScanAttributeModel;
import com.jalvotec.consumer.model.ScanModel;
import com.jalvotec.consumer.popups.ImageViewPopup;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.services.BackgroundIntentService;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.utils.ImageUtils;
import com.jalvotec.consumer.widgets.ViewUtils;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AddScanNoteActivity extends BaseScioAwareActivity {

    /**
     * Downsampling factor for a picked or captured image before it is rotated and saved; 4 keeps a
     * quarter of each side, so a 4000x3000 photo is stored as 1000x750.
     */
    private static final int IN_SAMPLE_SIZE_SAVED_IMAGE = 4;
    /**
     * Downsampling factor for grid thumbnails decoded from local files; a saved 1000x800 image is
     * shown from a 250x200 bitmap.
     */
    private static final int BITMAP_IN_SAMPLE_SIZE_GRID_IMAGE = 4;
    private String feedId;
    /**
     * File URI returned by ImageUtils.openImageIntent for the camera to write into. handleNewImage
     * reads it back when the result has no intent or no data URI, so it is saved and restored
     * across activity recreation.
     */
    private Uri outputFileUri;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If this activity is recreated while the camera is open, the field would otherwise be
        // null when the result arrives, and decoding the captured file would fail.
        outState.putParcelable("outputFileUri", outputFileUri);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        outputFileUri = savedInstanceState.getParcelable("outputFileUri");
    }

    private EditText note;
    /**
     * Set by any note edit, image addition or deletion; when it is false, done() finishes without
     * writing or setting a result.
     */
    private boolean isChanged = false;
    /**
     * Set only by note edits; done() writes the note only when it is true.
     */
    private boolean isTextChanged = false;
    private ScanModel scanModel;


    /**
     * First "note" attribute of the scan, or null when the scan has none; done() updates it or
     * inserts a new one and keeps that here.
     */
    private ScanAttributeModel noteAttribute;
    /**
     * Visible "image" attributes of the scan; the adapter reads positions straight from this list,
     * so every change to it must be followed by notifyDataSetChanged.
     */
    private List<ScanAttributeModel> imageAttributes;

    /**
     * Deletes the image file and every storage row whose value is this path on a background task,
     * then removes the same entries from the list and refreshes the grid; setWorking and
     * showLoading bracket the whole operation.
     */
    private void deleteImage(final String imagePath) {
        isChanged = true;

        setWorking(true);
        showLoading(true);
        ServerAsyncTask.execute(new SimpleAsyncTask<Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ScanStorage scanStorage = StorageManager.getStorage(AddScanNoteActivity.this, ScanStorage.class);

                File file = new File(imagePath);
                // The result of delete is ignored, so a missing file does not stop the rows from
                // being deleted.
                file.delete();

                Iterator<ScanAttributeModel> iterator = imageAttributes.iterator();

                while (iterator.hasNext()) {
                    ScanAttributeModel next = iterator.next();
                    // Matching is by path, so every attribute holding this path is deleted, not
                    // only the tapped one.
                    if (next.getValue().equals(imagePath)) {
                        scanStorage.deleteScanAttribute(scanModel, next);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The list is changed here on the UI thread, after the background loop has
                // finished reading it, so the adapter never sees the list change while it is being
                // iterated elsewhere.
                Iterator<ScanAttributeModel> iterator = imageAttributes.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().getValue().equals(imagePath)) {
                        iterator.remove();
                    }
                }
                adapter.notifyDataSetChanged();
                // Starts offline processing once the deletion has been stored.
                BackgroundIntentService.startOfflineProcessing();
                showLoading(false);
                setWorking(false);
            }
        });
    }

    /**
     * Grid adapter over imageAttributes; the item id is simply the position.
     */
    private class ImagesAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public ImagesAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return imageAttributes.size();
        }

        @Override
        public Object getItem(int position) {
            return imageAttributes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // New rows inflate view_add_scan_note_item and cache their two views in a ViewHolder
            // tag; recycled rows reuse that holder.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.view_add_scan_note_item, parent, false);
                holder.image = (SquareImageView) ViewUtils.viewById(convertView, R.id.image);
                holder.delete = (ImageView) ViewUtils.viewById(convertView, R.id.delete);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ScanAttributeModel image = imageAttributes.get(position);
            String link = image.getValue();


            // Values that are not valid URLs are treated as local file paths and decoded at
            // reduced size; URLs go to ImageFetcher. When a file can't be read, decodeFile gives
            // null and the recycled view is cleared instead of keeping an old picture.
            if (!URLUtil.isValidUrl(link)) {
                try {
                    Bitmap bitmap = null;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = AddScanNoteActivity.BITMAP_IN_SAMPLE_SIZE_GRID_IMAGE;
                    bitmap = BitmapFactory.decodeFile(link, options);

                    holder.image.setImageBitmap(bitmap);

                } catch (Exception e) {
                }

            } else {
                ImageFetcher.fetch(AddScanNoteActivity.this, link, holder.image);
            }


            // The image view's background must be a GradientDrawable or this cast throws; the 2dp
            // stroke uses themeColor, which Color.parseColor must be able to parse.
            GradientDrawable background = (GradientDrawable) holder.image.getBackground();
            background.setStroke(ViewUtils.toDp(AddScanNoteActivity.this, 2), Color.parseColor(themeColor));

            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the popup over the whole image list, starting at the tapped position.
                    new ImageViewPopup(AddScanNoteActivity.this, getBaseView(), imageAttributes, position, 0).show();
                }
            });

            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Deletion needs confirmation; image is captured when the row is bound, so the
                    // confirmed delete uses that row's path.
                    showMessagePopup(R.string.add_scan_note_delete_title, R.string.add_scan_note_delete_message, R.string.add_scan_note_delete_delete_button, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteImage(image.getValue());
                        }
                    }, null, true);
                }
            });

            return convertView;
        }

        private class ViewHolder {
            SquareImageView image;
            ImageView delete;
        }
    }

    private AnalyticsPrefs analyticsPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The feed must already be in the Repository. Without it the activity still calls
        // super.onCreate before finish so the lifecycle stays valid, which leaves note null for
        // onStop to check.
        FeedModel feed = (FeedModel) Repository.getInstance().get(this, "feed");

        if (feed == null) {
            super.onCreate(savedInstanceState);
            LogglyProvider.e("BUG!!! feed object is null. cant continue. " + AddScanNoteActivity.class.getSimpleName());
            finish();
            return;
        }
        // The theme is set before super.onCreate and setContentView so the views are inflated with
        // the feed's theme.
        setTheme(AppletsConstants.getTheme(feed.getInternalName()));

        analyticsPrefs = new AnalyticsPrefs(this);

        feedId = getIntent().getStringExtra("feed.id");
        // Defaults to -1 when missing and is passed back unchanged in the result.
        scanId = getIntent().getIntExtra("scan.id", -1);
        themeColor = getIntent().getStringExtra("theme");

        // The scan.model extra is required; without it the next line throws.
        scanModel = (ScanModel) getIntent().getSerializableExtra("scan.model");

        // Raw casts: the map values are taken to be lists of ScanAttributeModel.
        List<ScanAttributeModel> noteAttributes = (List) scanModel.getAttributeModels().get("note");
        if(noteAttributes != null && !noteAttributes.isEmpty()){
            noteAttribute = noteAttributes.get(0);
        } else {
            noteAttribute = null;
        }

        imageAttributes = (List) scanModel.getAttributeModels().get("image");

        if (imageAttributes == null) {
            imageAttributes = new ArrayList<>();
        }

        // remove not visible images.
        Iterator<ScanAttributeModel> iterator = imageAttributes.iterator();
        while (iterator.hasNext()) {
            ScanAttributeModel next = iterator.next();
            if (!next.isVisibleStatus()) {
                iterator.remove();
            }
        }

        // super.onCreate runs only after the feed check, the theme and the attribute lists are
        // ready.
        super.onCreate(savedInstanceState);
        getTitleBarView().hide();
        setContentView(R.layout.activity_add_note);

        grid = (GridView) viewById(R.id.images);
        adapter = new ImagesAdapter(this);
        grid.setAdapter(adapter);

        note = (EditText) viewById(R.id.note);
        // Stays empty when there is no note attribute or the first one is null.
        String noteText = "";

        if(noteAttributes != null && !noteAttributes.isEmpty() && noteAttributes.get(0) != null) {
            noteText = noteAttributes.get(0).getValue();
        }

        // Captured once, so the keyboard rule below looks at the note as it was on opening, not at
        // the current text.
        final String finalNoteText = noteText;

        note.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // A scan opened with no note and no images shows the keyboard when the field gains
                // focus; an existing note or any image suppresses it. The call is posted so it
                // runs after the focus change has been handled. Losing focus always hides the
                // keyboard.
                if (hasFocus) {
                    if (StringUtils.isEmpty(finalNoteText)) {
                        // show keyboard only if no text AND no images.

                        if (imageAttributes == null || imageAttributes.isEmpty()) {

                            note.post(new Runnable() {
                                @Override
                                public void run() {
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(note, InputMethodManager.SHOW_IMPLICIT);
                                }
                            });

                        }
                    }

                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(note.getWindowToken(), 0);
                }
            }
        });

        // The text is set before the watcher is added, so loading the existing note does not count
        // as a change.
        note.setText(noteText);
        note.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit, even one that restores the original text, marks the note for rewriting
                // in done().
                isChanged = true;
                if (!isTextChanged) {
                    isTextChanged = true;
                }
            }
        });

    }

    @Override
    protected void onStop() {
        super.onStop();

        // note is not set when onCreate finished early
        if (note == null) {
            return;
        }
        // Hides the keyboard whenever the activity stops, for example when the camera opens.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(note.getWindowToken(), 0);
    }

    @Override
    public void clickHandler(View view) {
        switch (view.getId()) {
            case R.id.camera:
                // The capture target URI is kept for handleNewImage, which receives the result
                // through onActivityResult.
                outputFileUri = ImageUtils.openImageIntent(this);
                break;
            // Cancel writes nothing further, but images added or deleted here are already stored;
            // only note edits are dropped.
            case R.id.cancel:
                finish();
                break;
            case R.id.done:
                done();
                break;
            default:
                super.clickHandler(view);
        }
    }

    private int scanId;

    private ImagesAdapter adapter;
    private GridView grid;
    /**
     * Color string from the "theme" extra, used for the grid item borders.
     */
    private String themeColor;

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // Only successful results with request code 1005 are handled here; all others go to super.
        if (requestCode == 1005 && resultCode == RESULT_OK) {
            handleNewImage(data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Decodes, rotates and saves the new image on a background task, then builds its attribute,
     * inserts it and updates the grid on the UI thread.
     */
    private void handleNewImage(final Intent data) {
        setWorking(true);
        showLoading(true);
        ServerAsyncTask.execute(new SimpleAsyncTask<File>() {
            ScanStorage m_scansStorage;

            @Override
            protected File doInBackground(Void... params) {
                File createdBitmapFile = null;

                m_scansStorage = StorageManager.getStorage(AddScanNoteActivity.this, ScanStorage.class);

                try {
                    Uri imageUri;
                    Bitmap yourSelectedImage = null;

                    boolean isCamera;
                    // Source detection: a null intent or an ACTION_IMAGE_CAPTURE action means the
                    // camera wrote to outputFileUri; any other intent is read as a picker result
                    // through its data URI.
                    if (data == null) {
                        isCamera = true;
                    } else {
                        final String action = data.getAction();
                        if (action == null) {
                            isCamera = false;
                        } else {
                            isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                        }
                    }

                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = AddScanNoteActivity.IN_SAMPLE_SIZE_SAVED_IMAGE;

                    if (isCamera) {

                        yourSelectedImage = BitmapFactory.decodeFile(outputFileUri.getPath(), options);

                        imageUri = outputFileUri;

                    } else {
                        final InputStream imageStream;
                        // A picker result without a URI falls back to the camera file at
                        // outputFileUri.
                        imageUri = data.getData();
                        if (imageUri != null) {
                            try {
                                imageStream = getContentResolver().openInputStream(imageUri);
                                try {
                                    yourSelectedImage = BitmapFactory.decodeStream(imageStream, null, options);
                                } finally {
                                    if (imageStream != null) {
                                        try {
                                            imageStream.close();
                                        } catch (IOException e) {
                                            Crashlytics.logException(e);
                                        }
                                    }
                                }
                            } catch (FileNotFoundException e) {
                                Crashlytics.logException(e);
                            }
                        } else {
                            try {
                                yourSelectedImage = BitmapFactory.decodeFile(outputFileUri.getPath(), options);
                                imageUri = outputFileUri;
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                            }
                        }
                    }

                    // Rotation is derived from imageUri's orientation. Any exception here or in
                    // saveBitmapToInternalDir is logged and leaves createdBitmapFile null, so
                    // nothing is added.
                    Bitmap bitmap = ViewUtils.rotateImage(yourSelectedImage, ImageUtils.getRotationBasedOnOrientation(AddScanNoteActivity.this, imageUri));
                    createdBitmapFile = saveBitmapToInternalDir(AddScanNoteActivity.this, bitmap);

                } catch (Exception e) {
                    Crashlytics.logException(e);
                }

                return createdBitmapFile;
            }

            @Override
            protected void onPostExecute(File createdBitmapFile) {
                super.onPostExecute(createdBitmapFile);

                // A null file means decoding or saving failed; only the loading state is cleared.
                if (createdBitmapFile != null) {
                    final ScanAttributeModel attributeModel = new ScanAttributeModel();
                    attributeModel.setKey("image");
                    attributeModel.setValue(createdBitmapFile.getAbsolutePath());
                    attributeModel.setScanId(scanModel.getId());
                    attributeModel.setFeedId(scanModel.getFeedId());
                    attributeModel.setMandatory(false);
                    attributeModel.setStatus(0);

                    // add attribute the instant it is added.
                    long newInsertId = m_scansStorage.insertScanAttribute(AddScanNoteActivity.this, scanModel, "image", createdBitmapFile.getAbsolutePath(), false);
                    attributeModel.setId((int) newInsertId);

                    imageAttributes.add(attributeModel);
                    adapter.notifyDataSetChanged();

                    // Counts the image for analytics; body-fat feeds also count it separately for
                    // guest and regular mode.
                    analyticsPrefs.incCachedNumberOfImages(1);

                    // The feed is read again and assumed non-null, as onCreate already required
                    // it.
                    FeedModel feed = (FeedModel) Repository.getInstance().get(AddScanNoteActivity.this,"feed");

                    if(AppletsConstants.isBodyFat(feed.getInternalName())) {
                        if (getPrefs().get("body.fat.guest.mode", false)) {
                            analyticsPrefs.increment("body.fat.guest.images");
                        } else {
                            analyticsPrefs.increment("body.fat.images");
                        }
                    }

                    // Ensures done() returns a result to the caller even if the note was not
                    // edited.
                    isChanged = true;
                }

                showLoading(false);
                setWorking(false);
            }
        });


    }

    /**
     * Writes the bitmap as PNG to the files directory under a name made from the current time in
     * milliseconds. It never returns null: a failed compress, an exception (a null bitmap gives a
     * NullPointerException that is caught) or a failed close deletes the file and throws
     * IllegalStateException.
     */
    @NonNull
    public static File saveBitmapToInternalDir(Context context, Bitmap bitmap) {
        final File file = new File(context.getFilesDir(), String.valueOf(System.currentTimeMillis()) + ".png");
        FileOutputStream fos = null;
        boolean saved = false;
        try {
            fos = new FileOutputStream(file);
            saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            Crashlytics.logException(e);
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    Crashlytics.logException(e);
                    // A failed flush or close marks the save as failed even if compress reported
                    // success.
                    saved = false;
                }
            }
        }
        if (!saved) {
            file.delete();
            throw new IllegalStateException("Could not write image file");
        }
        return file;
    }

    @Override
    public void onBackPressed() {
        done();
    }

    /**
     * With no changes it just finishes and sets no result. Otherwise it writes in the background
     * and then finishes with RESULT_OK and the updated attributes.
     */
    private void done() {
        if (!isChanged) {
            finish();
        } else {
            ServerAsyncTask.execute(new SimpleAsyncTask<Void>() {

                String noteToCommit;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    // The text is read in onPreExecute because the view must be read on the UI
                    // thread; it is trimmed, and an empty result is still stored.
                    noteToCommit = note.getText().toString().trim();
                }

                @Override
                protected Void doInBackground(Void... params) {

                    final ScanStorage scanStorage = StorageManager.getStorage(AddScanNoteActivity.this, ScanStorage.class);

                    if (isTextChanged) {
                        if(noteAttribute != null){
                            noteAttribute.setValue(noteToCommit);
                            noteAttribute.setStatus(0);
                            scanStorage.updateScanAttribute(AddScanNoteActivity.this, scanModel, noteAttribute);
                        } else {
                            // was new and not in the db yet. insert into the db.
                            noteAttribute = new ScanAttributeModel();
                            noteAttribute.setKey("note");
                            noteAttribute.setValue(noteToCommit);
                            noteAttribute.setScanId(scanModel.getId());
                            noteAttribute.setFeedId(scanModel.getFeedId());
                            noteAttribute.setMandatory(false);
                            noteAttribute.setStatus(0);

                            long newInsertId = scanStorage.insertScanAttribute(AddScanNoteActivity.this, scanModel, "note", noteToCommit, false);
                            noteAttribute.setId((int) newInsertId);
                        }

                        analyticsPrefs.incCachedNumberOfNotes(1);

                        FeedModel feed = (FeedModel) Repository.getInstance().get(AddScanNoteActivity.this,"feed");

                        if(AppletsConstants.isBodyFat(feed.getInternalName())) {
                            if (getPrefs().get("body.fat.guest.mode", false)) {
                                analyticsPrefs.increment("body.fat.guest.notes");
                            } else {
                                analyticsPrefs.increment("body.fat.notes");
                            }
                        }

                    }

                    // go over the images and commit them to the db.
                    for (ScanAttributeModel att : imageAttributes) {
                        // Images added in handleNewImage already carry their insert id, so they
                        // are normally updated here; only entries with an id of 0 or below are
                        // inserted.
                        if (att.getId() <= 0) {
                            // if was added to imageAttributes but not to DB yet.
                            long insertId = scanStorage.insertScanAttribute(AddScanNoteActivity.this, scanModel, att.getKey(), att.getValue(), false);
                            att.setId((int) insertId);
                        } else {
                            if (att.getStatus() == 1) {
                                // already deleted. do nothing.
                            } else {
                                // already in the db. update.
                                scanStorage.updateScanAttribute(AddScanNoteActivity.this, scanModel, att);
                            }
                        }
                    }

                    BackgroundIntentService.startOfflineProcessing();

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);

                    // The note extra is null when the scan had no note and none was typed. The
                    // images cast needs the list's runtime class to be Serializable, as is the
                    // ArrayList made in onCreate.
                    Intent result = new Intent();
                    result.putExtra("scan.id", scanId);
                    result.putExtra("note", noteAttribute);
                    result.putExtra("images", (Serializable) imageAttributes);

                    setResult(RESULT_OK, result);

                    finish();
                }
            });
        }
    }
}
