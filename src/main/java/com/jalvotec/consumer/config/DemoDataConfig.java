/*
 * Builds two six-entry float lists once, in the static block at class load, with every entry near
 * 1.0. Both lists have the same length, so an index valid for one is valid for the other. final
 * fixes only the references; the ArrayLists stay mutable.
 */
package com.jalvotec.consumer.config;

import java.util.ArrayList;
import java.util.List;

public class DemoDataConfig {

    public static final List<Float> BODY_FAT;
    public static final List<Float> WEIGHT;

    static {
        BODY_FAT = new ArrayList<>();
        BODY_FAT.add(0.982f);
        BODY_FAT.add(0.964f);
        BODY_FAT.add(1.000f);
        BODY_FAT.add(1.024f);
        BODY_FAT.add(1.060f);
        BODY_FAT.add(1.084f);

        WEIGHT = new ArrayList<>();
        WEIGHT.add(0.976f);
        WEIGHT.add(0.951f);
        WEIGHT.add(1.083f);
        WEIGHT.add(1.220f);
        WEIGHT.add(1.336f);
        WEIGHT.add(1.383f);
    }

}
