/*
 * Lets the user fill in or edit the user-tagging attributes of a scan in a list, picking locations
 * on a separate selection screen. onCreate chooses edit mode when the passed scan already carries
 * a "user_tagging" list, and add mode otherwise, which builds fresh attributes from the feed's
 * tagging models. Both modes check mandatory values with canProceed before going on. Add mode then
 * copies location values into the stored feed and opens the scan screen. Edit mode saves the
 * attributes locally and, for scans with a nonzero status, sends them to the server first.
 * Location picks return through onActivityResult, which updates the tapped row, its attribute
 * value and the shared plant and field state.
 */
package com.jalvotec.consumer.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.android.serverconnection.ServerAsyncTask;
import com.jalvotec.common.model.LocationModel;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.adapters.ScanAttributesAdapter;
import com.jalvotec.consumer.applets.AppletsConstants;
import com.jalvotec.consumer.communication.CPAsyncTask;
import com.jalvotec.consumer.db.FeedStorage;
import com.jalvotec.consumer.db.ScanStorage;
import com.jalvotec.consumer.db.StorageManager;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.ScanAttributeModel;
import com.jalvotec.consumer.model.ScanModel;
import com.jalvotec.consumer.model.UserTaggingModel;
import com.jalvotec.consumer.popups.MessagePopup;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.utils.Prefs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The adapter calls back onLocationAttributeSelected and onFieldAttributeSelected with adapter
 * positions. Those run one ahead of the adapter's data indexes, so every lookup into getData()
 * uses position - 1.
 */
public class EditScanAttributeActivity extends BaseScioAwareActivity implements ScanAttributesAdapter.ItemSelectionListener {

    private static final String TAG = EditScanAttributeActivity.class.getSimpleName();

    private RecyclerView _attributesRecyclerView;
    private FeedModel _feedModel;
    private List<ScanAttributeModel> _scanAttributes;
    private ScanAttributesAdapter _attributesAdapter;
    private ScanModel _scanModel;

    /**
     * Plant and field shown in the plant/field row. Field choices are always the fields listed
     * under _currentPlant in _locations.
     */
    private String _currentPlant;
    private String _currentField;

    private MessagePopup _cortevaNoLocationPopup;

