/*
 * Runs HTTP requests on worker threads over one shared pooled client and returns the response body
 * parsed into plain Java maps, arrays and values. The constructor builds the thread-safe
 * connection manager and client that every RequestThread uses. The blocking getResponse starts a
 * thread and joins it. The callback form records the thread in requestQueue, each finished thread
 * calls threadComplete to leave the queue, and await joins whatever is still queued.
 */
package com.melbeto.proxy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class ConnectionManager implements ThreadCompleteListener {
	private ThreadSafeClientConnManager connManager;
	private HttpClient httpclient;
	/**
	 * Holds threads started by the callback form of getResponse that have not yet reported
	 * completion; the blocking form never adds to it.
	 */
	private CopyOnWriteArrayList<RequestThread> requestQueue;
	
	public ConnectionManager() {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "utf-8");
		// Turning off expect-continue sends request bodies at once instead of first waiting for a
		// 100 Continue reply.
		params.setBooleanParameter("http.protocol.expect-continue", false);
		
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(
		        new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		
		SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
		sslFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		schemeRegistry.register(new Scheme("https", sslFactory, 443));
		// The thread-safe pool lets many RequestThreads use httpclient at the same time.
		connManager = new ThreadSafeClientConnManager(params, schemeRegistry);
		httpclient = new DefaultHttpClient(connManager, params);
		requestQueue = new CopyOnWriteArrayList<RequestThread>();
	}

	/**
	 * Blocks until the request ends and returns what the callback stored: the parsed JSON on
	 * success, or null on failure, because RequestThread reports errors with null. Passing no
	 * listener keeps the thread out of requestQueue, since only this method waits for it.
	 */
	public Object getResponse(HttpUriRequest req) {
		final CallbackWrapper clbkWrapper = new CallbackWrapper();
		RequestThread rt = new RequestThread(httpclient, req, new ResponseCallback() {
			@Override
			public void success(Object response) {
				clbkWrapper.setObject(response);
			}

			@Override
			public void error(Object error) {
				clbkWrapper.setObject(error);
			}
		}, null);
		rt.start();
		try {
			rt.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return clbkWrapper.getObject();
	}
	
	/**
	 * Returns null at once, and the result reaches clbk on the request thread. This manager is the
	 * listener, so the thread leaves requestQueue when it is done.
	 */
	public Object getResponse (HttpUriRequest req, ResponseCallback clbk) {
		RequestThread rt = new RequestThread(httpclient, req, clbk, this);
		// Added before start, so that even a fast request is in the queue when it removes itself.
		requestQueue.add(rt);
		rt.start();
		return null;
	}
	
	@Override
	public void threadComplete (Thread t) {
		// Called from the finishing request thread; the queue is a thread-safe list.
		requestQueue.remove(t);
	}
	
	/**
	 * Joins every thread queued when it is called; the loop walks a snapshot of the queue, so
	 * threads that finish meanwhile are not skipped.
	 */
	public void await () {
		for (RequestThread r : requestQueue) {
			try {
				r.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void finalize () {
		try {
			// Closes the pooled connections when the manager is collected; any failure at that
			// point is ignored.
			httpclient.getConnectionManager().shutdown();
		} catch (Exception e) {

		}
	}

	// Executes one request on its own thread and hands the parsed JSON to the callback.
	static class RequestThread extends Thread {
		private final HttpClient httpclient;
		private final HttpContext context;
		private final HttpUriRequest req;
		private Gson gson;
		private ResponseCallback callback;
		private ThreadCompleteListener threadListener;

		public RequestThread(HttpClient httpclient, HttpUriRequest req, ResponseCallback callback,
				ThreadCompleteListener threadListener) {
			this.httpclient = httpclient;
			context = new BasicHttpContext();
			this.req = req;
			this.callback = callback;
			this.threadListener = threadListener;
			// Each thread gets its own Gson, which uses NaturalDeserializer to turn the body into
			// maps, arrays and boxed values.
			GsonBuilder gsonBuilder = new GsonBuilder();
			gsonBuilder.registerTypeAdapter(Object.class, new NaturalDeserializer());
			gson = gsonBuilder.create();
		}

		public Object parseJson(String json) {
			return gson.fromJson(json, Object.class);
		}

		@Override
		public void run() {
			try {
				// Consumes the whole response entity as a string before any parsing starts.
				String body = EntityUtils.toString(httpclient.execute(req).getEntity());
				if (callback != null) {
					callback.success(parseJson(body));
				}
			} catch (Exception e) {
				if (callback != null) {
					// Any failure, from connecting to parsing, is reported as error(null), so
					// callers never receive the exception itself.
					callback.error(null);
				}
				// Aborting releases the connection that the failed request held.
				req.abort();
			} finally {
				// Runs after success and failure alike, so a finished thread never stays in the
				// listener's queue.
				if (threadListener != null) {
					threadListener.threadComplete(this);
				}
			}
		}
	}
}
