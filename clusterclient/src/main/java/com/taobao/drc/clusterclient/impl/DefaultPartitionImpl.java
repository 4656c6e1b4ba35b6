/*
 * Holds one partition's identity fields, a heartbeat time, and a CheckpointManager that tracks
 * checkpoints while they are consumed. bookCheckpoint registers a checkpoint and ackAsConsumed
 * marks it done. getCheckpoint reports the first checkpoint not yet acked, or the latest one, and
 * all three calls delegate to the manager. getMetrics merges the manager's metrics with the
 * heartbeat time, and getCheckpoints hands out the manager itself as the iterable.
 */
package com.taobao.drc.clusterclient.impl;

import com.taobao.drc.clusterclient.clustermanager.PartitionInfo;
import com.taobao.drc.clusterclient.partition.BaseCheckpoint;
import com.taobao.drc.clusterclient.partition.CheckpointManager;
import com.taobao.drc.clusterclient.partition.IPartition;

import java.util.Map;
import java.util.TreeMap;

public class DefaultPartitionImpl<C extends BaseCheckpoint> implements IPartition<C> {
    public static final String KEY_PARTITION_HEARTBEAT_TIME_IN_SEC = "partition.heartbeat-sec";

    private final String name;
    private final String guid;
    private final String group;
    private final String topic;
    private final Integer partitionId;
    private final Integer partitionNum;
    private final CheckpointManager checkpointManager;
    /**
     * volatile so a heartbeat written on one thread is seen by readers on others; it stays 0 until
     * setHeartbeatTimeInSec is first called.
     */
    private volatile long heartbeatTimeInSec = 0;

    /**
     * Copies the identity fields from a PartitionInfo, taking its partition value as the name.
     */
    public DefaultPartitionImpl(PartitionInfo partitionInfo, Integer bufSize) {
        this(
            partitionInfo.getPartition(),
            partitionInfo.getGuid(),
            partitionInfo.getGroup(),
            partitionInfo.getTopic(),
            partitionInfo.getPartitionId(),
            partitionInfo.getPartitionNum(),
            bufSize);
    }

    public DefaultPartitionImpl(
        String name,
        String guid,
        String group,
        String topic,
        Integer partitionId,
        Integer partitionNum,
        Integer bufSize) {
        this.name = name;
        this.guid = guid;
        this.group = group;
        this.topic = topic;
        this.partitionId = partitionId;
        this.partitionNum = partitionNum;
        // bufSize is passed unchanged to the CheckpointManager.
        checkpointManager = new CheckpointManager(bufSize);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getGuid() {
        return guid;
    }

    @Override
    public String getGroup() {
        return group;
    }

    @Override
    public String getTopic() {
        return topic;
    }

    @Override
    public Integer getPartitionId() {
        return partitionId;
    }

    @Override
    public Integer getPartitionNum() {
        return partitionNum;
    }

    /**
     * Passes on InterruptedException from book, so a caller can be interrupted while booking.
     */
    public void bookCheckpoint(C checkpoint) throws InterruptedException {
        checkpointManager.book(checkpoint);
    }

    @Override
    public void ackAsConsumed(C checkpoint) {
        checkpointManager.ack(checkpoint);
    }

    @Override
    public C getCheckpoint() {
        // Unchecked cast: whatever the manager returns is treated as C.
        return (C) checkpointManager.getFirstNotAckedOrLatestCheckpoint();
    }

    public void setHeartbeatTimeInSec(long heartbeatTimeInSec) {
        this.heartbeatTimeInSec = heartbeatTimeInSec;
    }

    @Override
    public long getHeartbeatTimeInSec() {
        return heartbeatTimeInSec;
    }

    @Override
    public Map<String, Object> getMetrics() {
        // use TreeMap to sort the keys
        final Map<String, Object> map = new TreeMap<>(checkpointManager.getMetrics());
        // The heartbeat entry is put after the copy, so it replaces any manager metric with the
        // same key.
        map.put(KEY_PARTITION_HEARTBEAT_TIME_IN_SEC, getHeartbeatTimeInSec());
        return map;
    }

    @Override
    public Iterable<BaseCheckpoint> getCheckpoints() {
        // Returns the manager object itself rather than a copy of its checkpoints.
        return checkpointManager;
    }
}
