/*
 * Checks HttpClient against an in-process HTTP server on the loopback address. A form post must
 * arrive URL-encoded, and both get and post must throw IllegalStateException when the answer is
 * not 200.
 */
package com.taobao.drc.clusterclient.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpClientTest {
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        // answers /echo with the request body, anything else with 500
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buf = new byte[1024];
                // Reads until read returns 0 or -1; the whole body is needed first because its
                // length goes into the response headers.
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
            }
            byte[] bytes = body.toByteArray();
            // In this server API a length of -1 means no response body, which an empty request
            // needs; 0 would mean a chunked body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/echo") ? 200 : 500,
                bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Port 0 above bound the server to a free port, read back here to build the url.
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void formPostSendsItsFields() throws Exception {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("guid", "demo guid");
        fields.put("group", "g&1");
        HttpResponse response = new HttpClient().post(url + "/echo", fields);
        assertEquals(200, response.getCode());
        // LinkedHashMap keeps field order, so the encoded body is predictable: the space becomes +
        // and & becomes %26.
        assertEquals("guid=demo+guid&group=g%261", response.getString());
    }

    @Test
    public void non200AnswersThrow() throws Exception {
        HttpClient client = new HttpClient();
        try {
            client.get(url + "/fail");
            fail("get accepted 500");
        } catch (IllegalStateException expected) {
        }
        try {
            client.post(url + "/fail", "[]", Object.class, "1.0", null);
            fail("post accepted 500");
        } catch (IllegalStateException expected) {
        }
    }
}
