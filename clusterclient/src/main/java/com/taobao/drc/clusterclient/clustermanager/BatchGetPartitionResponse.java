/*
 * Holds the partition details the controller returns under the JSON key "data", and can index them
 * by guid, group and partition.
 */
package com.taobao.drc.clusterclient.clustermanager;

import com.alibaba.fastjson.annotation.JSONField;
import com.taobao.drc.clusterclient.partition.PartitionRef;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BatchGetPartitionResponse extends AbstractControllerResponse {

  @JSONField(name = "data")
  private List<PartitionInfo> partitionInfoList;

  public List<PartitionInfo> getPartitionInfoList() {
    return partitionInfoList;
  }

  public void setPartitionInfoList(List<PartitionInfo> partitionInfoList) {
    this.partitionInfoList = partitionInfoList;
  }

  /**
   * Throws NullPointerException if no data was set; when two entries build equal keys, the later
   * one replaces the earlier in the map.
   */
  public Map<PartitionRef, PartitionInfo> groupPartitionInfoMap() {
    Map<PartitionRef, PartitionInfo> ret = new HashMap<PartitionRef, PartitionInfo>();
    for (PartitionInfo partitionInfo: partitionInfoList) {
      PartitionRef partitionRef = new PartitionRef(partitionInfo.getGuid(), partitionInfo.getGroup(),
          partitionInfo.getPartition());
      ret.put(partitionRef, partitionInfo);
    }
    return ret;
  }
}
