/*
 * Outcome of one transport call: a body plus a code that is always either RESULT_SUCCESS or
 * RESULT_FAILURE.
 */
package com.lorbemex.suv.net.request;

public  final class NetResult {
	private ApiRequest request;
	private int requestId;
	private NetService transport;//request client
	public Object body;
	int resultCode;
	public final static int RESULT_SUCCESS=1;
	public final static int RESULT_FAILURE=-1;
	public final static int RESULT_NET_ERROR=-3;
	public final static int REQUEST_DECODE_ERROR=-4;
	public NetResult(NetService transport,int resultCode,ApiRequest request, int requestId, Object body ) {
		this.transport=transport;
		this.request=request;
		this.requestId=requestId;
		this.body=body;
		this.resultCode=resultCode;
		// Collapses every other code, including RESULT_NET_ERROR and -2, to RESULT_FAILURE, so
		// callers only ever see 1 or -1.
		if(resultCode!=RESULT_SUCCESS)
		{
			this.resultCode=RESULT_FAILURE;
		}
	}
	final public boolean isSuccess()
	{
		return resultCode==RESULT_SUCCESS;
	}

}
