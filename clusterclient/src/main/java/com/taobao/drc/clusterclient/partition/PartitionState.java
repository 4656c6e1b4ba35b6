/*
 * Lifecycle states reported to PartitionStateChangeListener.
 */
package com.taobao.drc.clusterclient.partition;

public enum PartitionState {
    INIT,
    STARTING,
    RUNNING,
    STOPPING,
    STOPPED
}
