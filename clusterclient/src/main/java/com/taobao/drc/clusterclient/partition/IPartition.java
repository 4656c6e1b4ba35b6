/*
 * Contract for a partition: identity queries, its current checkpoint and checkpoint history,
 * acknowledging consumed checkpoints, and metrics.
 */
package com.taobao.drc.clusterclient.partition;

import com.taobao.drc.clusterclient.util.Gaugeable;

public interface IPartition<C extends BaseCheckpoint> extends Gaugeable {
    String getName();

    void ackAsConsumed(C checkpoint);

    long getHeartbeatTimeInSec();

    C getCheckpoint();

    String getGuid();

    String getGroup();

    String getTopic();

    Integer getPartitionId();

    Integer getPartitionNum();

    Iterable<BaseCheckpoint> getCheckpoints();
}
