/*
 * Creates DefaultCoordinator instances and gives each one a distinct integer id from a per-factory
 * counter that starts at 0, along with the caller's address, thread name prefix and IO thread cap.
 */
package com.taobao.drc.clusterclient.coordinator.impl;

import com.taobao.drc.clusterclient.coordinator.Coordinator;
import com.taobao.drc.clusterclient.coordinator.CoordinatorFactory;

import java.util.concurrent.atomic.AtomicInteger;

public class DefaultCoordinatorFactory implements CoordinatorFactory {
    private final AtomicInteger nextId = new AtomicInteger(0);

    @Override
    public Coordinator createCoordinator(String clusterAddress, String threadNamePrefix, int maxIOThreadNumPerCoordinator) {
        return new DefaultCoordinator(clusterAddress, getNextId(), threadNamePrefix, maxIOThreadNumPerCoordinator);
    }

    private int getNextId() {
        // getAndIncrement returns the old value atomically, so concurrent callers of one factory
        // get ids 0, 1, 2 with no repeats.
        return nextId.getAndIncrement();
    }
}
