/*
 * Snapshot of one local consumer's identity and health for a batch commit. The constructor fixes
 * identity, version, address, connection limit, state and message, while partition statuses and
 * the sequence are added afterwards. fastjson turns its getters into the JSON sent by
 * BatchCommitRequest.
 */
package com.taobao.drc.clusterclient.clustermanager;

import java.util.ArrayList;
import java.util.List;

public class LocalConsumerStatus {

  public LocalConsumerStatus(String guid, String group, String consumer,
      String password, String version, String ip, int maxconns,
      String state, String message) {
    super();
    this.guid = guid;
    this.group = group;
    this.consumer = consumer;
    this.password = password;
    this.version = version;
    this.ip = ip;
    this.maxconns = maxconns;
    this.state = state;
    this.message = message;
  }
  public String getGuid() {
    return guid;
  }
  public String getGroup() {
    return group;
  }
  public String getConsumer() {
    return consumer;
  }
  public String getPassword() {
    return password;
  }
  public void setSeq(String seq) {
    this.seq = seq;
  }
  public String getSeq() {
    return seq;
  }
  public String getVersion() {
    return version;
  }
  public String getIp() {
    return ip;
  }
  public int getMaxconns() {
    return maxconns;
  }
  public String getState() {
    return state;
  }
  /**
   * Returns the live list, not a copy, so changes made through it are what gets serialized.
   */
  public List<LocalPartitionStatus> getPartitions() {
    return partitions;
  }

  public String getMessage() {
    return message;
  }
  public void addPartition(LocalPartitionStatus partitionStatus) {
    partitions.add(partitionStatus);
  }

  private final String guid;
  private final String group;
  private final String consumer;
  private final String password;
  private final String version;
  private final String ip;
  private final int maxconns;
  private final String state;
  private final String message;
  private final List<LocalPartitionStatus> partitions = new ArrayList<LocalPartitionStatus>();
  /**
   * The only field that is neither final nor set by the constructor; it stays null until setSeq is
   * called.
   */
  private String seq;
}
