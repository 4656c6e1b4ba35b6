/*
 * Builds a batch query for partition details. Each addPartition call appends a
 * guid/group/partition reference, and the body sent is the JSON array of those references.
 */
package com.taobao.drc.clusterclient.clustermanager;

import com.alibaba.fastjson.JSON;
import com.taobao.drc.clusterclient.partition.PartitionRef;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.config.RequestConfig;

public class BatchGetPartitionRequest extends AbstractControllerRequest {
  static final String API_VERSION = "1.0";
  /**
   * Uses the same one-minute (60000 ms) connect, pool-lease and socket timeouts as the batch
   * commit request.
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
    return PatternUrlConstant.PATH_BATCH_GET_PARTITIONS;
  }

  @Override
  public String getContent() {
    return JSON.toJSONString(partitionRefs);
  }

  @Override
  public RequestConfig getRequestConfig() {
    return REQUEST_CONFIG;
  }

  /**
   * Returns this so calls chain: addPartition(g, "grp", "0").addPartition(g, "grp", "1") sends two
   * references, and duplicates are kept.
   */
  public BatchGetPartitionRequest addPartition(String guid, String group, String partition) {
    partitionRefs.add(new PartitionRef(guid, group, partition));
    return this;
  }

  public List<PartitionRef> getPartitionRefs() {
    return partitionRefs;
  }

  private List<PartitionRef> partitionRefs = new ArrayList<PartitionRef>();
}
