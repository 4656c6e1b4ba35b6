package com.taobao.drc.clusterclient.coordinator;

import com.taobao.drc.clusterclient.PartitionManager;

import java.util.concurrent.Future;

/**
 * An object that handles the interaction with cluster manager following a group management cycle.
 *
 * The Coordinator is designed to be safely reused for the interaction with the same cluster.
 */
public interface Coordinator {
  /**
   * Gets the cluster address managed by this coordinator
   *
   * @return The cluster managed by this coordinator
   */
  String getClusterAddress();

  /**
   * Registers with the group management system.
   *
   * @param partitionManager the client which requires a group management cycle
   * @return the future containing the id of the partition manager assigned by the group management system
   */
  Future register(PartitionManager partitionManager);

  /**
   * Deregisters with the management system.
   *
   * <p>This will be invoked upon the deregistration of the partition manager.
   *
   * @param partitionManager the partition manager which has been registered
   * @return the future indicating the result of the command
   */
  Future deregister(PartitionManager partitionManager);

  /**
   * Run a runnable on IO thread pool.
   * @param command the runnable to run
   * @return A future of the result of the runnable
   */
  Future runOnIOPool(Runnable command);

  /**
   * Run a runnable on event thread pool.
   * @param command the runnable to run
   * @return A future of the result of the runnable
   */
  Future runOnEventThread(Runnable command);

  /**
   * @return the session timeout for interactions with the group management system
   */
  long getSessionTimeoutMs();

  /**
   * @return The period for which the status commit should be issued to group management system
   */
  long getCommitPeriodMs();

  /**
   * Asynchronously close the coordinator
   * @return the future of the result of the close operation
   */
  Future asyncClose();
}
