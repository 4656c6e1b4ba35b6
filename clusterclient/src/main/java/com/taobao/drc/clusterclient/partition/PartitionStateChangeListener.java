/*
 * Callback receiving a partition reference, its new state and the partition.
 */
package com.taobao.drc.clusterclient.partition;

public interface PartitionStateChangeListener {
    void onStateChanged(PartitionRef ref, PartitionState state, IPartition partition);
}
