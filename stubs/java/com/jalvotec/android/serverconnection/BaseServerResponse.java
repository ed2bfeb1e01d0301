package com.jalvotec.android.serverconnection;

import com.jalvotec.android.common.serverapi.HttpCodeAndStream;

/**
 * Stand-in for the maker's Android library: a sorted server response carrying its parsed model.
 * All the work and the parser hand-in shape are in AbstractServerResponse (read its comment):
 * new BaseServerResponse(hcas, parser) with a ResponseParser (e.g. modelParser::parse) or null,
 * and new BaseServerResponse(hcas) for "no body expected". A null hcas gives a failed response.
 */
public class BaseServerResponse<T> extends AbstractServerResponse {

    public BaseServerResponse(HttpCodeAndStream hcas) {
        super(hcas, null);
    }

    public BaseServerResponse(HttpCodeAndStream hcas, ResponseParser parser) {
        super(hcas, parser);
    }
}
