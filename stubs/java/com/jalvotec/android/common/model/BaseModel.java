package com.jalvotec.android.common.model;

import java.io.Serializable;

/**
 * Stand-in for the maker's Android library: the common base of every parsed model. Serializable,
 * since the app passes models in Intents.
 */
public abstract class BaseModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public BaseModel() {
    }
}
