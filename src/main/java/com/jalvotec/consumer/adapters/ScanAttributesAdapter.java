/*
 * Backs a RecyclerView for editing a scan's attributes. Row 0 is a header showing the applet
 * image, and each later row p shows attribute p - 1. Location attributes become pickers, shown as
 * a plant/field pair when the user's organization internal name is "corteva_corn". All other types
 * become free-text rows whose edits are written straight into the attribute models. Location
 * labels are resolved once in the constructor from the user's location lists, picker taps are
 * debounced and reported to the ItemSelectionListener, and choices come back through
 * setLocationName and enableFieldEdit.
 */
package com.jalvotec.consumer.adapters;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvotec.common.model.LocationModel;
import com.jalvotec.common.model.UserModel;
import com.jalvotec.common.ui.ImageFetcher;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.EditScanAttributeActivity;
import com.jalvotec.consumer.model.ScanAttributeModel;
import com.jalvotec.consumer.model.UserTaggingModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ScanAttributesAdapter extends RecyclerView.Adapter {

    public interface ItemSelectionListener {
        void onLocationAttributeSelected(int position);

        void onFieldAttributeSelected(int position);
    }

    /**
     * Minimum gap in milliseconds between accepted taps on a picker row.
     */
    private static final long ONCLICK_MILLIS_THRESHOLD = 1000;

    /**
     * TYPE_STRING and TYPE_LOCATION double as the type codes returned by
     * UserTaggingModel.getType(); TYPE_HEADER and TYPE_CORTEVA exist only as view types.
     */
    private static final int TYPE_HEADER = 0; // Header of the list
    private static final int TYPE_STRING = 1; // Type of EditText input
    private static final int TYPE_LOCATION = 2; // Type of Location
    private static final int TYPE_CORTEVA = 3; // Type of Corteva Location

    private EditScanAttributeActivity _context;
    private String _appletImage;
    private List<ScanAttributeModel> _scanAttributes;
    private Map<Integer, String> _locationDisplayName;
    /**
     * Shared by every Corteva location row, filled in initLocationsDisplayName and copied into a
     * holder when it is created.
     */
    private String _cortevaPlant, _cortevaField;
    private ItemSelectionListener _selectionListener;
    private UserModel _userModel;

    /**
     * Whether the Corteva field picker accepts taps. It becomes true once a stored location
     * resolves or enableFieldEdit is called.
     */
    private boolean _isFieldEnabled = false;

    public ScanAttributesAdapter(EditScanAttributeActivity context, List<ScanAttributeModel> scanAttributes,
                                 String appletImage, UserModel userModel, ItemSelectionListener selectionListener) {
        _context = context;
        _scanAttributes = scanAttributes;
        _appletImage = appletImage;
        _userModel = userModel;
        _selectionListener = selectionListener;
        // Must run after _scanAttributes and _userModel are assigned, since it reads both.
        initLocationsDisplayName();
    }

    /**
     * Keys of _locationDisplayName are list indexes, which are adapter positions minus 1. Every
     * attribute is cast to UserTaggingModel, so the list must hold only that type.
     */
    private void initLocationsDisplayName() {
        _locationDisplayName = new HashMap<>();
        for (int i = 0; i < _scanAttributes.size(); i++) {
            UserTaggingModel scanAttribute = (UserTaggingModel) _scanAttributes.get(i);
            if (scanAttribute.getType() == TYPE_LOCATION && !"corteva_corn".equals(_userModel.getOrganizationInternalName())) {
                // An unset location shows the attribute's own name as a placeholder.
                if (StringUtils.isEmpty(scanAttribute.getValue())) {
                    _locationDisplayName.put(i, ((UserTaggingModel) _scanAttributes.get(i)).getName());
                    continue;
                }
                // break leaves only the inner list, so if the id appears in several lists the last
                // match wins. With no match, no entry is stored and the later lookup returns null.
                for (List<LocationModel> loc : _userModel.getLocations().values()) {
                    for (LocationModel location : loc) {
                        if (location.getId().equals(scanAttribute.getValue())) {
                            _locationDisplayName.put(i, location.getPlant());
                            break;
                        }
                    }
                }
            } else if (scanAttribute.getType() == TYPE_LOCATION && "corteva_corn".equals(_userModel.getOrganizationInternalName())) {
                // If the id matches no location, plant and field keep their earlier values and the
                // field stays disabled.
                if (!StringUtils.isEmpty(scanAttribute.getValue())) {
                    for (List<LocationModel> loc : _userModel.getLocations().values()) {
                        for (LocationModel location : loc) {
                            if (location.getId().equals(scanAttribute.getValue())) {
                                _cortevaPlant = location.getPlant();
                                _cortevaField = location.getField();
                                _isFieldEnabled = true;
                                break;
                            }
                        }
                    }
                } else {
                    _cortevaPlant = _context.getString(R.string.select_plant);
                    _cortevaField = _context.getString(R.string.select_field);
                    _isFieldEnabled = false;
                }
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_CORTEVA:
                // Plant and field text are set once here, so later changes to _cortevaPlant or
                // _cortevaField appear only on holders created afterwards.
                return new CortevaLocationViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_scan_location_attribute, parent, false), _cortevaPlant, _cortevaField);
            case TYPE_LOCATION:
                return new LocationViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_scan_location_attribute, parent, false));
            case TYPE_STRING:
                // Each holder gets its own listener, which is pointed at a new attribute on every
                // bind.
                EditTextListener editTextListener = new EditTextListener();
                return new StringViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_scan_string_attribute, parent, false), editTextListener);
            case TYPE_HEADER:
                return new Header(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.scan_attributes_header, parent, false));
        }
        // Not reached in practice, since getItemViewType yields only the four types above.
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof StringViewHolder) {
            StringViewHolder holder = (StringViewHolder) viewHolder;
            ((StringViewHolder) viewHolder)._editTextListener.updatePosition(viewHolder.getAdapterPosition());
            ScanAttributeModel scanAttribute = _scanAttributes.get(position - 1);
            String nameWithoutAsterisk = ((UserTaggingModel)scanAttribute).getName();
            // Mandatory attributes get a trailing asterisk, so "Batch" becomes "Batch *".
            String attributeName = scanAttribute.isMandatory() ? nameWithoutAsterisk + " *" : nameWithoutAsterisk;
            holder._textView.setText(attributeName);
            holder._editText.setText(scanAttribute.getValue());
        } else if (viewHolder instanceof Header) {
            // The default icon serves as both the placeholder and the error image.
            ImageFetcher.fetch(_context, _appletImage, ((Header) viewHolder)._image,
                    R.drawable.home_default_icon, R.drawable.home_default_icon);
        } else if (viewHolder instanceof CortevaLocationViewHolder) {
            final CortevaLocationViewHolder holder = (CortevaLocationViewHolder) viewHolder;
            ((RelativeLayout)holder._plantSelection.getParent()).setOnClickListener(new View.OnClickListener() {
                private long _lastClickedTime = 0;

                @Override
                public void onClick(View v) {
                    if (SystemClock.elapsedRealtime() - _lastClickedTime < ONCLICK_MILLIS_THRESHOLD) {
                        return;
                    }
                    _lastClickedTime = SystemClock.elapsedRealtime();
                    // position is the adapter position including the header, not the list index.
                    _selectionListener.onLocationAttributeSelected(position);
                }
            });

            RelativeLayout fieldView = (RelativeLayout) holder._fieldSelection.getParent();
            // When disabled, no listener is attached here and the row is dimmed to 40% opacity.
            // enableFieldEdit only flips the flag, so the change shows after the next bind.
            if (_isFieldEnabled) {
                fieldView.setOnClickListener(new View.OnClickListener() {
                    private long _lastClickedTime = 0;

                    @Override
                    public void onClick(View v) {
                        if (SystemClock.elapsedRealtime() - _lastClickedTime < ONCLICK_MILLIS_THRESHOLD) {
                            return;
                        }
                        _lastClickedTime = SystemClock.elapsedRealtime();
                        _selectionListener.onFieldAttributeSelected(position);
                    }
                });
                fieldView.setAlpha(1.0F);
            } else {
                fieldView.setAlpha(0.4F);
            }

        } else if (viewHolder instanceof LocationViewHolder) {
            LocationViewHolder holder = (LocationViewHolder) viewHolder;
            // The map lookup uses position - 1, while the activity receives the adapter position
            // itself.
            holder._itemSelection.setText(_locationDisplayName.get(position - 1));
            _context.setLocationSelected(position, _locationDisplayName.get(position - 1));

            ((RelativeLayout)holder._itemSelection.getParent()).setOnClickListener(new View.OnClickListener() {
                private long _lastClickedTime = 0;

                @Override
                public void onClick(View v) {
                    if (SystemClock.elapsedRealtime() - _lastClickedTime < ONCLICK_MILLIS_THRESHOLD) {
                        return;
                    }
                    _lastClickedTime = SystemClock.elapsedRealtime();
                    _selectionListener.onLocationAttributeSelected(position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the header.
        return _scanAttributes.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return TYPE_HEADER;
        // Type codes other than location fall through to a text row.
        switch (((UserTaggingModel) _scanAttributes.get(position - 1)).getType()) {
            case TYPE_LOCATION:
                return "corteva_corn".equals(_userModel.getOrganizationInternalName()) ? TYPE_CORTEVA : TYPE_LOCATION;
            case TYPE_STRING:
            default:
                return TYPE_STRING;
        }
    }

    /**
     * After the user chose Plant attribute the Field attribute will be enabled to choose
     */
    public void enableFieldEdit() {
        _isFieldEnabled = true;
    }

    /**
     * View holder for a text attribute; its EditTextListener writes edits back to the attribute model.
     */
    public static class StringViewHolder extends RecyclerView.ViewHolder {
        TextView _textView;
        EditText _editText;
        EditTextListener _editTextListener;

        StringViewHolder(View view, EditTextListener editTextListener) {
            super(view);
            _editTextListener = editTextListener;
            _textView = view.findViewById(R.id.attributeTitle);
            _editText = view.findViewById(R.id.attributeEditText);
            _editText.addTextChangedListener(editTextListener);
        }
    }

    public static class LocationViewHolder extends RecyclerView.ViewHolder {
        TextView _itemSelection;

        LocationViewHolder(View view) {
            super(view);
            _itemSelection = view.findViewById(R.id.selectPlantTextView);
            view.findViewById(R.id.selectField).setVisibility(View.GONE);

        }
    }

    public static class CortevaLocationViewHolder extends RecyclerView.ViewHolder {
        TextView _plantSelection, _fieldSelection;

        CortevaLocationViewHolder(View view, String plant, String field) {
            super(view);
            _plantSelection = view.findViewById(R.id.selectPlantTextView);
            _fieldSelection = view.findViewById(R.id.selectFieldTextView);
            _plantSelection.setText(plant);
            _fieldSelection.setText(field);
        }
    }

    class Header extends RecyclerView.ViewHolder {
        ImageView _image;

        Header(View view) {
            super(view);
            _image = view.findViewById(R.id.appletImage);
        }
    }

    private class EditTextListener implements TextWatcher {
        private int position;

        public void updatePosition(int adapterPosition) {
            // Converts the adapter position to a list index by skipping the header row.
            position = adapterPosition - 1;
        }

        @Override
        public void onTextChanged(CharSequence input, int start, int before, int count) {
            // Every change stores the whole current text into the model, so the list returned by
            // getData carries the text as typed.
            _scanAttributes.get(position).setValue(input.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Do nothing
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Do nothing
        }
    }

    /**
     * Returns the same list the adapter writes edits into.
     */
    public List<ScanAttributeModel> getData() {
        return _scanAttributes;
    }

    /**
     * position is a list index, the same key space filled by initLocationsDisplayName, and every
     * row is redrawn.
     */
    public void setLocationName(int position, String displayName) {
        _locationDisplayName.put(position, displayName);
        notifyDataSetChanged();
    }

    public String getLocationDisplayName(int position) {
        return _locationDisplayName.get(position);
    }

    public String getCortevaPlant() {
        return _cortevaPlant;
    }

    public String getCortevaField() {
        return _cortevaField;
    }
}
