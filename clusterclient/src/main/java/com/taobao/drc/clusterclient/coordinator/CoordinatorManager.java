package com.taobao.drc.clusterclient.coordinator;

import com.taobao.drc.clusterclient.coordinator.impl.DefaultCoordinatorFactory;
import com.taobao.drc.clusterclient.util.Futures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pools coordinators per cluster address. Each is shared by at most maxConsumerNumPerCoordinator
 * clients and closed when its last reference is released.
 */
public class CoordinatorManager {
  private static final Logger logger = LoggerFactory.getLogger(CoordinatorManager.class);
  private static volatile CoordinatorManager INSTANCE = null;

  /**
   * IO threads default to twice the processor count, e.g. 8 processors give 16.
   */
  public static CoordinatorManager getInstance(boolean shared) {
    return getInstance(shared, new DefaultCoordinatorFactory(), "DRC_", 1024,
        Runtime.getRuntime().availableProcessors() * 2);
  }

  /**
   * When shared, the first caller's arguments build the singleton; later calls ignore their own
   * arguments. Unshared calls always build a fresh manager.
   */
  public static CoordinatorManager getInstance(boolean shared,
                                               CoordinatorFactory coordinatorFactory, String threadNamePrefix,
                                               int maxConsumerNumPerCoordinator, int maxIOThreadNumPerCoordinator) {
    if (shared) {
      // Double-checked locking relies on INSTANCE being volatile so other threads never see a
      // partly built manager.
      if (INSTANCE == null) {
        synchronized (CoordinatorManager.class) {
          if (INSTANCE == null) {
            INSTANCE = new CoordinatorManager(coordinatorFactory, threadNamePrefix,
                maxConsumerNumPerCoordinator, maxIOThreadNumPerCoordinator);
          }
        }
      }
      return INSTANCE;
    } else {
      return new CoordinatorManager(coordinatorFactory, threadNamePrefix, maxConsumerNumPerCoordinator,
          maxIOThreadNumPerCoordinator);
    }
  }

  /**
   * @param coordinatorFactory the factory to create a new coordinator
   * @param maxConsumerNumPerCoordinator the maximum of reference of consumers for a single coordinator
   * @param maxIOThreadNumPerCoordinator the maximum of IO thread number per coordinator
   */
  public CoordinatorManager(CoordinatorFactory coordinatorFactory, String threadNamePrefix,
                            int maxConsumerNumPerCoordinator, int maxIOThreadNumPerCoordinator) {
    this.coordinatorFactory = coordinatorFactory;
    this.threadNamePrefix = threadNamePrefix;
    if (maxConsumerNumPerCoordinator < 1) {
      throw new IllegalArgumentException("Invalid max consumer number per coordinator ["
              + maxConsumerNumPerCoordinator + "]");
    }
    this.maxConsumerNumPerCoordinator = maxConsumerNumPerCoordinator;
    if (maxIOThreadNumPerCoordinator < 1) {
      throw new IllegalArgumentException("Invalid max IO thread number per coordinator ["
              + maxIOThreadNumPerCoordinator + "]");
    }
    this.maxIOThreadNumPerCoordinator = maxIOThreadNumPerCoordinator;
  }

  /**
   * Acquires the coordinator for the cluster.
   *
   * <p>Each coordinator can only interact with the same cluster and
   * each coordinator is used by a limited number of clients.
   *
   * <p>The coordinator can acquired with this method and need to be released with {@link #releaseCoordinator}
   *
   * @param clusterAddr the address of the cluster to interact with
   * @return the coordinator with the object for reference
   */
  public Coordinator acquireCoordinator(String clusterAddr) {
    // The map and all counts are guarded only by this monitor.
    synchronized (this) {
      List<CountedReference<Coordinator>> coordinatorRefs = coordinatorMap.get(clusterAddr);
      CountedReference<Coordinator> coordinatorRef = null;
      if (coordinatorRefs == null) {
        coordinatorRefs = new ArrayList<CountedReference<Coordinator>>();
        coordinatorMap.put(clusterAddr, coordinatorRefs);
        logger.debug("coordinatorFactory createCoordinator:first clusterAddress:"+clusterAddr);
      }

      // First fit: earlier coordinators fill first. With a maximum of 2, three acquires give A, A,
      // then a new B.
      for (CountedReference<Coordinator> cr : coordinatorRefs) {
        if (cr.getCount() < maxConsumerNumPerCoordinator) {
          coordinatorRef = cr;
          break;
        }
      }
      if (coordinatorRef == null) {
        // The factory runs under the lock, so slow creation blocks other acquires and releases.
        coordinatorRef = new CountedReference<Coordinator>(
            coordinatorFactory.createCoordinator(clusterAddr, threadNamePrefix,
                maxIOThreadNumPerCoordinator));
        coordinatorRefs.add(coordinatorRef);
      }
      // Each acquire must be matched by exactly one release, or the coordinator never closes.
      coordinatorRef.increase();
      return coordinatorRef.getRef();
    }
  }

  /**
   * Release the coordinator that has been acquired for the cluster.
   *
   * @param coordinator coordinator to release
   * @return the future of the result of the operation
   */
  public Future releaseCoordinator(Coordinator coordinator) {
    // Captured under the lock so the close decision can be made after leaving it.
    int rc;
    synchronized (this) {
      List<CountedReference<Coordinator>> coordinatorRefs = coordinatorMap.get(coordinator
          .getClusterAddress());
      // An unknown address counts as already released and returns a completed future.
      if (coordinatorRefs == null) {
        logger.debug("The coordinator to release for [{}] may have already been released",
            coordinator.getClusterAddress());
        return Futures.success(null);
      }
      CountedReference<Coordinator> coordinatorRef = null;
      for (CountedReference<Coordinator> cr : coordinatorRefs) {
        // Identity comparison: only the exact instance returned by acquire matches.
        if (cr.getRef() == coordinator) {
          coordinatorRef = cr;
          break;
        }
      }
      if (coordinatorRef == null) {
        logger.debug("The coordinator to release for [{}] may already been released",
            coordinator.getClusterAddress());
        return Futures.success(null);
      }
      rc = coordinatorRef.decrease();
      // Removed at zero so a later acquire builds a new coordinator instead of reusing one being
      // closed.
      if (coordinatorRef.getCount() == 0) {
        coordinatorRefs.remove(coordinatorRef);
        if (coordinatorRefs.size() == 0) {
          coordinatorMap.remove(coordinator.getClusterAddress());
        }
      }
      logger.info("Reference count of coordinator for [{}]: [{}]", coordinator.getClusterAddress(), rc);
    }
    // Closed outside the lock, and only by the release that drops the count to zero.
    if (rc == 0) {
      return coordinator.asyncClose();
    } else {
      return Futures.success(null);
    }
  }


  private final CoordinatorFactory coordinatorFactory;

  private final String threadNamePrefix;

  /** The maximum of consumers referencing a single coordinator */
  private final int maxConsumerNumPerCoordinator;

  private final int maxIOThreadNumPerCoordinator;

  private final Map<String, List<CountedReference<Coordinator>>> coordinatorMap
      = new HashMap<String, List<CountedReference<Coordinator>>>();

  /**
   * The count is not thread-safe by itself; it is only touched under the manager's lock.
   */
  static class CountedReference<T> {
    public CountedReference(T ref) {
      this.ref = ref;
    }

    private int increase() {
      return ++count;
    }

    private int decrease() {
      return --count;
    }

    private int getCount() {
      return count;
    }

    public T getRef() {
      return ref;
    }

    private final T ref;
    private int count = 0;
  }
}
