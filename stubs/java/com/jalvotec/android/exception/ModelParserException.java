package com.jalvotec.android.exception;

/**
 * Stand-in for the maker's Android library: the checked exception thrown when a server body
 * cannot be turned into a model.
 */
public class ModelParserException extends Exception {

    public ModelParserException(String message) {
        super(message);
    }

    public ModelParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
