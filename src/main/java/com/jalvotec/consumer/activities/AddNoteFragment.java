/*
 * Lets the user edit a scan's note text and its attached photos. onCreate loads the image and note
 * attributes for the host activity's scan model from ScanStorage, and onCreateView binds the note
 * field and a grid that reads the shared scanImages list. Activity results with request code 1005
 * flow through handleNewImage, which decodes, rotates and saves a PNG and inserts an image
 * attribute; deleteImage removes entries and their file. done and save write the note and images
 * back in the background, put them into the scan model's attribute map and notify listeners with
 * code 2, but only when isChanged is set.
 */
package com.jalvotec.consumer.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.serverconnection.ServerAsyncTask;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.common.widgets.EditTextBackSensitive;
import com.jalvotec.common.widgets.LabelButtonView;
import com.jalvotec.common.widgets.SquareImageView;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.db.ScanStorage;
import com.jalvotec.consumer.db.StorageManager;
import com.jalvotec.consumer.interfaces.IScanModelHolder;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.ScanAttributeModel;
import com.jalvotec.consumer.popups.ImageViewPopup;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.services.BackgroundIntentService;
import com.jalvotec.consumer.utils.ImageUtils;
import com.jalvotec.consumer.widgets.ViewUtils;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Hosted by an activity that is both a BaseActivity and an IScanModelHolder; onCreate casts to
 * both and throws ClassCastException otherwise.
 */
public class AddNoteFragment extends Fragment {
    //region Fields
    private static final int IN_SAMPLE_SIZE_SAVED_IMAGE = 4;
    /**
     * Grid thumbnails are decoded with the same 1/4 reduction on every getView call.
     */
    private static final int BITMAP_IN_SAMPLE_SIZE_GRID_IMAGE = 4;

    private BaseActivity context;
    private IScanModelHolder scanModelHolder;

    private GridView grid;
    private EditTextBackSensitive note;

    private ImagesAdapter adapter;

    /**
     * Set by any edit of the note text and by each image add or delete; while false, done only
     * notifies listeners and writes nothing to storage.
     */
    private boolean isChanged = false;

    /**
     * save reports failure (null, -1) and does nothing when this listener has not been set.
     */
    private ScanMetaDataActivity.OnDoneListener onDoneListener;
    private ScanStorage scanStorage;
    private String themeColor;

    /**
     * The first stored note attribute, or null until done creates and inserts one.
     */
    private ScanAttributeModel scanNote = null;
    /**
     * Shared by the adapter, the image popup and the commit in done; it is only changed on the UI
     * thread, in deleteImage and in handleNewImage's onPostExecute.
     */
    private List<ScanAttributeModel> scanImages = null;
    /**
     * Set when the camera button is tapped; handleNewImage decodes from it when the result has no
     * intent or no data URI.
     */
    private Uri outputFileUri;

    //endregion

    public void setOnDoneListener(ScanMetaDataActivity.OnDoneListener onDoneListener) {
        this.onDoneListener = onDoneListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = (BaseActivity) getActivity();

        Object holder = context;
        scanModelHolder = (IScanModelHolder) holder;

        scanStorage = StorageManager.getStorage(getActivity(), ScanStorage.class);

        scanImages = scanStorage.getScanAttributes(context, scanModelHolder.getScanModel().getFeedId(), scanModelHolder.getScanModel().getId(), "image");
        if(scanImages == null) {
            scanImages = new ArrayList<>();
        }

        // Hidden images are removed here, so the grid never shows them and done later stores this
        // filtered list in the scan model's map under "image".
        Iterator<ScanAttributeModel> it = scanImages.iterator();
        ScanAttributeModel i;
        while (it.hasNext()) {
            i = it.next();
            if(!i.isVisibleStatus()) {
                it.remove();
            }
        }

        // Only the first note is edited; any further note attributes are ignored.
        List<ScanAttributeModel> scanNotes = scanStorage.getScanAttributes(context, scanModelHolder.getScanModel().getFeedId(), scanModelHolder.getScanModel().getId(), "note");
        if(scanNotes != null && !scanNotes.isEmpty()) {
            scanNote = scanNotes.get(0);
        }

        // The feed theme must be a string Color.parseColor accepts, because every grid cell uses
        // it for its border.
        themeColor = ((FeedModel)Repository.getInstance().get(context, "feed")).getTheme();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_meta_data_add_note, container, false);

        note = (EditTextBackSensitive) ViewUtils.viewById(view, R.id.note);
        // Closing the keyboard with back commits just as the Done button does.
        note.setListener(new EditTextBackSensitive.OnBackClosedKeyboardListener() {
            @Override
            public void onBackClosedKeyboard() {
                AddNoteFragment.this.done();
            }
        });

