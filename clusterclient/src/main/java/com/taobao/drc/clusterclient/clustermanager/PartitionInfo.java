/*
 * Describes one partition as the cluster manager reports it: guid, group and partition names, a
 * topic, the partition id and count, and a per-entry error code and message. It is a plain bean.
 * DefaultPartitionManagerTest expects an entry with a nonzero errCode, or a guid other than the
 * consumer's, to drop its partition.
 */
package com.taobao.drc.clusterclient.clustermanager;

/**
 * One entry of the "data" list of a partitions answer. errCode is 0 for a known partition.
 */
public class PartitionInfo {
  public String getGuid() {
    return guid;
  }
  public void setGuid(String guid) {
    this.guid = guid;
  }
  public String getGroup() {
    return group;
  }
  public void setGroup(String group) {
    this.group = group;
  }
  public String getPartition() {
    return partition;
  }
  public void setPartition(String partition) {
    this.partition = partition;
  }
  public String getTopic() {
    return topic;
  }
  public void setTopic(String topic) {
    this.topic = topic;
  }
  public Integer getPartitionId() {
    return partitionId;
  }
  public void setPartitionId(Integer partitionId) {
    this.partitionId = partitionId;
  }
  public Integer getPartitionNum() {
    return partitionNum;
  }
  public void setPartitionNum(Integer partitionNum) {
    this.partitionNum = partitionNum;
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
  private String guid;
  private String group;
  private String partition;
  private String topic;
  /**
   * Boxed, so a field that was never set stays null rather than 0, and unboxing it without a check
   * would throw.
   */
  private Integer partitionId;
  private Integer partitionNum;
  private int errCode;
  private String errMsg;

  @Override
  public String toString(){
    // Lists all eight fields in declaration order.
    return "PartitionInfo:[guid:" + guid + ",group:" + group + ",partition:" + partition + ",topic:" + topic
        + ",partitionId:" + partitionId + ",partitionNum:" + partitionNum + ",errCode:" + errCode + ",errMsg:" + errMsg + "]";
  }
}
