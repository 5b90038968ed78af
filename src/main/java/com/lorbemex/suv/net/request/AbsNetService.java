/*
 * Sends each request on a new thread, choosing GET, POST, download or multipart by getMethod, then
 * parses the reply and reports a code. Each call uses a fresh HttpNetService and reads that
 * service's result field after the call returns. The final code is posted to the static handler,
 * so onResult runs on the handler's thread. The codes are: 0 for a parsed reply with a callback, 1
 * without a callback, -4 for a parse failure, and -1 for a URL or transport failure.
 */
package com.lorbemex.suv.net.request;

import android.os.Handler;
import android.os.Message;

import com.lorbemex.suv.util.FileLogger;

public abstract class AbsNetService implements NetMessage {
	protected String url;
	/**
	 * Created at class load by the no-argument Handler constructor, so it runs on the looper of
	 * the thread that first loads this class.
	 */
	public static Handler callbackHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			BaseRequest reqContext = (BaseRequest) msg.obj;
			if (reqContext.callback == null)
				return;
			switch (msg.what) {
			case HttpNetService.REQ_TYPE_DOWNLOAD: {
				// progress values are read but not forwarded
				int current = msg.arg1;
				int total = msg.arg2;
				break;
			}
			case HttpNetService.REQ_TYPE_FINISH:
				// arg1 carries the final code computed in sendAsync.
				reqContext.callback.onResult(reqContext, msg.arg1);
				break;
			default:
				break;
			}
		}
	};

	final public void sendAsync(final BaseRequest req) {

		(new Thread() {
			public final void run() {
				int sendResult = 0;
				HttpNetService net = new HttpNetService();
				if (req.buildRequestUrl(url) == null) {
					FileLogger.logDebug("AbsNetMessage", "request:"+req.buildRequestUrl(url));
					req.errorMessage = "url \ufffd\ufffd\u0427";
					sendResult = -1;
				} else {
					if(req.getMethod()==RequestKind.GET)
					{
						net.getRequest(callbackHandler, req, req.buildRequestUrl(url));
					}else if(req.getMethod()==RequestKind.POST)
					{
						net.postRequest(callbackHandler, req, req.buildRequestUrl(url));
					}else if(req.getMethod()==RequestKind.DOWNLOAD)
					{
						net.downloadFile(callbackHandler, req, req.buildRequestUrl(url));
					}else if(req.getMethod()==RequestKind.MULTIPART)
					{
						// Multipart uses buildUrl without the query string, because the parameters
						// travel in the body.
						net.postMultipart(callbackHandler, req,req.getParams(),req.buildUrl(url));
					}
					
					// A transport call that returns before setting result, such as a failed
					// multipart load, is turned into a failure here.
					if(net.result==null)
					{
						net.result=new NetResult(net, NetResult.RESULT_FAILURE, net.request, net.hashCode(), "send failed");
					}
					if(!net.result.isSuccess())
					{
						FileLogger.logError("HttpNetServiceS","net failed:"+ (String)(net.result.body));
					}
					sendResult=net.result.resultCode;
					if(net.result.body==null)
					{
						net.result.body="\u03b4\u05aa\ufffd\ufffd\ufffd\ufffd";
					}
					if(net.result.isSuccess())
					{
						if(req.parseResponse((String)net.result.body))
						{
							sendResult=1;
						}else{
							req.errorMessage="\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd";
							sendResult=NetResult.REQUEST_DECODE_ERROR;
						}
					}else
					{
						req.errorMessage=((String)net.result.body);
						

					}
				}
				if(sendResult==1&&req.callback!=null)
				{
					sendResult=0;
				}
				FileLogger.logError("ANetSerivce", req.getApiName()+",net ret ="+sendResult);
				if (callbackHandler != null) {
					Message msg = Message.obtain(callbackHandler,
							HttpNetService.REQ_TYPE_FINISH);
					msg.obj = req;
					msg.arg1 = sendResult;
					msg.sendToTarget();
				} else if (req.callback != null) {
					req.callback.onResult(req, sendResult);
				}
			}
		}).start();
	}

	final public void setBaseUrl(String url) {
		this.url = url;
	}

}