        // Only the IME Done action is consumed and commits; any other action returns false and
        // keeps its default handling.
        note.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    AddNoteFragment.this.done();
                    handled = true;
                }
                return handled;
            }
        });

        // Set the existing data
        if(scanNote != null) {
            note.setText(scanNote.getValue());
        } else {
            note.setText("");
        }

        // Added after the initial setText, so loading the saved note does not mark the fragment as
        // changed.
        note.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                AddNoteFragment.this.isChanged = true;
            }
        });

        grid = (GridView) ViewUtils.viewById(view, R.id.images);
        adapter = new ImagesAdapter(context);
        grid.setAdapter(adapter);

        ImageButton camera = (ImageButton) ViewUtils.viewById(view, R.id.camera);
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                outputFileUri = ImageUtils.openImageIntent(AddNoteFragment.this);
            }
        });

        LabelButtonView btnDone = (LabelButtonView) ViewUtils.viewById(view, R.id.done);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddNoteFragment.this.done();
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and other request codes go to the default handling.
        if(requestCode == 1005 && resultCode == Activity.RESULT_OK) {
            handleNewImage(data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Removes every entry whose value equals imagePath, deletes that file once and deletes each
     * removed attribute from storage in the background.
     */
    private void deleteImage(final String imagePath) {
        isChanged = true;

        // Paired with the false calls in onPostExecute, which clear the working and loading state
        // after the background delete.
        context.setWorking(true);
        context.showLoading(true);

        // Every entry with this path is removed from the list here on the UI thread and from
        // storage in the background, so duplicates all go.
        final List<ScanAttributeModel> removed = new ArrayList<>();
        Iterator<ScanAttributeModel> it = scanImages.iterator();
        ScanAttributeModel attr;
        while(it.hasNext()) {
            attr = it.next();
            if(attr.getValue().equals(imagePath)) {
                removed.add(attr);
                it.remove();
            }
        }
        // Refreshing now makes the grid shrink at once instead of waiting for the storage delete.
        adapter.notifyDataSetChanged();

        ServerAsyncTask.execute(new SimpleAsyncTask<Void>(){
            protected Void doInBackground(Void... params) {
                // Delete the physical file
                new File(imagePath).delete();

                // Delete from the storage
                for(ScanAttributeModel removedAttr : removed) {
                    scanStorage.deleteScanAttribute(scanModelHolder.getScanModel(), removedAttr);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                super.onPostExecute(param);

                adapter.notifyDataSetChanged();

                context.showLoading(false);
                context.setWorking(false);
            }
        });
    }

    /**
     * Turns a capture or picker result into a saved image attribute, decoding and saving off the
     * UI thread and touching scanImages only in onPostExecute.
     */
    private void handleNewImage(final Intent data) {
        context.setWorking(true);
        context.showLoading(true);

        ServerAsyncTask.execute(new SimpleAsyncTask<File>(){
            protected File doInBackground(Void... params) {
                boolean isCamera;

                // A null intent counts as a camera capture, so the picture is read from
                // outputFileUri.
                if (data == null) {
                    isCamera = true;
                } else {
                    String action = data.getAction();
                    isCamera = action != null && action.equals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                }

                Uri selectedImageUri = null;
                Bitmap bitmap = null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = IN_SAMPLE_SIZE_SAVED_IMAGE;

                if(isCamera) {
                    bitmap = BitmapFactory.decodeFile(outputFileUri.getPath(), options);
                    selectedImageUri = outputFileUri;
                } else {
                    // A picker result carries a content URI that is read through the
                    // ContentResolver; without one the code falls back to the camera file.
                    if(data.getData() != null){
                        selectedImageUri = data.getData();
                        try {
                            final InputStream imageStream = context.getContentResolver().openInputStream(selectedImageUri);
                            if (imageStream != null) {
                                try {
                                    bitmap = BitmapFactory.decodeStream(imageStream, null, options);
                                } finally {
                                    imageStream.close();
                                }
                            }
                        } catch (IOException e) {
                            Crashlytics.logException(e);
                        }
                    }
                    else {
                        try {
                            bitmap = BitmapFactory.decodeFile(outputFileUri.getPath(), options);
                            selectedImageUri = outputFileUri;
                        } catch (Exception ex) {

                        }
                    }
                }

                // A failed decode yields a null file, and onPostExecute then only clears the
                // loading state.
                if (bitmap == null) {
                    return null;
                }
                // The rotation is read from the source URI and applied before saving, so the
                // stored PNG shows upright without its metadata.
                int rotation = ImageUtils.getRotationBasedOnOrientation(context, selectedImageUri);
                bitmap = ViewUtils.rotateImage(bitmap, rotation);

                return saveBitmapToInternalDir(context, bitmap);
            }

            @Override
            protected void onPostExecute(File file) {
                super.onPostExecute(file);

                if (file == null) {
                    context.showLoading(false);
                    context.setWorking(false);
                    return;
                }

                ScanAttributeModel model = new ScanAttributeModel();
                model.setKey("image");
                model.setValue(file.getAbsolutePath());
                model.setScanId(scanModelHolder.getScanModel().getId());
                model.setFeedId(scanModelHolder.getScanModel().getFeedId());
                model.setMandatory(false);
                model.setStatus(0);
                // The new attribute is inserted right away, so its id is positive and done updates
                // it rather than inserting it again.
                model.setId((int)scanStorage.insertScanAttribute(context, scanModelHolder.getScanModel(), "image", file.getAbsolutePath(), false));

                scanImages.add(model);

                adapter.notifyDataSetChanged();

                isChanged = true;

                context.showLoading(false);
                context.setWorking(false);
            }
        });
    }

    @Nullable
    public static File saveBitmapToInternalDir(Context context, Bitmap bitmap) {
        String date = String.valueOf(System.currentTimeMillis());
        File file = new File(context.getFilesDir(), date + ".png");

        FileOutputStream out = null;
        boolean saved = false;

        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect here.
            saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            // Failures are logged; the partial file is then deleted and null returned.
            Crashlytics.logException(e);
        } finally {
            // A failure while flushing or closing also counts as a failed save, so a truncated
            // file is deleted too.
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }

            } catch (IOException e) {
                Crashlytics.logException(e);
                saved = false;
            }
        }

        if (!saved) {
            file.delete();
            return null;
        }
        return file;
    }

    private void done() {
        done(null);
    }

    /**
     * Notifies both the field listener and the one passed in with code 2; when something changed
     * this happens only after the background commit finishes.
     */
    private void done(final ScanMetaDataActivity.OnDoneListener onDoneListener) {
        if(!isChanged) {
            if(this.onDoneListener != null) {
                this.onDoneListener.onDone(scanModelHolder.getScanModel(), 2);
            }
            if(onDoneListener != null) {
                onDoneListener.onDone(scanModelHolder.getScanModel(), 2);
            }
        } else {
            // onPreExecute runs on the UI thread, so it reads the note field and copies scanImages
            // there, and doInBackground works only on that snapshot.
            ServerAsyncTask.execute(new SimpleAsyncTask<Void>() {
                String noteToCommit;
                List<ScanAttributeModel> imagesToCommit;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    noteToCommit = note.getText().toString().trim();
                    imagesToCommit = new ArrayList<>(scanImages);
                }

                protected Void doInBackground(final Void... params) {
                    // An empty or whitespace-only note is still stored as an empty string, updated
                    // with status 0 if it exists and inserted otherwise.
                    if(scanNote != null) {
                        scanNote.setValue(noteToCommit);
                        scanNote.setStatus(0);
                        scanStorage.updateScanAttribute(context, scanModelHolder.getScanModel(), scanNote);
                    } else {
                        scanNote = new ScanAttributeModel();
                        scanNote.setKey("note");
                        scanNote.setValue(noteToCommit);
                        scanNote.setScanId(scanModelHolder.getScanModel().getId());
                        scanNote.setFeedId(scanModelHolder.getScanModel().getFeedId());
                        scanNote.setMandatory(false);
                        scanNote.setStatus(0);
                        scanNote.setId((int)scanStorage.insertScanAttribute(context, scanModelHolder.getScanModel(), "note", noteToCommit, false));
                    }

                    // An id of 0 or less means the image has not been inserted yet; stored images
                    // are updated unless their status is 1.
                    for(ScanAttributeModel i : imagesToCommit) {
                        if(i.getId() <= 0) {
                            i.setId((int)scanStorage.insertScanAttribute(context, scanModelHolder.getScanModel(), i.getKey(), i.getValue(), false));
                        } else {
                            if(i.getStatus() != 1) {
                                scanStorage.updateScanAttribute(context, scanModelHolder.getScanModel(), i);
                            }
                        }
                    }

                    // Offline processing starts only after all note and image writes above have
                    // finished.
                    BackgroundIntentService.startOfflineProcessing();

                    return null;
                }

                @Override
                protected void onPostExecute(Void none) {
                    super.onPostExecute(none);

                    // When the map already holds a different image list, that list is emptied in
                    // place, so other code holding it also sees it cleared, before scanImages
                    // replaces it.
                    if(scanModelHolder.getScanModel().getAttributeModels().get("image") != null
                            && scanModelHolder.getScanModel().getAttributeModels().get("image") != scanImages) {
                        ((List) scanModelHolder.getScanModel().getAttributeModels().get("image")).clear();
                    }
                    scanModelHolder.getScanModel().getAttributeModels().put("image", scanImages);

                    // The note entry is replaced by a one-element list, dropping any other notes
                    // the model held.
                    List<ScanAttributeModel> noteList = new ArrayList<>();
                    noteList.add(scanNote);
                    scanModelHolder.getScanModel().getAttributeModels().put("note", noteList);

                    if(AddNoteFragment.this.onDoneListener != null) {
                        AddNoteFragment.this.onDoneListener.onDone(scanModelHolder.getScanModel(), 2);
                    }

                    if(onDoneListener != null) {
                        onDoneListener.onDone(scanModelHolder.getScanModel(), 2);
                    }

                    ViewUtils.hideKeyboard(context);
                }
            });
        }
    }

    /**
     * Public entry for committing from outside; it needs both the done listener and the scan
     * holder, otherwise it reports onDone(null, -1) and stops.
     */
    public void save(ScanMetaDataActivity.OnDoneListener onDoneListener) {
        if(this.onDoneListener == null || scanModelHolder == null) {
            if(onDoneListener != null) {
                onDoneListener.onDone(null, -1);
            }
            return;
        } else {
            done(onDoneListener);
        }
    }

    /**
     * Feeds the grid straight from scanImages, so each notifyDataSetChanged reflects the list's
     * current contents.
     */
    private class ImagesAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public ImagesAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Guards against a null list, giving an empty grid.
            return scanImages == null ? 0 : scanImages.size();
        }

        @Override
        public Object getItem(int pos) {
            return scanImages.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // Positions double as ids, so ids shift after a delete.
            return pos;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;

            // Recycled cells keep their ViewHolder in the tag, so the views are looked up only
            // once per inflated cell.
            if (convertView == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.view_add_scan_note_item, parent, false);

                holder.image = (SquareImageView) ViewUtils.viewById(view, R.id.image);
                holder.delete = (ImageView) ViewUtils.viewById(view, R.id.delete);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }

            // Bind the data to view
            final ScanAttributeModel image = scanImages.get(pos);

            // This is offline image
            if(StringUtils.isEmpty(image.getServerValue())) {
                // decodeFile returns null rather than throwing when the file is missing, and the
                // cell then shows no image.
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = BITMAP_IN_SAMPLE_SIZE_GRID_IMAGE;
                    Bitmap bitmap = BitmapFactory.decodeFile(image.getValue(), options);
                    holder.image.setImageBitmap(bitmap);
                } catch (Exception ex) {
                    // File doesn't exists
                }

            } else {
                // Even with a serverValue the local file is tried first; Glide loads serverValue
                // only if decoding fails.
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = BITMAP_IN_SAMPLE_SIZE_GRID_IMAGE;
                    Bitmap bitmap = BitmapFactory.decodeFile(image.getValue(), options);
                    if (bitmap == null) {
                        Glide.with(context).load(image.getServerValue()).into(holder.image);
                    } else {
                        holder.image.setImageBitmap(bitmap);
                    }
                } catch (Exception ex) {
                    // File doesn't exists. Use the serverValue
                    Glide.with(context).load(image.getServerValue()).into(holder.image);
                }
            }

            // The image background must be a GradientDrawable; its border takes a width of
            // ViewUtils.toDp(context, 2) and the theme color.
            GradientDrawable drawable = (GradientDrawable) holder.image.getBackground();
            drawable.setStroke(ViewUtils.toDp(context, 2), Color.parseColor(themeColor));

            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The popup receives the whole list and the tapped position.
                    new ImageViewPopup(context, context.getBaseView(), scanImages, pos, 0).show();
                }
            });

            // Deleting asks for confirmation first; confirming removes every entry that shares
            // this image's path, not just this cell.
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    context.showMessagePopup(R.string.add_scan_note_delete_title,
                            R.string.add_scan_note_delete_message,
                            R.string.add_scan_note_delete_delete_button,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    deleteImage(image.getValue());
                                }
                            }, null, true);
                }
            });

            return view;
        }

        private class ViewHolder {
            SquareImageView image;
            ImageView delete;
        }
    }
}
