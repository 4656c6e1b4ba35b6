/*
 * Holds what the cluster manager expects of one consumer after a commit: its sequence fields, a
 * per-consumer error code and message, a version and ip, and the expectations for each partition.
 * It is a plain bean of getters and setters, so every rule about which fields are filled rests
 * with whoever fills it. The partition list travels under the JSON name partitions.
 */
package com.taobao.drc.clusterclient.clustermanager;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * What the cluster manager expects of one consumer. localSeq and allocatedSeq are set only when
 * newSeqAllocated is.
 */
public class ExpectedConsumerStatus {
  public boolean isNewSeqAllocated() {
    return newSeqAllocated;
  }
  public void setNewSeqAllocated(boolean newSeqAllocated) {
    this.newSeqAllocated = newSeqAllocated;
  }
  public String getLocalSeq() {
    return localSeq;
  }
  public void setLocalSeq(String localSeq) {
    this.localSeq = localSeq;
  }
  public String getAllocatedSeq() {
    return allocatedSeq;
  }
  public void setAllocatedSeq(String allocatedSeq) {
    this.allocatedSeq = allocatedSeq;
  }
  public String getSeq() {
    return seq;
  }
  public void setSeq(String seq) {
    this.seq = seq;
  }
  public int getErrCode() {
    return errCode;
  }
  public void setErrCode(int errCode) {
    this.errCode = errCode;
  }
  public String getErrMsg() {
    return errMsg;
  }
  public void setErrMsg(String errMsg) {
    this.errMsg = errMsg;
  }
  public String getVersion() {
    return version;
  }
  public void setVersion(String version) {
    this.version = version;
  }
  public String getIp() {
    return ip;
  }
  public void setIp(String ip) {
    this.ip = ip;
  }
  public List<ExpectedPartitionStatus> getExpectedPartitionStatusList() {
    return expectedPartitionStatusList;
  }
  public void setExpectedPartitionStatusList(List<ExpectedPartitionStatus> expectedPartitionStatusList) {
    this.expectedPartitionStatusList = expectedPartitionStatusList;
  }
  private boolean newSeqAllocated;
  private String localSeq;
  private String allocatedSeq;
  private String seq;
  /**
   * Separate from the response-wide code; DefaultPartitionManagerTest expects a nonzero value here
   * to leave every partition as it was.
   */
  private int errCode;
  private String errMsg;
  private String version;
  private String ip;
  /**
   * Mapped to the JSON key partitions, so answers and serialized output use that name rather than
   * the field name.
   */
  @JSONField(name = "partitions")
  private List<ExpectedPartitionStatus> expectedPartitionStatusList;

  @Override
  public String toString(){
    // Prints only the partition count, or null when the list is absent, keeping the line short;
    // three partitions print as partitions:3.
    return "ExpectedConsumerStatus:[seq:" + seq + ",newSeqAllocated:" + newSeqAllocated + ",localSeq:" + localSeq
        + ",allocatedSeq:" + allocatedSeq + ",errCode:" + errCode + ",errMsg:" + errMsg + ",version:" + version
        + ",ip:" + ip + ",partitions:" + (expectedPartitionStatusList == null ? null : expectedPartitionStatusList.size()) + "]";
  }
}
