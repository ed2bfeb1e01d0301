// Stand-in for the maker's common library: a key/value pair.
package com.jalvotec.common.utils;

import java.io.Serializable;

public class Pair<F, S> implements Serializable {

    private final F key;
    private final S value;

    public Pair(F key, S value) {
        this.key = key;
        this.value = value;
    }

    public F getKey() {
        return key;
    }

    public S getValue() {
        return value;
    }
}
