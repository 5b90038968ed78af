/*
 * Empty marker type, implemented by HttpNetService and held by NetResult as the transport.
 */
package com.lorbemex.suv.net.request;

public interface NetService {
}
