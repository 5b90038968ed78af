/*
 * Performs one blocking HTTP exchange per call with the Apache client and keeps the outcome in
 * result for the caller to read afterwards. Each public method stores the handler and request,
 * builds a client, executes the request, and reads the body through readResponse. On success it
 * creates a NetResult holding the body and returns hashCode. On any exception it creates a failure
 * NetResult holding the exception message and returns RET_ERROR. handler, request and result are
 * per instance, so one instance serves one request at a time.
 */
package com.lorbemex.suv.net.request;

import android.os.Handler;
import android.os.Message;

import com.lorbemex.suv.net.http.QueryParam;
import com.lorbemex.suv.d.a.upload.UploadProducer;
import com.lorbemex.suv.util.FileLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public final class HttpNetService implements NetService {
	
	/**
	 * Static and shared by all instances; when true, every new client routes through the fixed
	 * proxy host.
	 */
	public static boolean useProxy=false;
	private Handler handler;
	ApiRequest request;
	public static final int RET_ERROR = 0;
    public static final int REQ_TYPE_DOWNLOAD = 2;
    public static final int REQ_TYPE_FINISH = 3;
    /**
     * Stays null until a request method finishes or fails after its setup; AbsNetService
     * substitutes a failure when it is null.
     */
    NetResult result=null;
	private static HttpClient createHttpClient() {
		BasicHttpParams params = new BasicHttpParams();
		// Connection timeout is 30 s and the socket read timeout is 15 s.
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		HttpConnectionParams.setSoTimeout(params, 15000);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpProtocolParams.setHttpElementCharset(params, "UTF-8");
		DefaultHttpClient httpClnt = new DefaultHttpClient(params);
		httpClnt.getParams().setParameter(ClientPNames.COOKIE_POLICY,
				CookiePolicy.BROWSER_COMPATIBILITY);
		httpClnt.getParams().setParameter("Connection", "Keep-Alive");

		if (useProxy) {
			HttpHost proxyhost = new HttpHost("10.0.0.172", 80);
			httpClnt.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
					proxyhost);
		}
		return httpClnt;
	}

	private String readResponse(HttpResponse resp) throws Exception {
		int retCode = resp.getStatusLine().getStatusCode();
		// Any status other than 200 is thrown and becomes a failure result in the calling method,
		// with a "Server response:" message carrying the code.
		if (retCode != HttpStatus.SC_OK) {
			throw new Exception("Server response:" + retCode);

		}
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		HttpEntity responseEntity = resp.getEntity();

		long totalLength = responseEntity.getContentLength();
		InputStream inputStream = responseEntity.getContent();

		Header header[] = resp.getAllHeaders();
		for (int i = 0; i < header.length; i++) {
			// Wraps the stream in GZIP decoding when Content-Encoding mentions gzip; the first
			// matching header wins.
			if (header[i].getName().equalsIgnoreCase("Content-Encoding")) {
				String value = header[i].getValue();
				if (value.indexOf("gzip") >= 0) {
					inputStream = new GZIPInputStream(inputStream);
					break;
				}
			}
		}
		long hasReadLength = 0;
		// Progress is reported about every 1/20 of the declared length. For 100000 bytes,
		// sendLimit is 5000, and messages go out once reading passes 5000, then 10000, and so on.
		// An unknown or zero length sends no progress messages.
		long sendLimit = totalLength / 20;
		long lastReadLength = sendLimit;
		byte[] buffer = new byte[4096];
		int nRead = 0;
		while ((nRead = inputStream.read(buffer)) != -1) {
			content.write(buffer, 0, nRead);
			hasReadLength += nRead;
			if (totalLength > 0 && handler != null) {
				if (hasReadLength > lastReadLength) {
					Message msg = Message.obtain(handler,
							REQ_TYPE_DOWNLOAD, request);
					msg.arg1 = (int) hasReadLength;
					msg.arg2 = (int) totalLength;
					msg.sendToTarget();
					lastReadLength += sendLimit;
				}
			}
		}
		// Decodes the bytes with the platform default charset.
		String contentBody = content.toString();
		content.close();
		return contentBody;
	}

	/**
	 * Sends a POST with no body, so the parameters reach the server only through the query already
	 * in url.
	 */
	public final int postRequest(Handler respHandler, Object req, String url) {
		handler = respHandler;
		request = (ApiRequest) req;
		HttpResponse resp;
		try {
			HttpClient httpClient = createHttpClient();

			HttpPost post = new HttpPost(url);
			post.setHeader("Accept-Encoding", "gzip,deflate");
			resp = httpClient.execute(post);
			String body = readResponse(resp);
			result = new NetResult(this,NetResult.RESULT_SUCCESS, request, hashCode(), body);
		} catch (final Exception e) {
			result=new NetResult(this, NetResult.RESULT_NET_ERROR, request, hashCode(), e.getMessage());
			return RET_ERROR;
		}
		return hashCode();
	}

	/**
	 * Sends params as a multipart body whose size and content come from UploadProducer; upload
	 * progress arrives through progressListener.
	 */
	public final int postMultipart(Handler respHandler, Object req, List<QueryParam> params,String url) {
		handler = respHandler;
		request = (ApiRequest) req;
		try {
			HttpResponse resp;
			UploadProducer uploader=new UploadProducer(progressListener);
			boolean ret=uploader.loadParamsGetFileLength(params);
			// Returns without setting result, so the sender records a generic failure.
			if(!ret)return RET_ERROR;
			HttpClient httpClient = createHttpClient();
			HttpPost post = new HttpPost(url);
			HttpEntity entity = new EntityTemplate(uploader) {
				public long getContentLength() {
					return uploader.getDataLength();
				}
			};
			((EntityTemplate) entity).setChunked(false);
			((EntityTemplate) entity).setContentType("multipart/form-data;boundary="+UploadProducer.getBoundary());
			post.setEntity(entity);
			resp = httpClient.execute(post);
			String body = readResponse(resp);
			result = new NetResult(this,NetResult.RESULT_SUCCESS, request, hashCode(), body);
		} catch (Exception e) {
			result=new NetResult(this, NetResult.RESULT_FAILURE, request, hashCode(), e.getMessage());
			return RET_ERROR;
		}
		return hashCode();
	}
	/**
	 * Forwards upload progress to the stored handler as the same REQ_TYPE_DOWNLOAD messages that
	 * readResponse sends. The long values are cast to int.
	 */
	UploadProducer.ProgressListener progressListener=new UploadProducer.ProgressListener() {
		
		@Override
		public void onProgress(long transferred, long totalSize) {
			if(handler!=null)
			{
				Message msg = Message.obtain(handler,
						REQ_TYPE_DOWNLOAD, request);
				msg.arg1 = (int) transferred;
				msg.arg2 = (int) totalSize;
				msg.sendToTarget();
			}
		}
	};
	/**
	 * Sends a GET with gzip accepted; url already carries the encoded query.
	 */
	public final int getRequest(Handler respHandler, Object req, String url) {
		FileLogger.logError("HttpNetServiceS", "url = "+url);
		handler = respHandler;
		request = (ApiRequest) req;
		HttpResponse resp;
		try {
			HttpClient httpClient = createHttpClient();
			HttpGet getMethod = new HttpGet(url);
			getMethod.setHeader("Accept-Encoding", "gzip,deflate");
			resp = httpClient.execute(getMethod);
			String body = readResponse(resp);
			result = new NetResult(this,NetResult.RESULT_SUCCESS, request, hashCode(), body);
		} catch (final Exception e) {
			result=new NetResult(this, NetResult.RESULT_NET_ERROR, request, hashCode(), e.getMessage());
			return RET_ERROR;
		}
		return hashCode();
	}

	private String filePath;
	/*下载文件*/
	public final int downloadFile(Handler respHandler, Object req, String url) {
		handler = respHandler;
		request = (ApiRequest) req;
		HttpResponse resp;
		try {
			// Scans back from the end for the last '/'. For example, "/a/b/c.mp4" stops at index 4
			// and gives the directory "/a/b/", which is created when absent.
			int pos = filePath.length() - 1;
			while (pos > 0) {
				if (filePath.charAt(pos) == '/') {
					break;
				}
				pos--;
			}
			String path = filePath.substring(0, pos + 1);
			File f = new File(path);
			boolean result = false;
			if (!f.exists()) {
				result = f.mkdirs();
				if(result==false)
				{
					// NetResult normalizes -2 to RESULT_FAILURE.
					this.result=new NetResult(this, -2, request, hashCode(), "Failed Create directory:"+f);
					return RET_ERROR;
				}
			}

			HttpClient httpClient = createHttpClient();
			HttpGet getMethod = new HttpGet(url);
			resp = httpClient.execute(getMethod);
			String body = readResponse(resp);
			// The success result has a null body, which AbsNetService replaces with its fixed text
			// before parsing.
			this.result = new NetResult(this,NetResult.RESULT_SUCCESS, request, hashCode(), null);
		} catch (final Exception e) {
			result=new NetResult(this, NetResult.RESULT_NET_ERROR, request, hashCode(), e.getMessage());
			return RET_ERROR;
		}
		return hashCode();
	}
}
