/*
 * Builds one row of the scan history list for a single scan and keeps that row's note panel up to
 * date. The row shows the scan's time or date, the main estimation value with an optional search
 * highlight, and a dot tinted by the range its rounded value falls in. The constructor runs init
 * once, and init ends by calling updateScanNote, which picks either the empty-note panel or the
 * filled-note panel and wires the click listeners. Activity results with request codes 1014 or
 * 1015 overwrite the "note" and "image" entries of scanModel's attribute map for the matching scan
 * id, then call updateScanNote again.
 */
package com.jalvotec.consumer.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jalvotec.android.exception.ModelParserException;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.AddScanNoteActivity;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.applets.FacetsManager;
import com.jalvotec.consumer.applets.ModelUIManager;
import com.jalvotec.consumer.config.AppletConfigurations;
import com.jalvotec.consumer.config.Global;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.model.EstimationAttributeModel;
import com.jalvotec.consumer.model.FacetsModel;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.MainEstimationAttributesFacetModel;
import com.jalvotec.consumer.model.ParameterConfigModel;
import com.jalvotec.consumer.model.Range;
import com.jalvotec.consumer.model.ScanAttributeModel;
import com.jalvotec.consumer.model.ScanModel;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.utils.DateUtils;
import com.jalvotec.consumer.utils.Prefs;
import com.jalvotec.consumer.utils.ResultParamUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class ScanHistoryFacetRow extends LinearLayout {



    /**
     * Duration passed to ViewUtils.expand and ViewUtils.collapse when a note panel opens or
     * closes.
     */
    private static final int DURATION = 250;
    /**
     * Empty text used both to clear the location text and to blank the image counter.
     */
    private static final String NO_IMAGES = "";
    /**
     * Border width in dp, converted to pixels through ViewUtils.toDp before the stroke is applied.
     */
    private static final int SCAN_IMAGE_BORDER_WIDTH = 2;
    /**
     * Prefix of the image counter; with three images the counter reads "1/3".
     */
    private static final String ONE_OUT_OF = "1/";
    private ScanModel scanModel;
    private String theme;
    private String searchTerm;
    private BaseActivity activity;
    private RelativeLayout note;
    private RelativeLayout emptyNote;
    private RelativeLayout notEmptyNote;
    private AnalyticsPrefs analyticsPrefs;
    /**
     * Shared by the click listeners of both panels, so the analytics counter goes up at most once
     * per row instance.
     */
    private boolean isExpandCounted = false;

    /**
     * Both formats are built in the constructor from getLocale's result and must exist before
     * init, because setupDateTime uses them.
     */
    private final SimpleDateFormat TODAY_DATE_FORMAT;
    private final SimpleDateFormat NOT_TODAY_DATE_FORMAT;

    public ScanHistoryFacetRow(Builder builder) {
        super(builder.activity);

        final Locale locale = getLocale(builder.activity);


        TODAY_DATE_FORMAT = new SimpleDateFormat("hh:mm aa",locale);
        NOT_TODAY_DATE_FORMAT = new SimpleDateFormat("MMM dd",locale);


        // Any exception from init, including model parse errors, is printed and swallowed, so a
        // failure leaves the row only partly filled.
        try {
            init(builder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the builder fields, inflates the layout into this view and fills it. Both note panels
     * are hidden before updateScanNote runs, so on the first pass neither panel-swap branch fires
     * and both stay closed until the row is tapped.
     */
    public void init(Builder builder) throws JSONException, ModelParserException {

        this.scanModel = builder.scanModel;
        this.theme = builder.theme;
        this.searchTerm = builder.searchTerm;
        this.activity = builder.activity;
        analyticsPrefs = new AnalyticsPrefs(activity);

        inflate(getContext(), R.layout.list_item_scan_history, this);

        TextView time = ViewUtils.viewById(this, R.id.time);
        TextView value = ViewUtils.viewById(this, R.id.value);
        ImageView type = ViewUtils.viewById(this, R.id.type);
        ImageView tasteImage = ViewUtils.viewById(this, R.id.taste);
        TextView tasteText = ViewUtils.viewById(this, R.id.location);
        note = ViewUtils.viewById(this, R.id.noteIndicator);
        emptyNote = ViewUtils.viewById(this, R.id.empty);
        notEmptyNote = ViewUtils.viewById(this, R.id.not_empty);

        handleScanAttributes(tasteImage, tasteText);

        emptyNote.setVisibility(View.GONE);
        notEmptyNote.setVisibility(View.GONE);

        setupDateTime(time);

        // Parses the scan result JSON and casts the result to FacetsModel; a parse failure
        // propagates to the constructor's catch.
        FacetsModel facetsModel = (FacetsModel) ConsumerModelParser.getInstance().parse(scanModel.getScanResultModel().getJson());
        MainEstimationAttributesFacetModel mainEstimationModel = FacetsManager.getInstance().getMainEstimationModel(facetsModel);

        FeedModel feedModel = (FeedModel) Repository.getInstance().get(getContext(), "feed");
        value.setText(ModelUIManager.getInstance().getLastScanStringRow(getContext(), feedModel, mainEstimationModel));
        applySearchTerm(value);

        // Only the first estimation attribute decides the dot color.
        EstimationAttributeModel estimationAttributeModel = mainEstimationModel.getEstimationAttributeModels().get(0);
        ParameterConfigModel parameterConfiguration = AppletConfigurations.getParameterConfiguration(getContext(), feedModel, estimationAttributeModel.getName());
        // The value is rounded by its parameter configuration and then parsed back to a double, so
        // range tests use the rounded number. For example, if the configuration rounds to one
        // decimal, 4.96 becomes 5.0 and falls into a range starting at 5.0.
        double roundedValue = Double.parseDouble(ResultParamUtils.round(Double.valueOf(estimationAttributeModel.getValue()), parameterConfiguration));
        setupRangeColor(builder, type, roundedValue);

        updateScanNote();
    }

    /**
     * Ignores the scan entirely: it always clears the location text and hides the taste image.
     */
    private void handleScanAttributes(ImageView imageView, TextView textView) {
        textView.setText(NO_IMAGES);
        imageView.setVisibility(GONE);
    }

    private void setupDateTime(TextView time) {
        Date date = DateUtils.toDate(scanModel.getDate());

        // For a scan from today this shows a 12-hour time with an AM/PM marker, such as "03:45
        // PM"; otherwise it shows month and day, such as "Mar 07", in the locale chosen by
        // getLocale.
        time.setText(android.text.format.DateUtils.isToday(date.getTime()) ? TODAY_DATE_FORMAT.format(date) : NOT_TODAY_DATE_FORMAT.format(date));
    }

    private void setupRangeColor(Builder builder, ImageView type, double roundedValue) {
        type.setImageResource(R.drawable.tomato_log_dot_brix_average);
        // mutate gives this ImageView its own drawable state, so the tints below do not spread to
        // other views using the same resource.
        type.getDrawable().mutate();
        DrawableCompat.setTint(type.getDrawable(), getResources().getColor(R.color.white));
        boolean ranged = false;
        // Ranges are half-open [min, max) and the first match wins; with [0,5) and [5,10), a value
        // of 5.0 takes the second color. rangeList must be non-null here.
        for (Range range : builder.rangeList) {
            if (roundedValue >= range.getMin() && roundedValue < range.getMax()) {
                ranged = true;
                DrawableCompat.setTint(type.getDrawable(), range.getColor());
                break;
            }

        }
        // With no matching range, getColor falls back to the color of an end range, or white.
        if (!ranged) {
            DrawableCompat.setTint(type.getDrawable(), getColor(roundedValue, builder.rangeList));
        }
    }

    /**
     * Every row receives every result. Code 1014 comes from AddScanNoteActivity, opened by this
     * row's panels, and code 1015 comes from ScanHistoryActivity, opened by ScanHistoryFacetView.
     * Each handler only acts on data for this row's scan id.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1014 && resultCode == Activity.RESULT_OK) {
            handleResultFromAddScanNote(data);
        }
        if (requestCode == 1015 && resultCode == Activity.RESULT_OK) {
            handleResultsFromScanHistoryActivity(data);
        }

    }


    /**
     * Needs a non-empty list ordered from low to high. With ranges [2,5) and [5,9): 1 gives the
     * first color, 9 or 12 gives the last color, and a value in a gap between ranges gives white.
     */
    @ColorInt
    int getColor(double finalValue, List<Range> rangeList) {
        //check if less than the first item of the list
        if (finalValue < rangeList.get(0).getMin()) {
            return rangeList.get(0).getColor();
        }

        if (finalValue >= rangeList.get(rangeList.size() - 1).getMax()) {
            return rangeList.get(rangeList.size() - 1).getColor();
        }
        return Color.WHITE;
    }


    /**
     * The panel counts as empty only when the first note value is empty and there are no images; a
     * scan with a blank note and one image still gets the filled panel.
     */
    private void updateScanNote() {
        List<ScanAttributeModel> noteAttribute = scanModel.getAttributeModels().get("note");
        String note = noteAttribute != null && !noteAttribute.isEmpty() ? noteAttribute.get(0).getValue() : "";
        List<ScanAttributeModel> imagesAttribute = scanModel.getAttributeModels().get("image");
        if (StringUtils.isEmpty(note) && (imagesAttribute == null || imagesAttribute.isEmpty())) {
            handleNoNote();
        } else {
            handleNoteWithData();

        }
    }

    /**
     * If the empty panel was open, for example after a note was just added, the open state moves
     * to the filled panel.
     */
    private void handleNoteWithData() {
        note.setVisibility(VISIBLE);
        if (emptyNote.getVisibility() == View.VISIBLE) {
            notEmptyNote.setVisibility(View.VISIBLE);
            emptyNote.setVisibility(View.GONE);
        }

        // Replaces any row click listener that handleNoNote set earlier, so a tap toggles the
        // filled panel.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (notEmptyNote.getVisibility() == GONE) {
                    ViewUtils.expand(notEmptyNote,DURATION);
                    if (!isExpandCounted) {
                        analyticsPrefs.incProduceSelectorScanLogClicked(1);
                        isExpandCounted = true;
                    }
                } else {
                    ViewUtils.collapse(notEmptyNote,DURATION);
                }
            }
        });

        ImageView imageView = ViewUtils.viewById(this, R.id.image);
        TextView counter = ViewUtils.viewById(this, R.id.imageCount);
        TextView noteView = ViewUtils.viewById(this, R.id.note);
        View editNote = ViewUtils.viewById(this, R.id.editNote);
        editNote.setVisibility(GONE);

        ScanAttributeModel scanAttributeModelNote = null;
        List<ScanAttributeModel> noteAttribute = scanModel.getAttributeModels().get("note");
        String noteString = noteAttribute != null && !noteAttribute.isEmpty() ? noteAttribute.get(0).getValue(): "";
        if (noteAttribute != null && !noteAttribute.isEmpty()) {
            scanAttributeModelNote = noteAttribute.get(0);
        }

        List<ScanAttributeModel> imagesAttributes = scanModel.getAttributeModels().get("image");

        noteView.setText(noteString);
        // Assumes the layout gives the image a GradientDrawable background; the stroke color comes
        // from the theme string parsed by Color.parseColor.
        GradientDrawable background = (GradientDrawable) imageView.getBackground();
        background.setStroke(ViewUtils.toDp(getContext(), SCAN_IMAGE_BORDER_WIDTH), Color.parseColor(theme));
        // Only the first image is shown.
        if(imagesAttributes != null && !imagesAttributes.isEmpty()) {
            // Without a server value the local file is decoded at inSampleSize 4, which quarters
            // each dimension (1/16 of the pixels). A decode exception is ignored and leaves the
            // image as it was.
            if (StringUtils.isEmpty(imagesAttributes.get(0).getServerValue())) {
                try {
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    imageView.setImageBitmap(BitmapFactory.decodeFile(imagesAttributes.get(0).getValue(), options));
                } catch (Exception e) {

                }
            } else {
                // Prefer the local file, fall back to loading the server copy
                try {
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    Bitmap bitmap = BitmapFactory.decodeFile(imagesAttributes.get(0).getValue(), options);
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        Glide.with(activity).load(imagesAttributes.get(0).getServerValue()).into(imageView);
                    }
                } catch (Exception e) {
                    Glide.with(activity).load(imagesAttributes.get(0).getServerValue()).into(imageView);
                }
            }
            // Clears any tint left on the drawable, such as the one applied to the white-square
            // placeholder on an earlier call with no images.
            if (imageView.getDrawable() != null) {
                DrawableCompat.setTintList(imageView.getDrawable(), null);
            }
            counter.setVisibility(VISIBLE);
            // The counter is visible whenever images exist, but it has text only with two or more
            // images; with a single image it stays blank.
            if (imagesAttributes.size() > 1) {
                counter.setText(ONE_OUT_OF + imagesAttributes.size());
            } else {
                counter.setText(NO_IMAGES);

            }
        } else {
            // With no images, a white square tinted with the translucent theme color stands in as
            // the placeholder.
            imageView.setImageResource(R.drawable.white_square);
            DrawableCompat.setTint(imageView.getDrawable(), Color.parseColor(getOpacityColor(theme)));
            counter.setVisibility(GONE);
        }

        // The note model goes into a final local because scanAttributeModelNote is reassigned
        // above and the anonymous listener below needs a value that does not change.
        final ScanAttributeModel finalScanAttributeModelNote = scanAttributeModelNote;
        // Tapping the filled panel opens AddScanNoteActivity with the existing note and image
        // list; its result comes back through request code 1014.
        notEmptyNote.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), AddScanNoteActivity.class);
                i.putExtra("theme", theme);
                i.putExtra("scan.model", scanModel);
                i.putExtra("feed.id", scanModel.getFeedId());
                i.putExtra("scan.id", scanModel.getId());
                i.putExtra("note", finalScanAttributeModelNote);
                i.putExtra("images", (Serializable) imagesAttributes);
                activity.startActivityForResult(i, 1014);
            }
        });
    }

    /**
     * INVISIBLE, unlike GONE, keeps the indicator's space in the layout. If the filled panel was
     * open, for example after the note and images were removed, the empty panel takes its place.
     */
    private void handleNoNote() {
        note.setVisibility(View.INVISIBLE);
        if (notEmptyNote.getVisibility() == View.VISIBLE) {
            emptyNote.setVisibility(View.VISIBLE);
            notEmptyNote.setVisibility(View.GONE);
        }

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (emptyNote.getVisibility() == GONE) {
                    ViewUtils.expand(emptyNote,DURATION);
                    if (!isExpandCounted) {
                        analyticsPrefs.incProduceSelectorScanLogClicked(1);
                        isExpandCounted = true;
                    }
                } else {
                    ViewUtils.collapse(emptyNote,DURATION);
                }
            }
        });

        // The empty panel opens AddScanNoteActivity without note or image extras.
        emptyNote.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), AddScanNoteActivity.class);
                i.putExtra("theme", theme);
                i.putExtra("scan.model", scanModel);
                i.putExtra("feed.id", scanModel.getFeedId());
                i.putExtra("scan.id", scanModel.getId());
                activity.startActivityForResult(i, 1014);
            }
        });
    }

    /**
     * Highlights only the first case-insensitive match. For example, the text "Tomato 5.2" with
     * the term "MAT" gives index 2 and a span from 2 to 5. A null term leaves the text untouched.
     */
    public void applySearchTerm(TextView textView) {
        if (searchTerm != null) {
            SpannableString spannable = new SpannableString(textView.getText().toString());

            int i = textView.getText().toString().toLowerCase().indexOf(searchTerm.toLowerCase());
            if (i >= 0) {
                spannable.setSpan(new BackgroundColorSpan(Color.parseColor(getOpacityColor(theme))), i, i + searchTerm.length(), 0);
                textView.setText(spannable);
            }
        }
    }

    /**
     * Replaces the leading '#' with "#4C", adding an alpha byte of 0x4C (76 of 255, about 30%
     * opacity). For example, "#FF0000" becomes "#4CFF0000", so the theme must be '#' followed by
     * six hex digits.
     */
    private String getOpacityColor(String theme) {
        return  ("#4C" + theme.substring(1));
    }

    /**
     * The "changed" extra lists every scan edited in ScanHistoryActivity; only the entry with this
     * row's id copies its note and image lists over, and then the panel is redrawn.
     */
    private void handleResultsFromScanHistoryActivity(Intent data) {
        List<ScanModel> changedScans = (List<ScanModel>) data.getSerializableExtra("changed");
        for (ScanModel model : changedScans) {
            if (scanModel.getId() == model.getId()) {
                scanModel.getAttributeModels().put("note", model.getAttributeModels().get("note"));
                scanModel.getAttributeModels().put("image", model.getAttributeModels().get("image"));
                updateScanNote();
            }
        }
    }

    private void handleResultFromAddScanNote(Intent data) {
        // A missing "scan.id" extra gives -1, so that result only updates a row whose scan id
        // equals -1.
        int scanId = data.getIntExtra("scan.id", -1);
        if (scanId == scanModel.getId()) {
            ScanAttributeModel note = (ScanAttributeModel) data.getSerializableExtra("note");
            List<ScanAttributeModel> list = new ArrayList<>();
            // The returned note is wrapped in a one-item list, because updateScanNote reads the
            // first element of the "note" list.
            list.add(note);
            scanModel.getAttributeModels().put("note", list);
            scanModel.getAttributeModels().put("image", (List<ScanAttributeModel>) data.getSerializableExtra("images"));
            updateScanNote();

        }
    }

    /**
     * Uses "selected.language" from Prefs and falls back to the first supported language both when
     * nothing is stored and when the stored value is not supported.
     */
    @NonNull
    private Locale getLocale(Context context) {


        final Prefs prefs = new Prefs(context);
        String selectedLanguage = prefs.get("selected.language", Global.SUPPORTED_LANGUAGES.get(0));
        if (!Global.SUPPORTED_LANGUAGES.contains((selectedLanguage))) {
            selectedLanguage = Global.SUPPORTED_LANGUAGES.get(0);
        }

        return new Locale(selectedLanguage);
    }


    /**
     * Each setter returns the builder for chaining. build calls the constructor, which runs init
     * at once, so activity, scanModel, theme and rangeList must be set before build.
     */
    public static class Builder {

        private BaseActivity activity;
        private String theme;
        private String searchTerm;
        private List<Range> rangeList;
        private ScanModel scanModel;

        public Builder setSearchTerm(String searchTerm) {
            this.searchTerm = searchTerm;
            return this;
        }

        public Builder setTheme(String theme) {
            this.theme = theme;
            return this;
        }

        public Builder setActivity(BaseActivity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setRangeList(List<Range> rangeList) {
            this.rangeList = rangeList;
            return this;
        }

        public Builder setScanModel(ScanModel scanModel) {
            this.scanModel = scanModel;
            return this;
        }

        public ScanHistoryFacetRow build() {
            return new ScanHistoryFacetRow(this);
        }

    }
}
