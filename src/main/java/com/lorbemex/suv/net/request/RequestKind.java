package com.lorbemex.suv.net.request;

/**
 * How AbsNetService sends a request. Every endpoint takes its parameters in the query string,
 * so NORMAL is GET.
 */
public interface RequestKind {
    int GET = 0;
    int POST = 1;
    int DOWNLOAD = 2;
    int MULTIPART = 3;
    int NORMAL = GET;
}
