/*
 * Pairs a record with the partition it came from in final fields; each subclass defines how its
 * checkpoint is derived, which MessageNotifier reads for metrics.
 */
package com.taobao.drc.clusterclient;

public abstract class AbstractClusterMessage<R, P, C> {
    private final R record;
    private final P partition;
    public AbstractClusterMessage(R record, P partition) {
        this.partition = partition;
        this.record = record;
    }
    public P getPartition() {
        return partition;
    }

    public R getRecord() {
        return record;
    }

    public abstract C getCheckpoint();
}
