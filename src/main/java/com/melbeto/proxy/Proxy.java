/*
 * Acts as the client side of a remote service. It fetches the service's interface description from
 * the introspect endpoint, then builds RemoteFunctionCaller objects for functions named in it.
 * Both constructors run initialize first, which sets up the shared service arguments and the
 * ConnectionManager. The blocking constructor loads the description before returning, while the
 * callback one loads it on a request thread. fn works only after setProxyObject has stored the
 * description and set proxyReady, and _set adds config values that are sent with every call.
 */
package com.melbeto.proxy;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class Proxy {
	private Map<String, Object> proxyObject;
	private ProxyReadyCallback proxyCallback;
	private String serviceURL;
	/**
	 * Holds config values sent with every call. Each RemoteFunctionCaller keeps a reference to
	 * this same map, so later _set calls also reach callers that already exist.
	 */
	private HashMap<String, Object> serviceArgs;
	private ConnectionManager connmgr;
	private boolean proxyReady;
	private String appId;
	
	public static enum Constants {
		APP_ID, SESSION_KEY, PIPE
	}
	
	private void initialize (String service_url, String appId) {
		this.appId = new String(appId);
		serviceURL = new String(service_url);
		serviceArgs = new HashMap<String, Object>();
		// serviceArgs must be created before this call, since _set writes into it.
		_set("APP_ID", appId);
		connmgr = new ConnectionManager();
		// Not ready until setProxyObject has the interface.
		proxyReady = false;
	}
	
	private String getIntrospectURL() {
		// serviceURL is joined without a separator, so it must end with a slash, as the address in
		// main does.
		return serviceURL+"introspect/?_cloudlibsappid="+appId;
	}
	
	@SuppressWarnings("unchecked")
	private void setProxyObject(Object result) {
		Map<?,?> objMap = (Map<?, ?>) result;
		// The description sits at result[0][1]: the response's result entry is an array, its first
		// element is itself an array, and that element's second item is the map of functions.
		proxyObject= (Map<String, Object>) Array.get(Array.get(objMap.get("result"), 0), 1);
		proxyReady = true;
	}
	
	public void await () {
		connmgr.await();
	}

	/**
	 * Blocks until the interface description has loaded or failed to.
	 */
	public Proxy(String service_url, String appId) {
		initialize(service_url, appId);
		String urlstring = getIntrospectURL();
		proxyCallback = null;
		HttpUriRequest req = new HttpGet(urlstring);
		Object res = connmgr.getResponse(req);
		// On failure res is null and the proxy stays not ready.
		if (res != null) {
			setProxyObject(res);
		}
	}

	/**
	 * Returns at once; clbk gets the interface when it arrives, or null if it cannot be loaded.
	 * Calling fn before then returns null.
	 */
	public Proxy(String service_url, String appId, ProxyReadyCallback clbk) {
		initialize(service_url, appId);
		String urlstring = getIntrospectURL();
		proxyCallback = clbk;
		HttpUriRequest req = new HttpGet(urlstring);
		// Both callbacks run on the request thread, so proxyCallback.done is called from there
		// rather than from the constructing thread.
		connmgr.getResponse(req, new ResponseCallback() {
			@Override
			public void success(Object response) {
				setProxyObject(response);
				proxyCallback.done(proxyObject);
			}

			@Override
			public void error(Object error) {
				proxyCallback.done(null);
			}
		});
	}

	public boolean isProxyReady() {
		return proxyReady;
	}

	/**
	 * For a name like db.find, the loop looks up db in the description and then find in the map
	 * found there. The last map, whose url, args and flags entries configure the caller, must be a
	 * HashMap, which NaturalDeserializer produces. Returns null while the proxy is not ready.
	 */
	public RemoteFunctionCaller fn(String str, Object ... args) {
		// Walk the dotted name through the nested maps of the interface description
		String[] strs = str.split("\\.");

		Object map = proxyObject;

		for (int i = 0; isProxyReady() && i < strs.length; i++) {
			map = ((Map<?, ?>) map).get(strs[i]);
		}
		// Now we have map which has the full function interface
		if (isProxyReady()) {
			return new RemoteFunctionCaller(serviceURL,
					(HashMap<String, Object>) map, serviceArgs, args, connmgr);
		}

		else {
			return null;
		}
	}

	// _set function to set the config options.
	@SuppressWarnings("incomplete-switch")

	public void _set(String param, Object ... values) {
		// Constants.valueOf throws IllegalArgumentException for any name outside the three
		// constants.
		Constants constantsName = Constants.valueOf(param);
		switch (constantsName) {
		    case APP_ID:
		        String val = (String) values[0];
		        serviceArgs.put("_cloudlibsappid", val);
		        break;
		    case SESSION_KEY:
		        String session_key = (String) values[0];
		        serviceArgs.put("_cloudlibssessionkey", session_key);
		        break;
		    // PIPE takes the id first and the secret second; once the id is present,
		    // RemoteFunctionCaller switches to signed requests.
		    case PIPE:
		        String pipe_id = (String) values[0];
                String pipe_secret = (String) values[1];
                serviceArgs.put("_pipe_id", pipe_id);
                serviceArgs.put("_pipe_secret",pipe_secret);
                break;
		}
	}
	
	public static void main(String[] args) {

		Proxy proxy1;

		proxy1 = new Proxy(
				args.length > 0 ? args[0] : "http://alpha.service.example/db/",
				"YOUR_APP_ID");

		System.out.println("get_databases");
		// The blocking call returns the parsed result. The two calls after it pass a null callback
		// and return at once, and await then waits for them to finish.
		printJSONObject(proxy1.fn("get_databases").call());
		System.out.println();

		System.out.println("get_collections");
		proxy1.fn("get_collections").set("db", "test").call(null);

		System.out.println("Before insert");
		HashMap<String, Object> doc = new HashMap<String, Object>();
		doc.put("a", 1);
		doc.put("b", 2);
		proxy1.fn("insert", "test", "abc").set("doc", doc).call(null);

		System.out.println("Before await");
		proxy1.await();
		System.out.println("After await");

	}

	/**
	 * Prints maps as {key:value,} and arrays as [ value, ], recursing into each entry and putting
	 * a comma after it; other values print through toString.
	 */
	private static void printJSONObject(Object obj) {
		if (obj == null) {
			System.out.print(" Value: null");
		}
		if (obj != null && obj instanceof HashMap) {
			Iterator<?> it = ((Map<?, ?>) obj).entrySet().iterator();
			System.out.print("{");
			while (it.hasNext()) {
				Map.Entry<?, ?> pairs = (Map.Entry<?, ?>) it.next();
				System.out.print(pairs.getKey() + ":");
				printJSONObject(pairs.getValue());
				System.out.print(",");
			}
			System.out.print("}");
		} else if (obj != null && obj.getClass().isArray()) {
			System.out.print("[ ");
			for (int i = 0; i < Array.getLength(obj); i++) {
				printJSONObject(Array.get(obj, i));
				System.out.print(",");
			}
			System.out.print("] ");
		} else if (obj == null) {
			System.out.print("null");
		} else {
			System.out.print(obj);
		}
	}
}
