package com.taobao.drc.clusterclient.httpclient;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * The status and the whole body of an answer, read at once so the connection can be released.
 */
public class HttpResponse {
    private final int code;
    private final String string;

    public HttpResponse(org.apache.http.HttpResponse response) throws IOException {
        this.code = response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();
        this.string = entity == null ? null : EntityUtils.toString(entity, "UTF-8");
    }

    public int getCode() {
        return code;
    }

    public String getString() {
        return string;
    }

    @Override
    public String toString() {
        return "HttpResponse:[code:" + code + ",body:" + string + "]";
    }
}
