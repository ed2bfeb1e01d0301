package com.jalvotec.android.serverconnection;

import com.jalvotec.android.common.model.BaseModel;

/**
 * Stand-in for the maker's Android library: turns a successful response body into a model. See
 * AbstractServerResponse for how a parser is handed in.
 */
public interface ResponseParser {

    BaseModel parse(String body) throws Exception;
}
