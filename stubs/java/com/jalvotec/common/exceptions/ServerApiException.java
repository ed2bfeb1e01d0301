// Stand-in for the maker's common library: a failed server response, for crash reports.
package com.jalvotec.common.exceptions;

import com.jalvotec.android.serverconnection.BaseServerResponse;

public class ServerApiException extends Exception {

    public ServerApiException(BaseServerResponse response) {
        super(describe(response));
    }

    private static String describe(BaseServerResponse response) {
        if (response == null) {
            return "no server response";
        }
        return "server response code=" + response.getCode()
                + " X-Request-ID=" + response.getxRequestId()
                + " body=" + response.getHcasString();
    }
}
