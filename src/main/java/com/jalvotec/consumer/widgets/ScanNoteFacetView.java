/*
 * Shows one scan's note and its first visible image inside a facet card, or an empty-state panel
 * when the scan has neither. setupUI, run from initFacet, binds the views and wires both panels to
 * open AddScanNoteActivity for a result with request code 1014, so initFacet must run before
 * setData or any click. setData filters the visible images, picks a panel and renders the note,
 * thumbnail, border and "1/N" count using the feed theme color read from the Repository.
 * onActivityResult copies an edited note and image list back into the shared model and calls
 * setData again to redraw.
 */
package com.jalvotec.consumer.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.AddScanNoteActivity;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.ScanAttributeModel;
import com.jalvotec.consumer.model.ScanModel;
import com.jalvotec.consumer.model.ScanNoteFacetModel;
import com.jalvotec.consumer.repository.Repository;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ScanNoteFacetView extends BaseFacetView {

    /**
     * Border thickness, passed through ViewUtils.toDp before it is drawn around the thumbnail.
     */
    private static final int SCAN_IMAGE_BORDER_WIDTH = 2;
    /**
     * Prefix of the count label; with three visible images the label reads "1/3".
     */
    private static final String ONE_OUT_OF = "1/";
    private static final String NO_IMAGES = "";
    private ImageView image;
    private TextView imageCount;
    private TextView note;
    private LinearLayout noData;
    private LinearLayout withData;
    private ScanNoteFacetModel model;
    /**
     * Visible subset of the model's images, created once and then cleared and refilled on every
     * setData call.
     */
    private List<ScanAttributeModel> images;

    public ScanNoteFacetView(BaseActivity context) {
        super(context);
    }

    @Override
    public void initFacet(Context context) {
        inflate(getContext(), R.layout.view_scan_note_facet, this);
        setupUI();
    }

    @Override
    public boolean isMainFacet() {
        return false;
    }

    @Override
    public void setData(FacetModel facetModel) {
        // Rejects any facet model whose type is not the scan-note type before the cast below.
        if (!facetModel.getType().equals("ScanNoteFacet")) {
            throw new IllegalAccessError("Wrong data model: " + facetModel.getType());
        }
        this.model = (ScanNoteFacetModel) facetModel;
        if (images == null) {
            images = new ArrayList<>();
        } else {
            images.clear();
        }
        if (model.getImages() != null) {
            for (ScanAttributeModel image : model.getImages()) {
                // Only images flagged visible are shown and counted; hidden ones stay in the model
                // and are still passed on when the note is opened.
                if (image.isVisibleStatus()) {
                    images.add(image);
                }
            }
        }
        // The empty state needs both a missing note and an absent or empty image list in the
        // model.
        if (model.getNote() == null && (model.getImages() == null || model.getImages().isEmpty())) {
            noData.setVisibility(View.VISIBLE);
            withData.setVisibility(View.GONE);
        } else {
            noData.setVisibility(View.GONE);
            withData.setVisibility(View.VISIBLE);

            // note
            if (model.getNote() != null) {
                note.setText(model.getNote().getValue());
            } else {
                note.setText("");
            }

            // image
            FeedModel feed = (FeedModel) Repository.getInstance().get(getContext(), "feed");
            String theme = feed.getTheme();

            // The image view's background must be a GradientDrawable; its stroke is recolored to
            // the theme on every call.
            GradientDrawable background = (GradientDrawable) image.getBackground();
            background.setStroke(ViewUtils.toDp(getContext(), SCAN_IMAGE_BORDER_WIDTH), Color.parseColor(theme));
            if (images != null && !images.isEmpty()) {
                // Clears the tint that the placeholder branch below may have left on the current
                // drawable.
                if (image.getDrawable() != null) {
                    image.getDrawable().setColorFilter(null);
                }
                String path = images.get(0).getValue();
                // A value that is not a URL is read as a local file path; inSampleSize 4 decodes a
                // quarter of each side, so a 4000x3000 photo becomes 1000x750. A decode failure
                // leaves the previous image in place.
                if (!URLUtil.isValidUrl(path)) {
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 4;
                        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                        image.setImageBitmap(bitmap);
                    } catch (Exception ex) {
                        // unable to load image
                    }
                } else {
                    // Remote images are loaded asynchronously by Glide into the same view.
                    Glide.with(getContext())
                            .load(path)
                            .into(image);
                }
                // The count appears only for two or more visible images; a single image shows no
                // label.
                if (images.size() > 1) {
                    imageCount.setText(ONE_OUT_OF + String.valueOf(images.size()));
                } else {
                    imageCount.setText(NO_IMAGES);
                }
            } else {
                // With no visible image, a white square serves as placeholder, tinted with the
                // theme color plus an alpha byte, turning "#RRGGBB" into "#AARRGGBB".
                image.setImageResource(R.drawable.white_square);
                image.getDrawable().setColorFilter(Color.parseColor("#4C" + theme.substring(1)), PorterDuff.Mode.SRC_OVER);
                imageCount.setText(NO_IMAGES);
            }
        }
        invalidate();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1014 && resultCode == Activity.RESULT_OK) {

            // A missing extra yields -1, which is then compared against this facet's scan id.
            int scanId = data.getIntExtra("scan.id", -1);

            // A result for a different scan is ignored, so only the facet whose scan was edited
            // redraws.
            if (scanId == model.getScanId()) {

                // The returned note replaces the current one, null included.
                model.setNote((ScanAttributeModel) data.getSerializableExtra("note"));

                // The image list is emptied in place and refilled, replacing the previous images
                // rather than merging with them.
                if (model.getImages() == null) {
                    model.setImages(new ArrayList<>());
                } else {
                    model.getImages().clear();
                }

                List<ScanAttributeModel> images = (List<ScanAttributeModel>) data.getSerializableExtra("images");
                if (images != null) {
                    model.getImages().addAll(images);
                }

                setData(model);
            }
        }

        // This result carries a list of changed scans; each one matching this facet's scan updates
        // the note and images from its attribute map.
        if (requestCode == 1015 && resultCode == Activity.RESULT_OK) {
            List<ScanModel> changes = (List<ScanModel>) data.getSerializableExtra("changed");
            for (ScanModel scanModel : changes) {
                if (model.getScanId() == scanModel.getId()) {

                    // The note is replaced only when the "note" attribute list is non-empty;
                    // otherwise the old note stays.
                    if (scanModel.getAttributeModels().get("note") != null && !scanModel.getAttributeModels().get("note").isEmpty()) {
                        model.setNote(scanModel.getAttributeModels().get("note").get(0));
                    }
                    if (model.getImages() == null) {
                        model.setImages(new ArrayList<>());
                    } else {
                        model.getImages().clear();
                    }

                    // Images come from the "image" attribute list; an absent list leaves the model
                    // with no images.
                    List<ScanAttributeModel> scanAttributeModels = scanModel.getAttributeModels().get("image");
                    if (scanAttributeModels != null) {
                        model.getImages().addAll(scanAttributeModels);
                    }

                    setData(model);
                }
            }
        }
    }

    private void setupUI() {
        image = ViewUtils.viewById(this, R.id.image);
        imageCount = ViewUtils.viewById(this, R.id.imageCount);
        note = ViewUtils.viewById(this, R.id.note);
        // The theme is read once here and captured by both click handlers.
        FeedModel feed = (FeedModel) Repository.getInstance().get(getContext(), "feed");
        String theme = feed.getTheme();
        noData = ViewUtils.viewById(this, R.id.noData);

        // The empty-state click starts note creation without sending a note or images.
        noData.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent addScanNote = new Intent(getContext(), AddScanNoteActivity.class);
                addScanNote.putExtra("theme", theme);
                addScanNote.putExtra("feed.id", model.getFeedId());
                addScanNote.putExtra("scan.id", model.getScanId());
                addScanNote.putExtra("scan.model", model.getScanModel());
                getActivity().startActivityForResult(addScanNote, 1014);
            }
        });

        withData = ViewUtils.viewById(this, R.id.withData);
        // The filled-state click sends the current note and the full, unfiltered image list, so
        // the editor can show and change them.
        withData.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent viewScanNote = new Intent(getContext(), AddScanNoteActivity.class);
                viewScanNote.putExtra("theme", theme);
                viewScanNote.putExtra("feed.id", model.getFeedId());
                viewScanNote.putExtra("scan.id", model.getScanId());
                viewScanNote.putExtra("scan.model", model.getScanModel());
                viewScanNote.putExtra("note", model.getNote());
                viewScanNote.putExtra("images", (Serializable) model.getImages());
                getActivity().startActivityForResult(viewScanNote, 1014);
            }
        });
    }

    /**
     * Chooses the explanatory text; one specific internal name gets its own string, and every
     * other value, null included, gets the default.
     */
    public void setInfoFieldText(String internalName) {
        int stringId = R.string.scan_note_facet_explain;

        if ("corteva_corn".equals(internalName)) {
            stringId = R.string.scan_note_facet_corteva_explain;
        }

        TextView textView = ViewUtils.viewById(this, R.id.addInfoText);
        textView.setText(stringId);
    }

    /**
     * Hides the info text view; nothing in this class makes it visible again.
     */
    public void setInfoTextVisibility() {
        View textView = ViewUtils.viewById(this, R.id.addInfoText);
        textView.setVisibility(View.GONE);
    }
}