    /**
     * Keyed by location name (plant names for the organization matched by internal name). Each key
     * maps to LocationModels whose getField and getId are read here.
     */
    private Map<String, List<LocationModel>> _locations;
    /**
     * Adapter position of the row that opened the selection screen, read back in onActivityResult
     * to find the row and its attribute.
     */
    private int _selectedAttributePosition;
    /**
     * Location name chosen per adapter position, used to preselect it when the same row opens the
     * selection screen again.
     */
    private Map<Integer, String> _selectedLocationsMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_attributes_activity);
        _feedModel = (FeedModel) Repository.getInstance().get(this, "feed");
        getTitleBarView().setTitle(_feedModel.getTitle(this));
        getTitleBarView().getLogo().setVisibility(View.GONE);
        _locations = getPrefs().getUserModel().getLocations();
        _attributesRecyclerView = (RecyclerView) findViewById(R.id.attribute_recycler_view);
        _attributesRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Without extras _scanModel stays null, which forces add mode below.
        if (getIntent().getExtras() != null) {
            _scanModel = (ScanModel) getIntent().getExtras().getSerializable("scan.model");
        }
        // Only the presence of the "user_tagging" key decides the mode, so an empty list still
        // means edit mode.
        if (_scanModel != null && _scanModel.getAttributeModels().get("user_tagging") != null) {
            setEditMode();
        } else {
            setAddMode();
        }
        // Both modes have created _attributesAdapter by now, so the initial plant and field can be
        // read from it.
        _currentPlant = _attributesAdapter.getCortevaPlant();
        _currentField = _attributesAdapter.getCortevaField();

    }

    private void setEditMode() {
        // The adapter gets the scan's own user_tagging list, the same list the done handler below
        // saves and returns.
        _attributesAdapter = new ScanAttributesAdapter(this, _scanModel.getAttributeModels().get("user_tagging"), _feedModel.getImage(), getPrefs().getUserModel(), this);
        _attributesRecyclerView.setAdapter(_attributesAdapter);
        _currentPlant = _attributesAdapter.getCortevaPlant();
        _currentField = _attributesAdapter.getCortevaField();


        final Button button = (Button) findViewById(R.id.button_next);
        button.setText("DONE");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("StaticFieldLeak")
            public void onClick(View view) {
                if (canProceed()) {
                    final ScanStorage scanStorage = StorageManager.getStorage(getActivity(), ScanStorage.class);
                    // Status 0 takes the local-only path with no server call.
                    if (_scanModel.getStatus() == 0) {
                        for (ScanAttributeModel scanAttr : _scanModel.getAttributeModels().get("user_tagging")) {
                            scanAttr.setKey("user_tagging");
                            scanAttr.setStatus(0);
                            // A negative id means the attribute has no stored row yet. The
                            // insert's row id is kept, cast to int, so later saves update that row
                            // instead of inserting again.
                            if (scanAttr.getId() < 0) {
                                scanAttr.setId((int) scanStorage.insertScanAttribute(getActivity(), _scanModel, "user_tagging",
                                        scanAttr.getValue(), scanAttr.isMandatory(), ((UserTaggingModel) scanAttr).getScanAttributeId()));
                            } else {
                                scanStorage.updateScanAttribute(getActivity(), _scanModel, scanAttr);
                            }
                            scanStorage.updateScanAttribute(getActivity(), _scanModel, scanAttr);
                        }
                        // The caller receives result code 1018 with the edited list under
                        // "scan.attributes".
                        Intent intent = new Intent();
                        intent.putExtra("scan.attributes", (Serializable) _scanModel.getAttributeModels().get("user_tagging"));
                        setResult(1018, intent);
                        finish();
                    } else {
                        // Any other status goes through the server, so a loading indicator covers
                        // the background call.
                        getActivity().showLoading(true);
                        ServerAsyncTask.execute(new CPAsyncTask(getActivity(), getString(R.string.error_generic_try_again)) {
                            @Override
                            protected BaseServerResponse doInBackground(Void... params) {
                                ServerAPI serverAPI = new ServerAPI(ConsumerModelParser.getInstance());
                                BaseServerResponse res = serverAPI.editScanAttributes(getApplicationContext(), _feedModel.getId(), _scanModel.getBatchId(),
                                        _scanModel.getRecordId(), _scanModel.getAttributeModels().get("user_tagging"));
                                // After a successful upload each attribute is stored with status
                                // 1, the scan row is updated, and the result is set as on the
                                // local path.
                                if (res.isSuccess()) {
                                    for (ScanAttributeModel scanAttr : _scanModel.getAttributeModels().get("user_tagging")) {
                                        scanAttr.setStatus(1);
                                        if (scanAttr.getId() < 0) {
                                            scanAttr.setId((int) scanStorage.insertScanAttribute(getActivity(), _scanModel, "user_tagging",
                                                    scanAttr.getValue(), scanAttr.isMandatory(), ((UserTaggingModel) scanAttr).getScanAttributeId(), scanAttr.getStatus()));
                                        } else {
                                            scanStorage.updateScanAttribute(getActivity(), _scanModel, scanAttr);
                                        }
                                    }
                                    scanStorage.updateScan(getActivity(), _scanModel);
                                    Intent intent = new Intent();
                                    intent.putExtra("scan.attributes", (Serializable) _scanModel.getAttributeModels().get("user_tagging"));
                                    setResult(1018, intent);
                                }
                                // On timeout or connection error the attributes are stored with
                                // status 0, as on the local-only path, and the same result is
                                // returned. Other failures match neither branch, so the screen
                                // closes with no result set.
                                if (res.isTimeOut() || res.isConnectionError()) {
                                    for (ScanAttributeModel scanAttr : _scanModel.getAttributeModels().get("user_tagging")) {
                                        scanAttr.setKey("user_tagging");
                                        scanAttr.setStatus(0);
                                        if (scanAttr.getId() < 0) {
                                            scanAttr.setId((int) scanStorage.insertScanAttribute(getActivity(), _scanModel, "user_tagging",
                                                    scanAttr.getValue(), scanAttr.isMandatory(), ((UserTaggingModel) scanAttr).getScanAttributeId(), scanAttr.getStatus()));
                                        } else {
                                            scanStorage.updateScanAttribute(getActivity(), _scanModel, scanAttr);
                                        }
                                    }
                                    Intent intent = new Intent();
                                    intent.putExtra("scan.attributes", (Serializable) _scanModel.getAttributeModels().get("user_tagging"));
                                    setResult(1018, intent);
                                }
                                // doInBackground runs off the UI thread, so hiding the loading
                                // indicator is posted back to it.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        getActivity().showLoading(false);
                                    }
                                });
                                finish();
                                return null;
                            }

                            // Nothing is left for onSuccess, because saving, setting the result
                            // and finishing all happen in doInBackground.
                            @Override
                            protected void onSuccess(BaseServerResponse result) {

                            }
                        });
                    }

                }
            }
        });

    }


    public void setAddMode() {
        _scanAttributes = new ArrayList<>();
        // Type 2 models are kept only when the user has saved locations or belongs to the
        // organization matched by internal name; all other types are always kept. Example: three
        // feed models, one of type 2, with no locations and another organization, give two
        // attributes.
        for (UserTaggingModel utm : _feedModel.getUserTaggingModels()) {
            if (utm.getType() == 2) {
                if (!getPrefs().getUserModel().getLocations().isEmpty() || "corteva_corn".equals(getPrefs().getUserModel().getOrganizationInternalName())) {
                    UserTaggingModel userTaggingModel = new UserTaggingModel(utm);
                    userTaggingModel.setFeedId(_feedModel.getId());
                    userTaggingModel.setKey("user_tagging");
                    _scanAttributes.add(userTaggingModel);
                }
            } else {
                UserTaggingModel userTaggingModel = new UserTaggingModel(utm);
                userTaggingModel.setFeedId(_feedModel.getId());
                userTaggingModel.setKey("user_tagging");
                _scanAttributes.add(userTaggingModel);
            }
        }
        // In add mode the Next button is set up before the adapter exists, but it only reads
        // _attributesAdapter on click.
        Button nextBtn = (Button) findViewById(R.id.button_next);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (canProceed()) {
                    // Location values are written into the stored feed before the scan screen
                    // opens.
                    updateUserTaggingLocation();
                    // AppletsConstants picks the scan screen for this feed. The attributes travel
                    // in "scan.attributes", and this screen closes so Back does not return to it.
                    Intent intent = AppletsConstants.getInitialScanActivity(EditScanAttributeActivity.this, _feedModel);
                    intent.putExtra("scan.attributes", (Serializable) _attributesAdapter.getData());
                    startActivity(intent);
                    finish();
                }
            }
        });

        _attributesAdapter = new ScanAttributesAdapter(this, _scanAttributes, _feedModel.getImage(), getPrefs().getUserModel(), this);
        _attributesRecyclerView.setAdapter(_attributesAdapter);

        // That organization cannot tag without locations, so the popup shown here closes the
        // screen on OK.
        if ("corteva_corn".equals(getPrefs().getUserModel().getOrganizationInternalName()) && getPrefs().getUserModel().getLocations().isEmpty()) {
            showNoLocationPopup();
        }
    }

    /**
     * Pairs each feed tagging model with the attribute at the same index in _scanAttributes. Only
     * type 2 values are copied back before the feed is saved to both the ACTIVE and LOG tables.
     * Location attributes not offered (no saved locations) shorten _scanAttributes: then there is
     * nothing to copy, and the indexes no longer pair.
     */
    private void updateUserTaggingLocation() {
        List<UserTaggingModel> modelList = _feedModel.getUserTaggingModels();
        for (int i = 0; i < modelList.size(); i++) {
            UserTaggingModel model = modelList.get(i);
            // type 2 is a location attribute
            if (2 == model.getType() && modelList.size() == _scanAttributes.size()) {
                model.setValue(_scanAttributes.get(i).getValue());
            }
        }
        // The feed is written under the current user's id.
        FeedStorage storage = StorageManager.getStorage(getApplicationContext(), FeedStorage.class);
        storage.updateOrInsertFeedModel(FeedStorage.Type.ACTIVE, new Prefs(getActivity()).getUserID(), _feedModel);
        storage.updateOrInsertFeedModel(FeedStorage.Type.LOG, new Prefs(getActivity()).getUserID(), _feedModel);
    }


    /**
     * The popup offers only OK and cannot be closed from outside, so the user has to acknowledge
     * that required fields are missing.
     */
    private void showPopupError() {
        MessagePopup messagePopup = new MessagePopup(getActivity(), MessagePopup.Type.OK, getRootView());
        messagePopup.setTitle(getString(R.string.missing_data)).setMessage(getString(R.string.fill_all_required_fields));
        messagePopup.setDefaultCancel();
        messagePopup.setWarningMsg();
        messagePopup.disableClosePopup();
        messagePopup.show();
    }

    /**
     * All mandatory attributes are checked. The flag lets the popup show once, on the first empty
     * value. Example: two empty mandatory values give one popup and false, and a list with no
     * mandatory attributes gives true.
     */
    private boolean canProceed() {
        boolean canProceed = true;
        for (ScanAttributeModel sa : _attributesAdapter.getData()) {
            if (sa.isMandatory()) {
                if (StringUtils.isEmpty(sa.getValue())) {
                    if (canProceed) {
                        canProceed = false;
                        showPopupError();
                    }
                }
            }
        }
        return canProceed;
    }

    @Override
    public void onLocationAttributeSelected(int position) {
        Intent intent = new Intent(this, ItemSelectionActivity.class);
        List<String> locationList = new ArrayList<>();
        locationList.addAll(_locations.keySet());
        intent.putStringArrayListExtra("locations.list", (ArrayList<String>) locationList);
        String selectedLocation;
        // For the organization matched by internal name the row picks a plant and preselects
        // _currentPlant. Other users get the name remembered for this position, or an empty
        // string, and the attribute's own name as the screen type.
        if ("corteva_corn".equals(getPrefs().getUserModel().getOrganizationInternalName())) {
            selectedLocation = _currentPlant;
            intent.putExtra("select.type", "plant");
        } else {
            selectedLocation = _selectedLocationsMap.get(position);
            if (selectedLocation == null) {
                selectedLocation = "";
            }
            UserTaggingModel locationUserTagging = (UserTaggingModel) _attributesAdapter.getData().get(position - 1);
            String titleToShow = locationUserTagging.getName();
            intent.putExtra("select.type", titleToShow);
        }
        intent.putExtra("item.selection.position", selectedLocation);
        // Stored so onActivityResult knows which row asked.
        _selectedAttributePosition = position;
        startActivityForResult(intent, 1019);
    }

    @Override
    public void onFieldAttributeSelected(int position) {
        Intent intent = new Intent(this, ItemSelectionActivity.class);
        // Requires _currentPlant to be a key in _locations, because the loop reads its list.
        List<LocationModel> fieldLocations = _locations.get(_currentPlant);
        List<String> fieldsList = new ArrayList<>();
        for (LocationModel lm : fieldLocations) {
            fieldsList.add(lm.getField());
        }
        intent.putStringArrayListExtra("locations.list", (ArrayList<String>) fieldsList);
        intent.putExtra("select.type", "field");
        // The current field is preselected, even while it still holds the select-field prompt
        // text.
        intent.putExtra("item.selection.position", _currentField);
        _selectedAttributePosition = position;
        startActivityForResult(intent, 1019);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for request 1019 that carry "selected_location" change a row. Any other
        // 1019 result still triggers the refresh at the end.
        if (requestCode == 1019) {
            if (data != null && data.hasExtra("selected_location")) {
                String selectedLocation = data.getExtras().getString("selected_location");
                String selectType = data.getExtras().getString("select.type");
                // The holder is looked up by the stored position. If the row is off screen this
                // returns null, no instanceof test matches, and nothing changes.
                RecyclerView.ViewHolder holder = _attributesRecyclerView.findViewHolderForAdapterPosition(_selectedAttributePosition);
                if (holder instanceof ScanAttributesAdapter.CortevaLocationViewHolder && selectType != null) {
                    View holderView = ((ScanAttributesAdapter.CortevaLocationViewHolder) holder).itemView;
                    // The select type is compared case-insensitively, and "plant" and "field" are
                    // the only values handled for the plant/field row.
                    if ("plant".equals(selectType.toLowerCase())) {
                        ((TextView) holderView.findViewById(R.id.selectPlantTextView)).setText(selectedLocation);
                        // This runs before _currentPlant is reassigned so it compares against the
                        // old plant. A field set under a different plant is reset to the
                        // select-field prompt.
                        if (!StringUtils.isEmpty(_currentField) && !_currentPlant.equals(selectedLocation)) {
                            _currentField = getString(R.string.select_field);
                            ((TextView) holderView.findViewById(R.id.selectFieldTextView)).setText(_currentField);
                        }
                        _currentPlant = selectedLocation;
                        // Picking a plant immediately opens the field choice for that plant, so
                        // one tap walks through both selections.
                        onFieldAttributeSelected(_selectedAttributePosition);
                        _attributesAdapter.enableFieldEdit();
                    } else if ("field".equals(selectType.toLowerCase())) {
                        ((TextView) holderView.findViewById(R.id.selectFieldTextView)).setText(selectedLocation);
                        _currentField = selectedLocation;
                        List<LocationModel> lmList = _locations.get(_currentPlant);
                        // The stored value is the id of the location under the current plant whose
                        // field matches. If several fields share the name, the last match wins.
                        for (LocationModel lm : lmList) {
                            if (lm.getField().equals(_currentField)) {
                                ((ScanAttributeModel) _attributesAdapter.getData().get(_selectedAttributePosition - 1)).setValue(lm.getId());
                            }
                        }
                    }
                }
                // For a plain location row the value becomes the id of the first LocationModel
                // listed under the chosen name, and the name is remembered for this position.
                if (holder instanceof ScanAttributesAdapter.LocationViewHolder && selectType != null) {
                    _attributesAdapter.setLocationName(_selectedAttributePosition - 1, selectedLocation);
                    ((ScanAttributeModel) _attributesAdapter.getData().get(_selectedAttributePosition - 1)).setValue(_locations.get(selectedLocation).get(0).getId());
                    _selectedLocationsMap.put(_selectedAttributePosition, selectedLocation);
                }
            }
            // Rebinding every row keeps the list in step with the values and names set above.
            _attributesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Records a name for a position, so the next onLocationAttributeSelected for that row
     * preselects it.
     */
    public void setLocationSelected(int position, String locationName) {
        _selectedLocationsMap.put(position, locationName);
    }

    /**
     * The popup cannot be touched away or take focus, so its OK button, which finishes the
     * activity, is the way out.
     */
    public void showNoLocationPopup() {
        _cortevaNoLocationPopup = new MessagePopup(getActivity(), MessagePopup.Type.ERROR, getRootView());
        _cortevaNoLocationPopup.setTitle("").setMessage(R.string.no_corteva_locations_warning)
                .setOkOnClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
        _cortevaNoLocationPopup.setWarningMsg().setOutsideTouchable(false);
        _cortevaNoLocationPopup.setFocusable(false);
        _cortevaNoLocationPopup.show();
    }

    @Override
    protected void onDestroy() {
        // The popup is dismissed while the activity still exists, so its window does not outlive
        // the activity.
        if (_cortevaNoLocationPopup != null && _cortevaNoLocationPopup.isShowing()) {
            _cortevaNoLocationPopup.dismiss();
        }
        super.onDestroy();
    }
}
