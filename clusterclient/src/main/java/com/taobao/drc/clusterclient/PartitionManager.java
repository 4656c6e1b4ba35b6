/*
 * Contract for the layer between the cluster manager and the coordinators: lifecycle through
 * start, stop and a bounded waitForStop, access to the context, consumer state, local status and
 * per-call listener objects, plus two completion callbacks for commit and partition-info requests,
 * each receiving its result together with a Throwable.
 */
package com.taobao.drc.clusterclient;

import com.taobao.drc.clusterclient.clustermanager.ExpectedConsumerStatus;
import com.taobao.drc.clusterclient.clustermanager.LocalConsumerStatus;
import com.taobao.drc.clusterclient.clustermanager.PartitionInfo;
import com.taobao.drc.clusterclient.partition.PartitionRef;

import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * coordinator的管理层接口，用于处理和clustermanager的交互，并派发调用命令给coordinator
 */
public interface PartitionManager<C extends BaseClusterContext, T> {

    /**
     * Declares ExecutionException for failures of the asynchronous work it waits on and
     * InterruptedException if that wait is interrupted.
     */
    void start() throws ExecutionException, InterruptedException;

    void stop();

    /**
     * The time limit is in seconds, and the wait can be interrupted.
     */
    void waitForStop(long timeLimitInSec) throws InterruptedException;

    public C getContext();

    public ConsumerState getState();

    /**
     * 获取下一个listener对象
     */
    public T getNextListener();

    public LocalConsumerStatus getLocalConsumerStatus();

    Map<PartitionRef,Long> onCommitComplete(
            ExpectedConsumerStatus expectedStatus,
            Throwable throwable);

    /**
     * Both maps are keyed by PartitionRef, so partition info and offsets for the same partition
     * are matched by key.
     */
    void onGetPartitionInfoComplete(
            Map<PartitionRef, PartitionInfo> partitionInfos,
            Map<PartitionRef, Long> offsets,
            Throwable throwable);
}
