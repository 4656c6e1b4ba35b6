/*
 * Contract for a client of one partition: started, closable and gaugeable, exposing whether it is
 * active, its current offset as text, its partition and its NotifyController.
 */
package com.taobao.drc.clusterclient;

import com.taobao.drc.clusterclient.partition.BaseCheckpoint;
import com.taobao.drc.clusterclient.partition.IPartition;
import com.taobao.drc.clusterclient.util.Gaugeable;

import java.io.Closeable;
import java.io.IOException;

public interface PartitionClient<C extends BaseCheckpoint> extends Closeable, Gaugeable {

    void start() throws IOException;

    boolean isActive();

    String offset();

    NotifyController getNotifyController();

    IPartition<C> getPartition();

}
