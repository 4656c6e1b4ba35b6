package com.taobao.drc.clusterclient;

import com.taobao.drc.clusterclient.clustermanager.PartitionInfo;

public interface PartitionClientFactory<C extends BaseClusterContext, T> {

    /**
     * Builds the client for the partition in status; setup failures surface as any Exception.
     */
    PartitionClient create(C context,
                           PartitionInfo status,
                           T listenerObject,
                           String coordinatorName,
                           String threadNamePrefix) throws Exception;
}
