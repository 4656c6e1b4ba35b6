/*
 * Carries the cluster manager's answer to a batch commit: the inherited error code and message,
 * and a Data body holding the session timeout, the commit period and one expected status per
 * consumer.
 */
package com.taobao.drc.clusterclient.clustermanager;

import java.util.List;

public class BatchCommitResponse extends AbstractControllerResponse {

  private Data data;

  public Data getData() {
    return data;
  }

  public void setData(Data data) {
    this.data = data;
  }

  /**
   * The settings the cluster manager hands out, in seconds, and one status per committed consumer.
   */
  public static class Data {
    private long sessionTimeoutSeconds;
    private long commitPeriodSeconds;
    /**
     * Stored and returned as given, with no copy, so a caller that changes the list changes this
     * one.
     */
    private List<ExpectedConsumerStatus> consumers;

    public long getSessionTimeoutSeconds() {
      return sessionTimeoutSeconds;
    }
    public void setSessionTimeoutSeconds(long sessionTimeoutSeconds) {
      this.sessionTimeoutSeconds = sessionTimeoutSeconds;
    }
    public long getCommitPeriodSeconds() {
      return commitPeriodSeconds;
    }
    public void setCommitPeriodSeconds(long commitPeriodSeconds) {
      this.commitPeriodSeconds = commitPeriodSeconds;
    }
    public List<ExpectedConsumerStatus> getConsumers() {
      return consumers;
    }
    public void setConsumers(List<ExpectedConsumerStatus> consumers) {
      this.consumers = consumers;
    }
  }
}
