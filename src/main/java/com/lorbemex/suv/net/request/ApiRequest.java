package com.lorbemex.suv.net.request;

/**
 * What AbsNetService and HttpNetService need of a request: how it is sent, its name for the log,
 * its URL up to the query string, and the parsing of the response body.
 */
public interface ApiRequest {

    int getMethod();

    String getApiName();

    String buildUrl(String baseUrl);

    boolean parseResponse(String body);

    /** The same constants as the top-level RequestKind, inherited by every BaseRequest. */
    interface RequestKind extends com.lorbemex.suv.net.request.RequestKind {
    }

    interface Type {
        int SERVICE_INTER = RequestKind.GET;
    }
}
