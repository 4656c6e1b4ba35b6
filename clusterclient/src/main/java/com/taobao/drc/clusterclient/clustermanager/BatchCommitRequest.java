/*
 * Collects local consumer statuses and sends them in one batch-commit call; the body is the JSON
 * array of every status added so far.
 */
package com.taobao.drc.clusterclient.clustermanager;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.config.RequestConfig;

public class BatchCommitRequest extends AbstractControllerRequest {
  static final String API_VERSION = "1.0";
  /**
   * Shared by every instance: the connect, pool-lease and socket read timeouts are each 60 * 1000
   * = 60000 ms, one minute.
   */
  private static final RequestConfig REQUEST_CONFIG = RequestConfig.custom()
      .setConnectTimeout(60 * 1000)
      .setConnectionRequestTimeout(60 * 1000)
      .setSocketTimeout(60 * 1000).build();

  @Override
  public String getAPIVersion() {
    return API_VERSION;
  }

  @Override
  public String getPath() {
    return PatternUrlConstant.PATH_BATCH_COMMIT;
  }

  @Override
  public String getContent() {
    // Serialized at call time, so statuses added before sending are included; an empty list gives
    // "[]".
    return JSON.toJSONString(localConsumerStatusList);
  }

  @Override
  public RequestConfig getRequestConfig() {
    return REQUEST_CONFIG;
  }

  public BatchCommitRequest addConsumerStatus(LocalConsumerStatus localConsumerStatus) {
    localConsumerStatusList.add(localConsumerStatus);
    return this;
  }

  public List<LocalConsumerStatus> getLocalConsumerStatusList() {
    return this.localConsumerStatusList;
  }

  private List<LocalConsumerStatus> localConsumerStatusList = new ArrayList<LocalConsumerStatus>();
}
