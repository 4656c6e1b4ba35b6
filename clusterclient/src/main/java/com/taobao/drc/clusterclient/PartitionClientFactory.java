package com.taobao.drc.clusterclient;

import com.taobao.drc.clusterclient.clustermanager.PartitionInfo;

public interface PartitionClientFactory<C extends BaseClusterContext, T> {

    /**
     * Builds the client for the partition in partitionInfo, starting from initOffset; setup
     * failures surface as any Exception.
     */
    PartitionClient create(C context,
                           PartitionInfo partitionInfo,
                           T listenerObject,
                           String initOffset,
                           String filterDbTable) throws Exception;
}
