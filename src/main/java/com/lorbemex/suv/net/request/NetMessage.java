/*
 * Defines the request base class and the result callback. BaseRequest keeps parameters in
 * insertion order and hands them either to QueryParam for the URL query or, as a list, to the
 * multipart sender. It also holds the callback and the errorMessage that AbsNetService fills in.
 */
package com.lorbemex.suv.net.request;

import com.lorbemex.suv.net.http.QueryParam;

import java.util.ArrayList;
import java.util.List;

public interface NetMessage {

    public static abstract class BaseRequest implements ApiRequest {

        protected List<QueryParam> params = new ArrayList<QueryParam>();
        public Callback callback;
        public String errorMessage;

        public BaseRequest(Callback callback) {
            this.callback = callback;
        }

        protected final void addParam(String name, long value) {
            params.add(new QueryParam(name, value));
        }

        protected final void addParam(String name, String value) {
            params.add(new QueryParam(name, value));
        }

        public final List<QueryParam> getParams() {
            return params;
        }

        /**
         * Falls back to the bare endpoint when encoding returns null, as it does for an empty
         * parameter list.
         */
        public final String buildRequestUrl(String baseUrl) {
            String query = QueryParam.encodeParams(params);
            if (query != null) {
                return buildUrl(baseUrl) + query;
            }
            else {
                return buildUrl(baseUrl);
            }
        }
    }

    public static interface Callback {
        void onResult(BaseRequest request, int resultCode);
    }
}
