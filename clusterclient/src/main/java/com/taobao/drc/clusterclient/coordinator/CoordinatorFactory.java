package com.taobao.drc.clusterclient.coordinator;

/**
 * Called by CoordinatorManager under its lock whenever every coordinator for the address is full.
 */
public interface CoordinatorFactory {
  /**
   * Create a coordinator. Exceptions should be thrown here for invalid configs
   * @param clusterAddress the address of the cluster
   * @param threadNamePrefix the thread name prefix for the io thread and event thread
   * @param ioThreadNum the number of threads for io
   */
  Coordinator createCoordinator(String clusterAddress, String threadNamePrefix, int ioThreadNum);
}
