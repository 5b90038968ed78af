package com.lorbemex.decoder;

/**
 * Receives what VideoDecodeThread produces: each decoded frame as a native handle owned by the
 * decoder, and a request for more data when few decodes are pending.
 */
public interface DecodeCallback {
    int onFrameDecoded(long frame);

    int requestMoreData();
}
