/*
 * Builds and sends one HTTP request for a remote function described by a map from the interface
 * description, then returns or delivers the parsed JSON reply. The constructor turns positional
 * arguments into named, JSON-encoded parameters and resolves the function's URL, and set adds or
 * replaces parameters. call sends the service arguments plus the parameters: as a multipart POST
 * when the flags include POST, otherwise as a query-string GET. Requests go through the shared
 * ConnectionManager, blocking for call() and running on a request thread for call(clbk).
 */
package com.melbeto.proxy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

@SuppressWarnings("deprecation")
public class RemoteFunctionCaller {
    private Gson gson , gsonDeserializer;
    private Map<String,Object> config;
    /**
     * Maps each parameter name to the JSON text of its value, so a String argument is stored and
     * sent with its surrounding quotes.
     */
    private HashMap<String,Object> params;
    private HashMap<String,Object> serviceArgs;
    private String url;
    private ConnectionManager connmgr;
    private String pipe_id, pipe_secret;
    private OAuthConsumer consumer;

    // Constructor method
    public RemoteFunctionCaller(String url,Map<String,Object> config,HashMap<String,Object> serviceArgs, Object[] args, ConnectionManager connmgr){
        this.config = config;
        this.serviceArgs = serviceArgs;
        gson=new Gson();
        this.connmgr = connmgr;
        // Positional arguments pair by index with the names in the config's args list. With names
        // [db, coll] and arguments ("test", "abc"), db maps to the JSON "test" and coll to "abc".
        // The list needs at least as many names as there are arguments.
        Object[] argsname = (Object[])config.get("args");
        params = new HashMap<String, Object>();
        for(int i=0;i<args.length;i++){
            params.put((String)argsname[i],gson.toJson(args[i]));
        }
        String func = (String)config.get("url");
        // A leading ./ is stripped before appending, so ./insert on a base ending in /db/ gives a
        // URL ending in /db/insert.
        if(func.startsWith("./"))
            func=func.substring(2);
        this.url = url + func;

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Object.class, new NaturalDeserializer());
        gsonDeserializer = gsonBuilder.create();
    }

    // set method
    public RemoteFunctionCaller set(String key, Object argvalue){
        // Replaces any value set earlier under the same key, including one taken from a positional
        // argument, and returns this for chaining.
        params.put(key, gson.toJson(argvalue));
        return this;
    }

    private boolean inFlags(Object[] flags, String comp) {
        for (int i = 0; i < flags.length; i ++) {
            // The comparison ignores case, so a flag of post or Post also selects POST.
            if (comp.compareToIgnoreCase(((String) flags[i]).toLowerCase()) == 0) {
                return true;
            }
        }
        return false;
    }
    
    // Adds the service arguments and call parameters as multipart parts
    private void fillPostArgs (MultipartEntity postData) {
        try {
            for(Map.Entry<String,Object> entry: serviceArgs.entrySet()){
                // Every service argument and parameter must be a String, which _set and the JSON
                // encoding here both produce.
                String val = (String)entry.getValue();
                postData.addPart(entry.getKey(), new StringBody(val, StandardCharsets.UTF_8));
            }
            for(Map.Entry<String,Object> entry: params.entrySet()){
                String val = (String)entry.getValue();
                postData.addPart(entry.getKey(), new StringBody(val, StandardCharsets.UTF_8));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    
    private void fillGetArgs (List<NameValuePair> params) {
        for(Map.Entry<String,Object> entry: serviceArgs.entrySet()){
            String val = (String)entry.getValue();
            params.add(new BasicNameValuePair(entry.getKey(), val));
        }
        for(Map.Entry<String,Object> entry: this.params.entrySet()){
            String val = (String)entry.getValue();
            params.add(new BasicNameValuePair(entry.getKey(), val));
        }
    }
    
    private Object _call (final ResponseCallback clbk, boolean async) {
        // fire http request to server.
        // properly fill up all the values to post
        Object[] flags = (Object[])config.get("flags");
        boolean signRequest = false;
        // a pipe id and secret mean the request gets signed with OAuth
        if (serviceArgs.containsKey("_pipe_id")) {
            pipe_id = String.valueOf(serviceArgs.get("_pipe_id"));
            pipe_secret = String.valueOf(serviceArgs.get("_pipe_secret"));
            consumer = new CommonsHttpOAuthConsumer(pipe_id, pipe_secret);
            signRequest = true;
        }
        if(inFlags(flags,"POST")){
            MultipartEntity postData = new MultipartEntity();
            fillPostArgs(postData);
            HttpPost httpPost = new HttpPost(url);
            if (signRequest) {
                try {
                    // A signing failure is only logged, and the request is then sent unsigned.
                    consumer.sign(httpPost);
                } catch (Exception e) {
                    System.err.println("Oauth failed, exception thrown: "+e.getMessage());
                }
            }
            httpPost.setEntity(postData);
            if (async) {
                connmgr.getResponse(httpPost, clbk);
                return null;
            } else {
                return connmgr.getResponse(httpPost);
            }
        } else {
            List <NameValuePair> postData = new ArrayList <NameValuePair>();
            fillGetArgs(postData);
            // Names and values are form-encoded in UTF-8 and joined with &; for example, the JSON
            // string "test" under db becomes db=%22test%22.
            String paramString = URLEncodedUtils.format(postData, "UTF-8");
            String requestUrl = url + "?" + paramString;
            HttpGet httpget = new HttpGet(requestUrl);
            if (signRequest) {
                try {
                    consumer.sign(httpget);
                } catch (Exception e) {
                    System.err.println("Oauth failed, exception thrown: "+e.getMessage());
                }
            }
            if (async) {
                connmgr.getResponse(httpget, clbk);
                return null;
            } else {
                return connmgr.getResponse(httpget);
            }
        }
    }
    
    /**
     * Blocks and returns the parsed reply, or null if the request failed.
     */
    public Object call () {
        return _call(null, false);
    }
    
    /**
     * Returns null at once. clbk receives the parsed reply, or error(null), on a request thread;
     * with a null clbk the request is only sent.
     */
    public Object call (ResponseCallback clbk) {
        return _call(clbk, true);
    }
}
