package com.jalvotec.android.common.model;

import com.jalvotec.android.exception.ModelParserException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's Android library: a shared registry of parse methods, keyed by the
 * "_type" value of a JSON object. parse(JSONObject) dispatches on that value.
 */
public class GenericModelParser {

    public interface ParseMethod<T extends BaseModel> {
        T parse(GenericModelParser parser, JSONObject jObj) throws JSONException, ModelParserException;
    }

    /** Returned by addParser, so further "_type" names can share the parser just added. */
    public class Registration {
        private final ParseMethod<? extends BaseModel> method;

        Registration(ParseMethod<? extends BaseModel> method) {
            this.method = method;
        }

        public Registration addAlias(String type) {
            synchronized (GenericModelParser.this) {
                methods.put(type, method);
            }
            return this;
        }
    }

    private static GenericModelParser instance;

    private final Map<String, ParseMethod<? extends BaseModel>> methods = new HashMap<>();

    public static synchronized GenericModelParser getInstance() {
        if (instance == null) {
            instance = new GenericModelParser();
        }
        return instance;
    }

    public synchronized Registration addParser(String type, ParseMethod<? extends BaseModel> method) {
        methods.put(type, method);
        return new Registration(method);
    }

    public BaseModel parse(JSONObject jObj) throws JSONException, ModelParserException {
        if (jObj == null) {
            throw new ModelParserException("No object to parse");
        }
        String type = jObj.optString("_type", null);
        ParseMethod<? extends BaseModel> method;
        synchronized (this) {
            method = type != null ? methods.get(type) : null;
        }
        if (method == null) {
            throw new ModelParserException("No parser for _type " + type);
        }
        return method.parse(this, jObj);
    }
}
