package com.jalvotec.android.serverconnection;

import com.jalvotec.android.common.model.BaseErrorModel;
import com.jalvotec.android.common.model.BaseModel;
import com.jalvotec.android.common.serverapi.HttpCodeAndStream;
import com.jalvotec.android.common.utils.Logger;

import org.json.JSONObject;

/**
 * Stand-in for the maker's Android library: the non-generic base of BaseServerResponse. It holds
 * getModel() as a generic method so that it stays generic on a raw BaseServerResponse too.
 *
 * How a parser is handed in: BaseServerResponse(HttpCodeAndStream, ResponseParser), where
 * ResponseParser is the one-method interface {@code BaseModel parse(String body) throws Exception}.
 * Pass a method reference such as {@code modelParser::parse} (common ModelParser.parse(String)),
 * or let the parser class implement ResponseParser. A null parser means "no body expected":
 * a 2xx is then a success with a null model. BaseServerResponse(HttpCodeAndStream) is the same
 * as a null parser.
 *
 * Sorting, from HttpCodeAndStream.code:
 * - null HttpCodeAndStream: fail;
 * - HttpCodeAndStream.CODE_CONNECTION_ERROR (-1): connection error;
 * - HttpCodeAndStream.CODE_TIMEOUT (-2): timeout (isFail() is true as well);
 * - 2xx: success with the parsed model, or parse error if the parser throws;
 * - 401: unauthorized;
 * - other codes with a JSON object body: error, getModel() is a BaseErrorModel built from it;
 * - anything else: fail.
 */
public abstract class AbstractServerResponse {

    private static final Logger log = Logger.getLogger(AbstractServerResponse.class);

    private enum Status { SUCCESS, CONNECTION_ERROR, TIMEOUT, UNAUTHORIZED, ERROR, PARSE_ERROR, FAIL }

    private final HttpCodeAndStream hcas;
    private Status status;
    private BaseModel model;

    protected AbstractServerResponse(HttpCodeAndStream hcas, ResponseParser parser) {
        this.hcas = hcas;
        sort(parser);
    }

    private void sort(ResponseParser parser) {
        if (hcas == null) {
            status = Status.FAIL;
            return;
        }
        int code = hcas.code;
        if (code == HttpCodeAndStream.CODE_CONNECTION_ERROR) {
            status = Status.CONNECTION_ERROR;
        } else if (code == HttpCodeAndStream.CODE_TIMEOUT) {
            status = Status.TIMEOUT;
        } else if (code >= 200 && code < 300) {
            if (parser == null) {
                status = Status.SUCCESS;
                return;
            }
            try {
                model = parser.parse(hcas.asString());
                status = Status.SUCCESS;
            } catch (Exception e) {
                log.e("Can't parse response of " + hcas.url, e);
                status = Status.PARSE_ERROR;
            }
        } else if (code == 401) {
            status = Status.UNAUTHORIZED;
        } else {
            try {
                model = new BaseErrorModel(code, new JSONObject(hcas.asString()));
                status = Status.ERROR;
            } catch (Exception e) {
                status = Status.FAIL;
            }
        }
    }

    public boolean isSuccess() {
        return status == Status.SUCCESS;
    }

    public boolean isConnectionError() {
        return status == Status.CONNECTION_ERROR;
    }

    public boolean isUnAuthorized() {
        return status == Status.UNAUTHORIZED;
    }

    public boolean isError() {
        return status == Status.ERROR;
    }

    public boolean isParseServerDataError() {
        return status == Status.PARSE_ERROR;
    }

    public boolean isTimeOut() {
        return status == Status.TIMEOUT;
    }

    /** Any failure other than the specific ones above; timeouts included. */
    public boolean isFail() {
        return status == Status.FAIL || status == Status.TIMEOUT;
    }

    /** The HTTP status, a negative HttpCodeAndStream code on failure, or 0 without a response. */
    public int getCode() {
        return hcas != null ? hcas.code : 0;
    }

    @SuppressWarnings("unchecked")
    public <M extends BaseModel> M getModel() {
        return (M) model;
    }

    public String getHcasString() {
        return hcas != null ? hcas.asString() : null;
    }

    public String getxRequestId() {
        return hcas != null ? hcas.xRequestId : null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{status=" + status + ", code=" + getCode()
                + ", url=" + (hcas != null ? hcas.url : null) + ", xRequestId=" + getxRequestId() + "}";
    }
}
