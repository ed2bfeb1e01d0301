/*
 * Shows two action rows for a scan, "bought" (store location) and "note", with icons that show
 * whether the stored scan attributes have values. Tapping a row opens ScanMetaDataActivity for a
 * result, with meta.type 1 or 3. The host must forward onActivityResult, so that a returned scan
 * equal to the current one replaces it and the icons are refreshed from storage. A close button
 * hides a tooltip and turns off the taste tooltip in Prefs.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.content.Intent;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.activities.ScanMetaDataActivity;
import com.jalvotec.consumer.db.ScanStorage;
import com.jalvotec.consumer.db.StorageManager;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.ScanAttributeModel;
import com.jalvotec.consumer.model.ScanModel;
import com.jalvotec.consumer.utils.Prefs;

import java.util.List;

public class MetaDataFacetView extends BaseFacetView {

    private LinearLayout note;
    private LinearLayout bought;
    private ImageView boughtImage;
    private ImageView noteImage;
    private TextView boughtText;
    private TextView noteText;
    private ScanModel scanModel;
    private ScanStorage scanStorage;
    private ImageView close;

    /**
     * The storage is fetched once here; scanModel can later be replaced by scans that come back in
     * activity results.
     */
    public MetaDataFacetView(BaseActivity activity, ScanModel scanModel) {
        super(activity);
        this.scanModel = scanModel;
        this.scanStorage = StorageManager.getStorage(getContext(), ScanStorage.class);
    }

    @Override
    public void initFacet(Context context) {
        inflate(getContext(), R.layout.view_meta_data_facet, this);
        initUI(context);
    }

    @Override
    public void setData(FacetModel model) {
        // Only a model typed "TomatoMetaDataFacet" is accepted; the model's other contents are not
        // read, since the display comes from scanModel and storage.
        if (!model.getType().equals("TomatoMetaDataFacet")) {
            throw new IllegalAccessError("Wrong data model: " + model.getType());
        }
        // updateUI uses views found by initUI, so initFacet must have run first.
        updateUI();
        setupClicks();
    }


    private void setupClicks() {
        bought.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ScanMetaDataActivity.class);
                intent.putExtra("scan.model", scanModel);
                intent.putExtra("meta.type", 1);
                // Request code 1016 is the one onActivityResult checks to take back the edited
                // scan.
                getActivity().startActivityForResult(intent, 1016);
                getActivity().overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
            }
        });

        note.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ScanMetaDataActivity.class);
                intent.putExtra("scan.model", scanModel);
                intent.putExtra("meta.type", 3);
                getActivity().startActivityForResult(intent, 1016);
                getActivity().overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
            }
        });
    }

    private void initUI(Context context) {
        note = (LinearLayout) findViewById(R.id.note);
        bought = (LinearLayout) findViewById(R.id.bought);

        noteImage = (ImageView) findViewById(R.id.note_image);
        boughtImage = (ImageView) findViewById(R.id.bought_image);
        noteText = (TextView) findViewById(R.id.note_text);
        boughtText = (TextView) findViewById(R.id.bought_text);
        close = (ImageView) findViewById(R.id.close);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tooltip is looked up when the button is tapped and hidden, and the
                // preference is cleared so that it stays off.
                findViewById(R.id.tooltip).setVisibility(View.GONE);
                Prefs prefs = new Prefs(getContext());
                prefs.setShowTasteTooltip(false);
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK. The result only replaces the current scan when it equals it;
        // any other scan is ignored.
        if (requestCode == 1016 && resultCode == -1) {
            ScanModel scanModelResult = (ScanModel) data.getSerializableExtra("scan.model");
            if (scanModelResult.equals(scanModel)) {
                scanModel = scanModelResult;
                updateUI();
            }
        } else if (requestCode == 1015 && resultCode == -1) {
            // Code 1015 carries a list of changed scans; each entry equal to the current scan
            // replaces it and refreshes the icons.
            List<ScanModel> changed = (List<ScanModel>) data.getSerializableExtra("changed");
            for (ScanModel m : changed) {
                if (m.equals(scanModel)) {
                    scanModel = m;
                    updateUI();
                }
            }
        } else {
            // Any other request code, or a result that is not OK, goes to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void updateUI() {
        // The location is read again from storage on each refresh. An empty list or an empty first
        // value shows the add icon tinted grey 0xffa19d97; otherwise the added icon is shown with
        // its tint cleared. The text stays black either way.
        List<ScanAttributeModel> locations = scanStorage.getScanAttributes(getContext(), scanModel.getFeedId(), scanModel.getId(), "location", new int[0]);
        if (locations.isEmpty() || StringUtils.isEmpty(locations.get(0).getValue())) {
            boughtImage.setImageResource(R.drawable.actions_add_store);
            DrawableCompat.setTint(boughtImage.getDrawable(), 0xffa19d97);
            boughtText.setTextColor(getResources().getColor(R.color.black));
        }else {

            boughtImage.setImageResource(R.drawable.actions_store_added);
            DrawableCompat.setTintList(boughtImage.getDrawable(), null);
            boughtText.setTextColor(getResources().getColor(R.color.black));
        }

        // Same rule for the note, with an added null check on the returned list.
        List<ScanAttributeModel> notes = scanStorage.getScanAttributes(getContext(), scanModel.getFeedId(), scanModel.getId(), "note", new int[0]);
        if (notes == null || notes.isEmpty() || StringUtils.isEmpty(notes.get(0).getValue())) {
            noteImage.setImageResource(R.drawable.actions_add_note);
            DrawableCompat.setTint(noteImage.getDrawable(), 0xffa19d97);
            noteText.setTextColor(getResources().getColor(R.color.black));
        } else {
            noteImage.setImageResource(R.drawable.actions_note_added);
            DrawableCompat.setTintList(noteImage.getDrawable(), null);
            noteText.setTextColor(getResources().getColor(R.color.black));
        }

    }

    @Override
    public boolean isMainFacet() {
        return false;
    }
}
