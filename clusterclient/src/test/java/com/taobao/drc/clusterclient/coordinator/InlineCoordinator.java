/*
 * Lets tests exercise coordinator users with no threads or server. Registration and deregistration
 * succeed at once, the commit period is a fixed 3000 ms, and each asyncClose only bumps closes,
 * which tests read to see how often a pool closed it.
 */
package com.taobao.drc.clusterclient.coordinator;

import com.taobao.drc.clusterclient.PartitionManager;
import com.taobao.drc.clusterclient.util.Futures;

import java.util.concurrent.Future;

/**
 * A coordinator for tests that runs every task at once on the caller's thread.
 */
public class InlineCoordinator implements Coordinator {
    private final String clusterAddress;
    /**
     * Public and mutable, so a test can change the session timeout this reports.
     */
    public long sessionTimeoutMs = 30_000;
    public int closes = 0;

    public InlineCoordinator(String clusterAddress) {
        this.clusterAddress = clusterAddress;
    }

    @Override
    public String getClusterAddress() {
        return clusterAddress;
    }

    @Override
    public Future register(PartitionManager partitionManager) {
        return Futures.success(null);
    }

    @Override
    public Future deregister(PartitionManager partitionManager) {
        return Futures.success(null);
    }

    @Override
    public Future runOnIOPool(Runnable command) {
        // The command runs before the future is made, so any exception it throws reaches the
        // caller directly and no future is returned.
        command.run();
        return Futures.success(null);
    }

    @Override
    public Future runOnEventThread(Runnable command) {
        return runOnIOPool(command);
    }

    @Override
    public long getSessionTimeoutMs() {
        return sessionTimeoutMs;
    }

    @Override
    public long getCommitPeriodMs() {
        return 3000;
    }

    @Override
    public Future asyncClose() {
        closes++;
        return Futures.success(null);
    }
}
