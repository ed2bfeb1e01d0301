// Stand-in for the maker's common library: the wavelength axis of a spectrum (first value and step).
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

public class WaveLengthModel extends BaseModel {

    float start;
    float steps = 1;

    public float getStart() {
        return start;
    }

    public float getSteps() {
        return steps;
    }
}
