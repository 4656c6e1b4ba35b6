/*
 * Sends HTTP GET and POST requests through one process-wide pooled Apache client, built once in
 * the static block, and wraps each reply in HttpResponse. Each call builds its own request and
 * executes it. Any status other than 200 becomes an IllegalStateException, and the connection is
 * released in a finally block so it returns to the pool even on failure. The form post and the
 * typed post both funnel into the entity-based post: the form post supplies the default API
 * version header and timeouts, and the typed post sends a JSON body and parses the reply text with
 * fastjson into the requested class.
 */
package com.taobao.drc.clusterclient.httpclient;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClient {
    private static final String DEFAULT_API_VERSION = "1.0";
    private static final String KEY_API_VERSION = "X-API-Version";
    private static final Logger logger = LoggerFactory.getLogger(HttpClient.class);

    private static final String DefaultEncoding = "UTF-8";
    private static final int DefaultConnectionTimeout = 60000;
    private static final int DefaultSocketTimeout = 60000;
    private static final int DefaultMaxPerRoute = 500;

    /**
     * Shared by get and the form post: 60000 ms applies to connecting, to waiting for data on the
     * socket, and to leasing a connection from the pool.
     */
    private static final RequestConfig defaultRequestConfig = RequestConfig.custom()
            .setConnectTimeout(DefaultConnectionTimeout).setSocketTimeout(DefaultSocketTimeout)
            .setConnectionRequestTimeout(DefaultConnectionTimeout).build();
    private static final org.apache.http.client.HttpClient client;

    static {
        // The same limit of 500 is used for the pool total and for each route, so requests to a
        // single host can take the whole pool.
        PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager();
        manager.setMaxTotal(DefaultMaxPerRoute);
        manager.setDefaultMaxPerRoute(DefaultMaxPerRoute);
        client = HttpClients.custom()
                .setRetryHandler(new DefaultHttpRequestRetryHandler(3, true))
                .setConnectionManager(manager)
                .build();
    }

    public HttpResponse get(String path) throws IOException {
        final HttpGet method = new HttpGet(path);
        method.setConfig(defaultRequestConfig);
        try {
            org.apache.http.HttpResponse response = client.execute(method);
            HttpResponse resp = new HttpResponse(response);
            // The response is wrapped before the status check so the exception message can include
            // it; only a 200 is returned.
            if (resp.getCode() == 200) {
                return resp;
            } else {
                throw new IllegalStateException("Register to " + path + " failed: " + resp);
            }
        } finally {
            if (method != null) {
                method.releaseConnection();
            }
        }
    }

    public HttpResponse post(String url, HttpEntity entity, String apiVersion, RequestConfig requestConfig) throws IOException {
        HttpPost method = new HttpPost(url);
        method.addHeader(KEY_API_VERSION, apiVersion);
        method.setEntity(entity);
        method.setConfig(requestConfig);
        HttpResponse resp = null;
        try {
            resp = new HttpResponse(client.execute(method));
            if (resp.getCode() != 200) {
                // EntityUtils.toString reads the request entity again so the sent body appears in
                // the error message.
                throw new IllegalStateException("Post to [" + url + "] with [" + EntityUtils.toString(entity) + "] failed: [" + resp + "]");
            }
        } catch (IOException e) {
            // Only I/O failures are logged here before being rethrown; the IllegalStateException
            // for a bad status passes through unlogged.
            logger.warn(e.toString());
            throw e;
        } finally {
            if (null != method) method.releaseConnection();
        }
        return resp;
    }

    public HttpResponse post(String url, Map<String, String> posts) throws IllegalStateException, IOException {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        Set<Entry<String, String>> allParas = posts.entrySet();
        for (Entry<String, String> paras : allParas) {
            String propertyName = paras.getKey();
            String propertyValue = paras.getValue();
            NameValuePair pair = new BasicNameValuePair(propertyName, propertyValue);
            parameters.add(pair);
        }
        // Pairs are form-encoded as UTF-8, in the order the map's entry set iterates them.
        HttpEntity entity = new UrlEncodedFormEntity(parameters, DefaultEncoding);
        return post(url, entity, DEFAULT_API_VERSION, defaultRequestConfig);
    }

    public <R> R post(String url, String data, Class<R> responseClass, String apiVersion, RequestConfig requestConfig) throws IOException {
        final HttpResponse response = post(url, new StringEntity(data, ContentType.APPLICATION_JSON), apiVersion, requestConfig);
        // A non-200 reply never gets here because the inner post throws; the body text is parsed
        // by fastjson into responseClass.
        return JSON.parseObject(response.getString(), responseClass);
    }
}
