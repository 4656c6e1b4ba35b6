/*
 * Immutable status of one partition held by a consumer: name, generation, offset, state and
 * message. All are fixed at construction and attached to a LocalConsumerStatus for batch commits.
 */
package com.taobao.drc.clusterclient.clustermanager;

public class LocalPartitionStatus {

  public LocalPartitionStatus(String partition, long generation, String offset,
      String state, String message) {
    super();
    this.partition = partition;
    this.generation = generation;
    this.offset = offset;
    this.state = state;
    this.message = message;
  }

  public String getPartition() {
    return partition;
  }

  public long getGeneration() {
    return generation;
  }

  public String getOffset() {
    return offset;
  }

  public String getState() {
    return state;
  }

  public String getMessage() {
    return message;
  }

  private final String partition;
  private final long generation;
  private final String offset;
  private final String state;
  private final String message;

  @Override
  public String toString(){
    // Readable one-line form of all five fields; the JSON body is built from the getters, not from
    // this.
    return "LocalPartitionStatus:[partition:" + partition + ",generation:"+ generation + ",offset:"+ offset + ",state" + state + ",message:"+ message +"]";
  }
}
