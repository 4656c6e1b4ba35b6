/*
 * Sends cluster-manager requests over HTTP. Each public call passes its request to post, which
 * joins the base URL with the request's path. post then hands HttpClient the JSON body, the API
 * version and the timeout config, and returns the reply as the given response class.
 */
package com.taobao.drc.clusterclient.clustermanager;

import com.taobao.drc.clusterclient.httpclient.HttpClient;

import java.io.IOException;

import org.apache.http.client.config.RequestConfig;

public class APIProxy {
  private final HttpClient httpClient;
  private final String cmUrl;

  public APIProxy(String cmUrl) {
    this(new HttpClient(), cmUrl);
  }

  public APIProxy(HttpClient httpClient, String cmUrl) {
    this.httpClient = httpClient;
    this.cmUrl = cmUrl;
  }

  private String joinPath(String path) {
    return cmUrl + path;
  }

  private <R> R post(AbstractControllerRequest request, Class<R> responseClass,
                     RequestConfig requestConfig) throws IOException {
    return httpClient.post(joinPath(request.getPath()), request.getContent(), responseClass,
        request.getAPIVersion(), requestConfig);
  }

  public BatchCommitResponse batchCommit(BatchCommitRequest request) throws IOException {
    return post(request, BatchCommitResponse.class, request.getRequestConfig());
  }

  public BatchGetPartitionResponse batchGetPartitions(BatchGetPartitionRequest request)
      throws IOException {
    return post(request, BatchGetPartitionResponse.class, request.getRequestConfig());
  }
}
