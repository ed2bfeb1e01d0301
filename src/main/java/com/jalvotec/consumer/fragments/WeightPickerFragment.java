package com.jalvotec.consumer.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;

import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.utils.LocaleUtils;

/**
 * Displays fragment for picking
 * the user weight
 */
public class WeightPickerFragment extends DialogFragment {
    /**
     * WEIGHT_TYPE is in picker order: index 0 is LBS and index 1 is KG, and the unit picker's
     * value indexes into it.
     */
    private String[] WEIGHT_TYPE;    private String weight;
    private String KG_ENG = "KG";
    private String LBS_ENG = "LBS";
    private String[] WEIGHT_TYPE_KG_ONLY;
    private String LBS;
    private String KG;
    private OnValuesSetListener listener;
    /**
     * one is the whole part and two is the single decimal digit; both mirror the pickers and are
     * what the set button reports.
     */
    private int one = 132;
    private int two = 0;
    /**
     * initPicker replaces this in onCreateView before the set button can be pressed.
     */
    private String three = LBS;

    /**
     * Must be called before the view is created; expected format is "<whole>.<digit> <unit>", e.g.
     * "132.5 LBS".
     */
    public void setWeight(String weight){

        this.weight = weight;
    }

    public void setListener(OnValuesSetListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These labels are localized; getUnitType maps them back to the English "KG" or "LBS" sent
        // to the listener.
        KG = getString(R.string.kilogram);
        LBS = getString(R.string.lbs);
        WEIGHT_TYPE = new String[]{LBS,KG};
        WEIGHT_TYPE_KG_ONLY = new String[]{KG};
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Must run before the dialog gets its content, which onCreateView supplies later.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = LayoutInflater.from(new ContextThemeWrapper(getActivity(), R.style.AppTheme)).inflate(R.layout.dialog_height_picker, null);

        ((Button) v.findViewById(R.id.set)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Reports e.g. (132, 5, "LBS") for 132.5 lb.
                    listener.onValuesSet(one, two,getUnitType());
                }
                dismiss();
            }
        });
        NumberPicker onePicker = (NumberPicker) v.findViewById(R.id.one);
        NumberPicker twoPicker = (NumberPicker) v.findViewById(R.id.two);
        NumberPicker threePicker = (NumberPicker) v.findViewById(R.id.three);
        initPicker(onePicker, twoPicker, threePicker);

        // Order matters: handleCurrentWeight relies on the ranges, listeners and unit set up by
        // initPicker.
        handleCurrentWeight(onePicker,twoPicker,threePicker);
        return v;
    }



    /**
     *  returns "KG" or
     * "LBS" - in ENGLISH language
     * @return unit type
     */
    private String getUnitType(){
        // Any label other than KG is reported as LBS.
        return three.equals(KG) ? KG_ENG : LBS_ENG;
    }

    /**
     *  function sets the current user weight to be
     *  displayed, if one was given
     * @param onePicker first NumberPicker value
     * @param twoPicker second NumberPicker value
     * @param threePicker third NumberPicker value
     */
    private void  handleCurrentWeight(NumberPicker onePicker, NumberPicker twoPicker, NumberPicker threePicker) {
        if(StringUtils.isEmpty(weight)){
            return;
        }
        // The unit is the token after the space; a weight without a space throws
        // ArrayIndexOutOfBoundsException.
        String unitTypeStr  = weight.split(" ")[1]; //300 LBS
        // Turns the stored unit into its localized label so it can be compared with KG and LBS.
        three = StringUtils.tryGetStringAsKey(getActivity(), unitTypeStr);
        // A stored LBS weight is dropped here, and the pickers keep the KG default of 60.0.
        if(three.equals(LBS) && LocaleUtils.isChinese(getActivity())){ //we don't use LBS in CHINA
            three = KG;
            return;
        }
        // Falls back to index 0 (LBS) if the label matches neither entry.
        int index = 0; //set index
        for(int i = 0 ; i < WEIGHT_TYPE.length ; i++){
            if(WEIGHT_TYPE[i].equals(three)){
                index = i;
                break;
            }
        }
        // Setting a value in code does not fire the unit listener, so the ranges are reset by hand
        // below.
        threePicker.setValue(index);
       if(three.equals(LBS)){
            onePicker.setMinValue(65);
            onePicker.setMaxValue(1100);
            onePicker.setValue(132);
            one = 132;

            twoPicker.setMinValue(0);
            twoPicker.setMaxValue(9);
            twoPicker.setValue(0);
            two = 0;
        }else if(three.equals(KG)){
            onePicker.setMinValue(30);
            onePicker.setMaxValue(500);
            onePicker.setValue(60);
            one = 60;

            twoPicker.setMinValue(0);
            twoPicker.setMaxValue(9);
            twoPicker.setValue(0);
            two = 0;
        }

        // e.g. "132.5 LBS" gives one = 132 and two = 5; a weight with no decimal point throws
        // NumberFormatException here.
        one = Integer.valueOf(weight.split("\\.")[0]);
        onePicker.setValue(one);
        // two holds the parsed number even where it is outside the picker's 0–9 range.
        two = Integer.valueOf(weight.split("\\.")[1].split(" ")[0]);
        twoPicker.setValue(two);
    }

    /**
     *  initializing the NumberPickers
     * @param onePicker
     * @param twoPicker
     * @param threePicker
     */
    private void initPicker(NumberPicker onePicker, NumberPicker twoPicker, NumberPicker threePicker) {
        if(LocaleUtils.isChinese(getActivity())){ //for china we will use only KG
            initWithKGonly(onePicker,twoPicker,threePicker);
        }else{ //initialize with the other languages, include KG & LBS
            initWithLBSandKG(onePicker,twoPicker,threePicker);

        }
    }

    /**
     *  initializing number pickers,
     *  with 2 units - LBS & KG
     * @param onePicker - first number picker
     * @param twoPicker - decimal number picker
     * @param threePicker - unit picker (LBS OR KG)
     * Note: default === LBS
     */
    private void initWithLBSandKG( final NumberPicker onePicker,   final NumberPicker twoPicker, NumberPicker threePicker){
        one = 132; //default weight in LBS
        two = 0; //decimal part
        three = LBS; //initiated to 0 - LBS

        //weight slots
        onePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // LBS range is 65–1100 and KG range is 30–500; the decimal picker is 0–9 in both.
        onePicker.setMaxValue(1100);
        onePicker.setMinValue(65);
        onePicker.setValue(one);
        // Pickers write into the fields, and the set button reads only the fields.
        onePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i2) {
                one = i2;
            }
        });

        //decimal slots
        twoPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        twoPicker.setMaxValue(9);
        twoPicker.setMinValue(0);
        twoPicker.setValue(two);
        twoPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i2) {
                two = i2;
            }
        });

        //LBS & KG slots
        threePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        threePicker.setDisplayedValues(WEIGHT_TYPE);
        // A range of 0..length-1 keeps every picker value a valid WEIGHT_TYPE index.
        threePicker.setMaxValue(WEIGHT_TYPE.length -1);
        threePicker.setMinValue(0);
        threePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i2) {
                 three = WEIGHT_TYPE[i2];
                // Switching units resets to that unit's default instead of converting, e.g. 60.0
                // KG becomes 132.0 LBS.
                if(three.equals(LBS)){ //re-init to LBS
                    onePicker.setMinValue(65);
                    onePicker.setMaxValue(1100);
                    onePicker.setValue(132);
                    one = 132;

                    twoPicker.setMinValue(0);
                    twoPicker.setMaxValue(9);
                    twoPicker.setValue(0);
                    two = 0;
                }else if(three.equals(KG)){ //re-init to KG
                    onePicker.setMinValue(30);
                    onePicker.setMaxValue(500);
                    onePicker.setValue(60);
                    one = 60;

                    twoPicker.setMinValue(0);
                    twoPicker.setMaxValue(9);
                    twoPicker.setValue(0);
                    two = 0;
                }
            }
        });
    }

    /**
     *  this function initializes the number pickers
     *  with unit - "KG" value
     * @param onePicker - first number from left picker
     * @param twoPicker - decimal part picker
     * @param threePicker - units picker (KG)
     */
    private void initWithKGonly( NumberPicker onePicker,   NumberPicker twoPicker, NumberPicker threePicker){
        one = 60; //default weight in KG
        two = 0; //decimal part
        three = KG; //initiated to 0 - KG

        //weight slots
        onePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        onePicker.setMaxValue(500);
        onePicker.setMinValue(30);
        onePicker.setValue(one);
        onePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i2) {
                one = i2;
            }
        });

        //decimal slots
        twoPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        twoPicker.setMaxValue(9);
        twoPicker.setMinValue(0);
        twoPicker.setValue(two);
        twoPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i2) {
                two = i2;
            }
        });

        //KG slot
        threePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // The unit cannot change here, so no change listener is attached.
        threePicker.setDisplayedValues(WEIGHT_TYPE_KG_ONLY);
        threePicker.setMaxValue(WEIGHT_TYPE_KG_ONLY.length -1);
        threePicker.setMinValue(0);
    }


    public interface OnValuesSetListener {
        /**
         * Called when user pick the weight
         * @param integerVal
         * @param decimalVal
         * @param unitType type of unit selected
         */
        public void onValuesSet(int integerVal,int decimalVal,String unitType);
    }
}
