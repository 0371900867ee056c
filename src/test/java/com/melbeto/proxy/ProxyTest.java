/*
 * Exercises Proxy end to end against a local HttpServer that publishes a service interface and
 * echoes each request's method, query, Authorization header and body back as JSON under result.
 * Each test builds a Proxy for the server's /svc/ URL with app id "app" and calls functions by
 * name through fn, optionally adding named arguments with set. It then checks the echoed request,
 * or, for asynchronous calls, the replies gathered by collect() after await(). The server is
 * started before and stopped after every test, and some tests stop it early to force failures.
 */
package com.melbeto.proxy;

import static org.junit.Assert.*;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ProxyTest {
    /**
     * Describes one service, svc, with three functions that each take one positional argument
     * named x: get and the nested a.b use GET, while put's flags list get and post.
     */
    private static final String INTERFACE = "{\"result\": [[\"svc\", {"
            + "\"get\": {\"args\": [\"x\"], \"url\": \"./get\", \"flags\": [\"GET\"]},"
            + "\"a\": {\"b\": {\"args\": [\"x\"], \"url\": \"./b\", \"flags\": [\"GET\"]}},"
            + "\"put\": {\"args\": [\"x\"], \"url\": \"./put\", \"flags\": [\"get\", \"post\"]}}]]}";

    private HttpServer server;
    private String url;
    /**
     * A synchronized list, so that callbacks can add to it from whatever thread runs them.
     */
    private final List<Object> replies = Collections.synchronizedList(new ArrayList<Object>());

    // Serves INTERFACE at introspect/ and answers any other path with what it received; a
    // query holding ms=N delays the answer by N milliseconds.
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back when url is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets delayed requests be served in parallel rather than one at a time.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/svc/", ex -> {
            String query = ex.getRequestURI().getQuery();
            String reply = INTERFACE;
            if (!ex.getRequestURI().getPath().endsWith("/introspect/")) {
                Map<String, String> got = new HashMap<String, String>();
                got.put("method", ex.getRequestMethod());
                got.put("query", query);
                got.put("auth", ex.getRequestHeaders().getFirst("Authorization"));
                // The \A delimiter makes next() return the whole body as one token; an empty body
                // gives no token, hence the empty string.
                Scanner body = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
                got.put("body", body.hasNext() ? body.next() : "");
                reply = new Gson().toJson(Collections.singletonMap("result", got));
                // For example, a query containing ms=400 makes the handler sleep 400 ms after
                // building the echo and before sending it.
                if (query != null && query.matches(".*ms=\\d+.*")) {
                    try {
                        Thread.sleep(Long.parseLong(query.replaceAll(".*ms=(\\d+).*", "$1")));
                    } catch (InterruptedException e) {
                    }
                }
            }
            byte[] bytes = reply.getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "application/json");
            // The length is the UTF-8 byte count rather than the string length, so non-ASCII text
            // is not cut short.
            ex.sendResponseHeaders(200, bytes.length);
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/svc/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    // Collects each reply into replies; an error arrives as "error: " and what error() got.
    private ResponseCallback collect() {
        return new ResponseCallback() {
            public void success(Object response) {
                replies.add(response);
            }

            public void error(Object response) {
                replies.add("error: " + response);
            }
        };
    }

    /**
     * Unwraps the echoed request map stored under result in a reply returned by Proxy or passed to
     * success.
     */
    private static Map<?, ?> received(Object reply) {
        return (Map<?, ?>) ((Map<?, ?>) reply).get("result");
    }

    @Test
    public void blockingProxyCallsGetWithQuery() {
        Proxy proxy = new Proxy(url, "app");
        assertTrue(proxy.isProxyReady());
        // a.b names the function nested under a in INTERFACE; n is an extra named argument beside
        // x.
        Object reply = proxy.fn("a.b", "hello").set("n", 5).call();
        assertTrue(reply instanceof HashMap);
        Map<?, ?> got = received(reply);
        assertEquals("GET", got.get("method"));
        String query = (String) got.get("query");
        assertTrue(query, query.contains("_cloudlibsappid=app"));
        // The positional argument is expected JSON-encoded in the query, so the string keeps its
        // quotes while the number 5 has none.
        assertTrue(query, query.contains("x=\"hello\""));
        assertTrue(query, query.contains("n=5"));
    }

    @Test
    public void postFlagSendsMultipartParts() {
        Proxy proxy = new Proxy(url, "app");
        // put's flags include post, and the é checks that non-ASCII text survives in the multipart
        // body.
        Map<?, ?> got = received(proxy.fn("put", "v\u00e9").set("y", true).call());
        assertEquals("POST", got.get("method"));
        String body = (String) got.get("body");
        // (?s) lets the dot match line breaks; each part is expected to end its headers with a
        // blank line, followed by its value and CRLF.
        assertTrue(body, body.matches("(?s).*name=\"_cloudlibsappid\".*\r\n\r\napp\r\n.*"));
        assertTrue(body, body.matches("(?s).*name=\"x\".*\r\n\r\n\"v\u00e9\"\r\n.*"));
        assertTrue(body, body.matches("(?s).*name=\"y\".*\r\n\r\ntrue\r\n.*"));
    }

    @Test
    public void asyncProxyAndAsyncCall() {
        final List<Object> interfaces = Collections.synchronizedList(new ArrayList<Object>());
        // With a third argument the proxy is built asynchronously, and the listener receives the
        // introspected function map.
        Proxy proxy = new Proxy(url, "app", interfaces::add);
        proxy.await();
        // After await(), the listener is expected to have been called once with svc's function
        // map.
        assertEquals(1, interfaces.size());
        assertTrue(((Map<?, ?>) interfaces.get(0)).containsKey("get"));
        assertTrue(proxy.isProxyReady());

        // An asynchronous call is expected to return null at once and to hand the reply to
        // collect()'s success.
        assertNull(proxy.fn("get", 1).call(collect()));
        proxy.await();
        assertEquals(1, replies.size());
        assertEquals("GET", received(replies.get(0)).get("method"));
    }

    @Test
    public void sessionKeyAndPipeSignRequests() {
        Proxy proxy = new Proxy(url, "app");
        // With both a session key and a pipe set, GET and POST calls alike are expected to carry
        // an OAuth HMAC-SHA1 Authorization header.
        proxy._set("SESSION_KEY", "k1");
        proxy._set("PIPE", "id", "secret");
        for (String fn : new String[] {"get", "put"}) {
            Map<?, ?> got = received(proxy.fn(fn, 1).call());
            String auth = (String) got.get("auth");
            assertNotNull(fn, auth);
            assertTrue(auth, auth.startsWith("OAuth "));
            assertTrue(auth, auth.contains("oauth_consumer_key=\"id\""));
            assertTrue(auth, auth.contains("oauth_signature_method=\"HMAC-SHA1\""));
            // The session key may travel in the query for GET or in the body for POST, so both are
            // searched.
            String sent = got.get("query") + " " + got.get("body");
            assertTrue(sent, sent.contains("_cloudlibssessionkey"));
        }
    }

    @Test
    public void failuresGiveNullAndUnknownSettingThrows() {
        Proxy proxy = new Proxy(url, "app");
        // Stopping the server makes every later request from this proxy fail.
        server.stop(0);
        assertNull(proxy.fn("get", 1).call());
        proxy.fn("get", 1).call(collect());
        proxy.await();
        // The blocking call adds nothing to replies; only the failed asynchronous call reports,
        // with null through error().
        assertEquals(Collections.singletonList("error: null"), replies);
        try {
            // A name that _set does not recognise is expected to raise IllegalArgumentException.
            proxy._set("app_id", "x");
            fail("a name that is not a Constants should throw");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void asyncProxyIsNotReadyWhenIntrospectFails() {
        server.stop(0);
        // When introspection fails, the listener is still expected to run, receiving null.
        Proxy proxy = new Proxy(url, "app", replies::add);
        proxy.await();
        assertFalse(proxy.isProxyReady());
        assertEquals(Collections.singletonList(null), replies);
    }

    @Test
    public void awaitWaitsForEveryCall() {
        Proxy proxy = new Proxy(url, "app");
        // Four calls sleep 200, 400, 600 and 800 ms on the server; await must not return until all
        // four replies are collected.
        for (int ms = 200; ms <= 800; ms += 200) {
            proxy.fn("get", 0).set("ms", ms).call(collect());
        }
        proxy.await();
        assertEquals(4, replies.size());
    }
}
