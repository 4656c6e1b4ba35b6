/*
 * Plain bean for one partition's expected state: partition name, generation, offset, and an error
 * code with its message. The boxed types let each field stay null when it is absent.
 */
package com.taobao.drc.clusterclient.clustermanager;

public class ExpectedPartitionStatus {
  public String getPartition() {
    return partition;
  }
  public void setPartition(String partition) {
    this.partition = partition;
  }
  public Long getGeneration() {
    return generation;
  }
  public void setGeneration(Long generation) {
    this.generation = generation;
  }
  public String getOffset() {
    return offset;
  }
  public void setOffset(String offset) {
    this.offset = offset;
  }
  /**
   * Null, not zero, when no error code was set.
   */
  public Integer getErrCode() {
    return errCode;
  }
  public void setErrCode(Integer errCode) {
    this.errCode = errCode;
  }
  public String getErrMsg() {
    return errMsg;
  }
  public void setErrMsg(String errMsg) {
    this.errMsg = errMsg;
  }
  private String partition;
  private Long generation;
  private String offset;
  private Integer errCode;
  private String errMsg;
}
