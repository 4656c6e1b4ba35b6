/*
 * Keeps one cluster manager up to date on every partition manager registered for one cluster
 * address. It commits their local consumer status in periodic batches and passes the replies back
 * to them. The work is split over three executors: one commit thread runs the normal and final
 * commit loops and makes the blocking batch-commit calls, one event thread makes every change to
 * the seq maps and final-commit queues, and an IO pool fetches partition info. A normal commit
 * gathers status on the event thread, sends it from the commit thread, then hands the reply back
 * to the event thread, which may swap temporary local seqs for allocated ones and ask the IO pool
 * for partition info. Deregistration queues a final commit for the separate final-commit loop, and
 * closing waits for that loop's last run before shutting the executors down.
 */
package com.taobao.drc.clusterclient.coordinator.impl;

import com.taobao.drc.clusterclient.PartitionManager;
import com.taobao.drc.clusterclient.clustermanager.APIProxy;
import com.taobao.drc.clusterclient.clustermanager.BatchCommitRequest;
import com.taobao.drc.clusterclient.clustermanager.BatchCommitResponse;
import com.taobao.drc.clusterclient.clustermanager.BatchGetPartitionRequest;
import com.taobao.drc.clusterclient.clustermanager.BatchGetPartitionResponse;
import com.taobao.drc.clusterclient.clustermanager.ExpectedConsumerStatus;
import com.taobao.drc.clusterclient.clustermanager.LocalConsumerStatus;
import com.taobao.drc.clusterclient.clustermanager.LocalPartitionStatus;
import com.taobao.drc.clusterclient.clustermanager.PartitionInfo;
import com.taobao.drc.clusterclient.coordinator.Coordinator;
import com.taobao.drc.clusterclient.partition.PartitionRef;
import com.taobao.drc.clusterclient.util.Futures;
import com.taobao.drc.clusterclient.util.SettableFuture;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultCoordinator implements Coordinator {
    /**
     * Floor for the gap between two runs of the normal loop, the first delay of both loops, and
     * the fixed period of the final-commit loop.
     */
    static final long MIN_DELAY_MS_BETWEEN_COMMIT = 3000;
    /**
     * Normal commit period in use until a successful commit reply carries the cluster manager's
     * own value.
     */
    static final long DEFAULT_COMMIT_PERIOD_MS = 10000;

    private static final Logger logger = LoggerFactory.getLogger(Coordinator.class);

    private final String clusterAddress;

    private final APIProxy apiProxy;

    private final int id;

    /**
     * Set once by asyncClose; afterwards the normal loop ends at its next run and the next
     * final-commit run becomes the last one.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);

    /**
     * Read and written only in doFinalCommits on the commit thread; once true, the final-commit
     * loop stops rescheduling and completes finalCommitFuture.
     */
    private volatile boolean inFinalCommit = false;

    /**
     * Completed by the last final-commit run after stop; the finalizer thread in asyncClose blocks
     * on it before shutting the executors down.
     */
    private final SettableFuture finalCommitFuture = new SettableFuture<Void>();

    private volatile long commitPeriodMs = DEFAULT_COMMIT_PERIOD_MS;

    /**
     * Stays 0 until the first successful normal commit reply sets it through
     * handleChangedParameter.
     */
    private volatile long sessionTimeoutMs = 0;

    /**
     * Only incremented through generateLocalSeq from register tasks on the event thread, so
     * increments never overlap.
     */
    private long autoIncId = 0;

    private final ScheduledExecutorService commitExecutor;

    private final ExecutorService eventExecutor;

    private final ExecutorService ioExecutor;

    /**
     * Two-way index between seq and manager, changed only by tasks on the event thread and kept in
     * step by each of them.
     */
    private final Map<String, PartitionManager> seqToManager = new HashMap<String, PartitionManager>();

    /**
     * Keyed by identity, so a manager is found by reference no matter how its equals behaves.
     */
    private final Map<PartitionManager, String> managerToSeq = new IdentityHashMap<PartitionManager, String>();

    /**
     * Filled by deregister and drained by collectFinalRequest, both on the event thread.
     */
    private final Queue<FinalCommit> finalCommits = new ArrayDeque<FinalCommit>();

    /**
     * Final commits already taken into a request, keyed by seq, waiting for the success or failure
     * handler to complete their promises.
     */
    private final Map<String, FinalCommit> pendingFinalCommits = new HashMap<String, FinalCommit>();

    /**
     * The same runnable object is passed to the commit executor on every reschedule.
     */
    private final Runnable normalCommitTask = new Runnable() {
        @Override
        public void run() {
            collectAndCommit();
        }
    };

    private final Runnable finalCommitTask = new Runnable() {
        @Override
        public void run() {
            doFinalCommits();
        }
    };

    /**
     * Builds its own APIProxy for the cluster address and delegates to the constructor below.
     */
    DefaultCoordinator(final String clusterAddress, final int id, final String threadNamePrefix,
                       int maxIOThreadNumPerCoordinator) {
        this(clusterAddress, id, threadNamePrefix, new APIProxy(clusterAddress), maxIOThreadNumPerCoordinator);
    }

    DefaultCoordinator(final String clusterAddress, final int id, final String threadNamePrefix,
                       APIProxy apiProxy, int maxIOThreadNumPerCoordinator) {
        // The IO pool uses this value as both its core and its maximum size, so it must be at
        // least 1.
        if (maxIOThreadNumPerCoordinator < 1) {
            throw new IllegalArgumentException("Invalid IO pool capacity [" + maxIOThreadNumPerCoordinator + "]");
        }

        logger.debug("DefaultCoordinator:id:[{}],clusterAddress:[{}]",id,clusterAddress);

        this.clusterAddress = clusterAddress;
        this.id = id;
        this.apiProxy = apiProxy;
        this.commitExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, threadNamePrefix + "Commit-Loop[" + id + "]-" + clusterAddress);
            }
        });
        this.eventExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, threadNamePrefix + "Event-Loop[" + id + "]-" + clusterAddress);
            }
        });
        // Core size equals maximum size and the deque is unbounded, so extra IO tasks wait in the
        // queue instead of starting more threads.
        this.ioExecutor = new ThreadPoolExecutor(
                maxIOThreadNumPerCoordinator,
                maxIOThreadNumPerCoordinator,
                30, TimeUnit.SECONDS,
                new LinkedBlockingDeque<Runnable>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        return new Thread(r, threadNamePrefix + "IO-Thread[" + id + "]-" + clusterAddress);
                    }
                });

        // Both loops start 3000 ms after construction and reschedule themselves from then on.
        scheduleCommitAfter(MIN_DELAY_MS_BETWEEN_COMMIT);
        scheduleFinalCommitAfter(MIN_DELAY_MS_BETWEEN_COMMIT);
    }

    @Override
    public String getClusterAddress() {
        return clusterAddress;
    }

    @Override
    public long getSessionTimeoutMs() {
        return sessionTimeoutMs;
    }

    @Override
    public long getCommitPeriodMs() {
        return commitPeriodMs;
    }

    /**
     * Successive calls give local-0, local-1, local-2 and so on; uniqueness holds only within this
     * coordinator.
     */
    private String generateLocalSeq() {
        return "local-" + autoIncId ++;
    }

    @Override
    public Future register(final PartitionManager partitionManager) {
        // The cluster URL check runs on the caller's thread and throws at once; the rest runs on
        // the event thread.
        if (!clusterAddress.equals(partitionManager.getContext().getClusterUrl())) {
            throw new IllegalArgumentException(
                    "Invalid cluster address of partition manager, expected: [" + clusterAddress
                            + "], actual: [" + partitionManager.getContext().getClusterUrl() + "]");
        }
        return eventExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // A duplicate registration throws inside the event task, so the caller sees it
                // only as an ExecutionException from get on the returned Future.
                if (managerToSeq.containsKey(partitionManager)) {
                    logger.info("The partition manager has been registered with seq [{}]!", managerToSeq.get(partitionManager));
                    throw new IllegalArgumentException("The partition manager has been registered!");
                }

                // a temporary local seq is used until the cluster manager allocates a real one
                String seqId = generateLocalSeq();
                managerToSeq.put(partitionManager, seqId);
                seqToManager.put(seqId, partitionManager);
                logger.info("DefaultCoordinator::register Allocated temp-seq [{}] for partition manager [{}][{}]",
                        seqId, partitionManager.getContext().getAppGuid(), partitionManager.getContext().getAppGroup());
            }
        });
    }

    @Override
    public Future deregister(final PartitionManager partitionManager) {
        // The promise is completed on the event thread, either at once for an unknown manager or a
        // manager with no partitions, or later by the final-commit reply handlers.
        final SettableFuture<ExpectedConsumerStatus> promise = new SettableFuture<ExpectedConsumerStatus>();
        eventExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // Removing the manager from both maps here keeps every later normal commit from
                // including it.
                String seq = managerToSeq.remove(partitionManager);
                if (seq == null) {
                    logger.warn("Partition manager of [{}][{}] was not registered on coordinator for [{}]",
                            partitionManager.getContext().getAppGuid(),
                            partitionManager.getContext().getAppGroup(), clusterAddress);
                    promise.success(null);
                    return;
                }

                seqToManager.remove(seq);

                LocalConsumerStatus consumerStatus = partitionManager.getLocalConsumerStatus();
                // The seq stamped here is the key under which collectFinalRequest files this
                // commit in pendingFinalCommits.
                consumerStatus.setSeq(seq);

                List<String> partitionNames = new ArrayList<String>();
                for (LocalPartitionStatus localPartitionStatus : consumerStatus.getPartitions()) {
                    partitionNames.add(localPartitionStatus.getPartition());
                }
                logger.info("Partition manager [{}][{}][{}] is about to stop, partitions {}",
                        consumerStatus.getGuid(), consumerStatus.getGroup(), consumerStatus.getSeq(), partitionNames);
                // With no partitions there is nothing to commit, so the caller is released with
                // null and nothing is queued.
                if (consumerStatus.getPartitions().isEmpty()) {
                    promise.success(null);
                    return;
                }

                logger.info("Try to do final commit for partitions {} of [{}][{}]",
                        partitionNames, consumerStatus.getGuid(), consumerStatus.getGroup());
                // the promise is completed once the final commit has been sent
                finalCommits.add(new FinalCommit(consumerStatus, promise));
            }
        });
        return promise;
    }

    private void scheduleCommitAfter(long delayMs) {
        commitExecutor.schedule(normalCommitTask, delayMs, TimeUnit.MILLISECONDS);
    }

    private void scheduleFinalCommitAfter(long delayMs) {
        logger.trace("To schedule a final commit for [{}][{}] after [{}] ms",
                clusterAddress, id, delayMs);
        commitExecutor.schedule(finalCommitTask, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs on the event thread so that reading seqToManager and each manager's status never
     * overlaps a map change; the commit thread blocks on the returned Future.
     */
    private Future<BatchCommitRequest> collectRequest() {
        return eventExecutor.submit(new Callable<BatchCommitRequest>() {
            @Override
            public BatchCommitRequest call() throws Exception {
                BatchCommitRequest request = new BatchCommitRequest();
                for (Map.Entry<String, PartitionManager> entry : seqToManager.entrySet()) {
                    LocalConsumerStatus consumerStatus = entry.getValue().getLocalConsumerStatus();
                    // The seq may still be a temporary local-N value; the reply refers to the
                    // manager by this value.
                    consumerStatus.setSeq(entry.getKey());
                    request.addConsumerStatus(consumerStatus);
                }

                return request;
            }
        });
    }

    /**
     * Drains the whole queue into one request and moves each entry into pendingFinalCommits;
     * commits queued after this point go into the next run.
     */
    private Future<BatchCommitRequest> collectFinalRequest() {
        return eventExecutor.submit(new Callable<BatchCommitRequest>() {
            @Override
            public BatchCommitRequest call() throws Exception {
                BatchCommitRequest request = new BatchCommitRequest();
                while (!finalCommits.isEmpty()) {
                    FinalCommit finalCommit = finalCommits.poll();
                    request.addConsumerStatus(finalCommit.getConsumerStatus());
                    pendingFinalCommits.put(finalCommit.getConsumerStatus().getSeq(),finalCommit);
                }

                return request;
            }
        });
    }

    /**
     * Runs on the commit thread: collect on the event thread, send with a blocking call, apply
     * changed parameters, then hand the outcome back to the event thread.
     */
    void collectAndCommit() {
        // Once stopped, the loop ends here without scheduling another run.
        if (stopped.get()) {
            logger.info("Coordinator for [{}][{}] has been stopped", clusterAddress, id);
            return;
        }

        long beginNano = System.nanoTime();
        try {
            final BatchCommitRequest request = collectRequest().get();
            final BatchCommitResponse response = apiProxy.batchCommit(request);
            // A reply that reports failure is turned into an exception so it takes the same path
            // as a transport error.
            if (!response.isSuccess()) {
                throw new IllegalStateException("Batch commit for [" + this.clusterAddress
                        + "] failed: [" + response.getErrMsg() + "]");
            }

            // Applied on the commit thread before the finally block, so a new commit period
            // already shapes the next delay.
            handleChangedParameter(response);

            eventExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    handleBatchCommitSuccess(request, response);
                }
            });
        } catch (InterruptedException e) {
            // Managers are not told about an interrupted run; the finally block still reschedules
            // unless stopped.
            logger.info("Coordinator for [{}][{}] interrupted", clusterAddress, id);
        } catch (final Exception e) {
            logger.warn("Coordinator Failed to commit,will try later,CM:{},id:{},Exception:[{}],e.getMessage:[{}]",
                    clusterAddress,id,e, e.getMessage());
            eventExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    handleBatchCommitFailure(e);
                }
            });
        } finally {
            long endNano = System.nanoTime();
            long tookMs = TimeUnit.NANOSECONDS.toMillis(endNano - beginNano);
            logger.debug("Batch commit for [{}][{}] took [{}] ms", clusterAddress, id, tookMs);
            if (!stopped.get()) {
                // The time already spent is subtracted so runs start about one period apart, with
                // a 3000 ms floor: with a 10000 ms period and a 2500 ms run the next run starts
                // after 7500 ms, while a 9000 ms run gives max(1000, 3000) = 3000 ms.
                scheduleCommitAfter(Math.max(getCommitPeriodMs() - tookMs, MIN_DELAY_MS_BETWEEN_COMMIT));
            }
        }
    }

    /**
     * Runs on the commit thread every 3000 ms, separately from the normal loop, and sends whatever
     * final commits deregister has queued.
     */
    private void doFinalCommits() {
        // once stopped, this run is the last one and releases the closing thread
        if (stopped.get()) {
            logger.info("To do the final commit for [{}][{}], remaining manager num: [{}]",
                    clusterAddress, id, seqToManager.size());

            // Setting this before sending means the finally block completes finalCommitFuture and
            // stops rescheduling even when this run has nothing to send or fails.
            inFinalCommit = true;
        }

        boolean hasCommit = false;
        long beginNano = System.nanoTime();
        try {
            final BatchCommitRequest request = collectFinalRequest().get();
            if (request.getLocalConsumerStatusList().isEmpty()) {
                logger.trace("No final commits for [{}][{}]", clusterAddress, id);
                // The early return still goes through the finally block, so the loop continues, or
                // ends if this is the last run.
                return;
            }
            // Only controls whether the duration is logged below.
            hasCommit = true;

            logger.info("doFinalCommits:BatchCommitRequest clusterAddress:[{}] path:[{}],content:[{}]",
                    clusterAddress,request.getPath(),request.getContent());

            final BatchCommitResponse response = apiProxy.batchCommit(request);
            if (!response.isSuccess()) {
                throw new IllegalStateException("Batch commit to [" + clusterAddress + "] failed: ["
                        + response.getErrMsg() + "]");
            }

            // The promises are completed on the event thread, which owns pendingFinalCommits.
            eventExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    handleFinalCommitSuccess(request, response);
                }
            });
        } catch (final Exception e) {
            logger.error("Failed to do final commit for [{}][{}]", clusterAddress, id, e);
            // Covers send errors and unsuccessful replies alike; every pending final commit is
            // resolved on the event thread.
            eventExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    handleFinalCommitFailure(e);
                }
            });
        } finally {
            if (inFinalCommit) {
                finalCommitFuture.success(null);
            }

            if (hasCommit) {
                long endNano = System.nanoTime();
                long tookMs = TimeUnit.NANOSECONDS.toMillis(endNano - beginNano);
                logger.debug("Final commit for [{}][{}] took [{}] ms", clusterAddress, id, tookMs);
            }
            // A run that began before stop reschedules, so the run that completes
            // finalCommitFuture always follows.
            if (!inFinalCommit) {
                scheduleFinalCommitAfter(MIN_DELAY_MS_BETWEEN_COMMIT);
            }
        }
    }

    /**
     * Converts the reply's seconds to milliseconds, for example 30 s becomes 30000 ms, and
     * replaces each field only if the value differs. It runs on the commit thread, and the
     * volatile fields make the new values visible to readers on other threads.
     */
    private void handleChangedParameter(BatchCommitResponse response) {
        long newSessionTimeoutMs = response.getData().getSessionTimeoutSeconds() * 1000;
        long newCommitPeriodMs = response.getData().getCommitPeriodSeconds() * 1000;

        if (sessionTimeoutMs != newSessionTimeoutMs) {
            logger.info("DefaultCoordinator::handleChangedParameter Session timeout for cluster [{}] changed from [{}] to [{}]",
                    clusterAddress, sessionTimeoutMs, newSessionTimeoutMs);
            sessionTimeoutMs = newSessionTimeoutMs;
        }

        if (this.commitPeriodMs != newCommitPeriodMs) {
            logger.info("DefaultCoordinator::handleChangedParameter Commit period for cluster [{}] changed from [{}] to [{}]",
                    clusterAddress, this.commitPeriodMs, newCommitPeriodMs);
            this.commitPeriodMs = newCommitPeriodMs;
        }
    }

    /**
     * Runs on the event thread. It matches each expected consumer in the reply to a manager by seq
     * and lets that manager process its expected status. It then gathers the partitions the
     * managers return into one batch partition lookup.
     */
    void handleBatchCommitSuccess(final BatchCommitRequest commitRequest, final BatchCommitResponse commitResponse) {
        final BatchGetPartitionRequest request = new BatchGetPartitionRequest();
        final Map<PartitionManager, Map<PartitionRef, Long>> managerToPartitions
                = new IdentityHashMap<PartitionManager, Map<PartitionRef, Long>>();
        // Seqs that were sent; any still left after matching were in the request but missing from
        // the reply.
        Set<String> localConsumerSet = new HashSet<String>();

        for (LocalConsumerStatus localConsumerStatus : commitRequest.getLocalConsumerStatusList()) {
            localConsumerSet.add(localConsumerStatus.getSeq());
            logger.info("DefaultCoordinator::handleBatchCommitSuccess localConsumerSet.add:[{}],size:[{}]",
                    localConsumerStatus.getSeq(), localConsumerSet.size());
        }

        for (ExpectedConsumerStatus expectedConsumerStatus : commitResponse.getData().getConsumers()) {
            logger.info("DefaultCoordinator expectedConsumerStatus:[{}]", expectedConsumerStatus);
            // When a new seq has been allocated, the reply names the manager by the local seq it
            // was sent with; otherwise it uses the manager's current seq.
            if (expectedConsumerStatus.isNewSeqAllocated()) {
                logger.info("Allocated consumer seq [{}] for local seq [{}]",
                        expectedConsumerStatus.getAllocatedSeq(), expectedConsumerStatus.getLocalSeq());
                PartitionManager partitionManager = seqToManager.get(expectedConsumerStatus.getLocalSeq());
                // The manager may have been deregistered between collecting and this reply, in
                // which case it is only logged.
                if (partitionManager == null) {
                    logger.warn("DefaultCoordinator Manager with local seq [{}] not exists",
                            expectedConsumerStatus.getLocalSeq());
                } else {
                    // replace the temporary local seq with the allocated one
                    seqToManager.remove(expectedConsumerStatus.getLocalSeq());
                    seqToManager.put(expectedConsumerStatus.getAllocatedSeq(), partitionManager);
                    // Keyed by manager identity, so this put replaces the old local seq entry.
                    managerToSeq.put(partitionManager, expectedConsumerStatus.getAllocatedSeq());
                    Map<PartitionRef, Long> partitionGenerations
                            = partitionManager.onCommitComplete(expectedConsumerStatus, null);
                    managerToPartitions.put(partitionManager, partitionGenerations);
                    for (PartitionRef ref : partitionGenerations.keySet()) {
                        logger.info("isNewSeqAllocated request.addPartition:Guid:[{}],Group:[{}],Partition:[{}]",
                                ref.getGuid(), ref.getGroup(), ref.getPartition());
                        request.addPartition(ref.getGuid(), ref.getGroup(), ref.getPartition());
                    }
                }
                localConsumerSet.remove(expectedConsumerStatus.getLocalSeq());
            } else {
                PartitionManager partitionManager = seqToManager.get(expectedConsumerStatus.getSeq());
                if (partitionManager != null) {
                    Map<PartitionRef, Long> partitionGenerations
                            = partitionManager.onCommitComplete(expectedConsumerStatus, null);
                    managerToPartitions.put(partitionManager, partitionGenerations);
                    for (PartitionRef ref : partitionGenerations.keySet()) {
                        logger.info("not isNewSeqAllocated request.addPartition:Guid:[{}],Group:[{}],Partition:[{}]",
                                ref.getGuid(), ref.getGroup(), ref.getPartition());
                        request.addPartition(ref.getGuid(), ref.getGroup(), ref.getPartition());
                    }
                } else {
                    logger.error("Manager with seq [{}] not exists on [{}][{}]",
                            expectedConsumerStatus.getSeq(), clusterAddress, id);
                }
                localConsumerSet.remove(expectedConsumerStatus.getSeq());
            }
        }

        if (!localConsumerSet.isEmpty()) {
            logger.error("Found consumers provided in batch commit request not exists in batch commit response: {}",
                    localConsumerSet);
        }

        // No partitions returned means no IO call is made.
        if (request.getPartitionRefs().isEmpty()) {
            return;
        }

        // The lookup runs on the IO pool so the event thread is not blocked; the result or the
        // error, including an unsuccessful reply, is posted back to the event thread.
        ioExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final BatchGetPartitionResponse partitionsResponse
                            = apiProxy.batchGetPartitions(request);
                    if (!partitionsResponse.isSuccess()) {
                        throw new IllegalStateException("Batch get partitions from [" + clusterAddress
                                + "] failed: [" + partitionsResponse.getErrMsg() + "]");
                    }

                    eventExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            handleBatchGetPartitionSuccess(managerToPartitions, partitionsResponse);
                        }
                    });
                } catch (final Exception e) {
                    eventExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            handleBatchGetException(managerToPartitions, e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Each manager registered at this moment gets the same exception with a null expected status.
     */
    private void handleBatchCommitFailure(Exception e) {
        for (PartitionManager partitionManager : seqToManager.values()) {
            partitionManager.onCommitComplete(null, e);
        }
    }

    /**
     * Looks up each sent final commit by the seq stamped in deregister and completes its promise
     * with null.
     */
    private void handleFinalCommitSuccess(final BatchCommitRequest request, final BatchCommitResponse response) {
        for (LocalConsumerStatus consumerStatus : request.getLocalConsumerStatusList()) {
            FinalCommit finalCommit = pendingFinalCommits.remove(consumerStatus.getSeq());
            logger.error("Final commit for [{}][{}][{}] succeeded",
                    finalCommit.getConsumerStatus().getGuid(),
                    finalCommit.getConsumerStatus().getGroup(),
                    finalCommit.getConsumerStatus().getSeq());
            finalCommit.getPromise().success(null);
        }
    }

    /**
     * Completes the promise of every pending final commit and then clears the map, so deregister
     * callers are not left waiting after a failed final batch.
     */
    private void handleFinalCommitFailure(Exception e) {
        for (FinalCommit finalCommit : pendingFinalCommits.values()) {
            logger.error("Final commit for [{}][{}][{}] failed",
                    finalCommit.getConsumerStatus().getGuid(),
                    finalCommit.getConsumerStatus().getGroup(),
                    finalCommit.getConsumerStatus().getSeq(),e);

            finalCommit.getPromise().success(null);
        }

        pendingFinalCommits.clear();
    }

    /**
     * groupPartitionInfoMap indexes the reply by ref. For each manager, builds a map over exactly
     * the refs it returned, with null for refs that have no info, and calls back with no error.
     */
    private void handleBatchGetPartitionSuccess(final Map<PartitionManager, Map<PartitionRef, Long>> managerToPartitions,
                                                BatchGetPartitionResponse response) {
        Map<PartitionRef, PartitionInfo> partitionInfoMap = response.groupPartitionInfoMap();
        for (Map.Entry<PartitionManager, Map<PartitionRef, Long>> entry : managerToPartitions.entrySet()) {
            PartitionManager manager = entry.getKey();
            Map<PartitionRef, Long> refToGenerations = entry.getValue();
            Map<PartitionRef, PartitionInfo> infoMap = new HashMap<PartitionRef, PartitionInfo>();
            for (Map.Entry<PartitionRef, Long> refGeneration : refToGenerations.entrySet()) {
                PartitionInfo partitionInfo = partitionInfoMap.get(refGeneration.getKey());
                if (partitionInfo == null) {
                    logger.error("Got no partition info for [{}]", refGeneration.getKey());
                }else {
                    logger.info("DefaultCoordinator: partition:key:" + refGeneration.getKey()+ ",partitionInfo:"+ partitionInfo.toString());
                }
                infoMap.put(refGeneration.getKey(), partitionInfo);
            }
            manager.onGetPartitionInfoComplete(infoMap,refToGenerations,null);
        }
    }

    /**
     * Each manager gets an empty info map together with its own ref-to-generation map and the
     * error.
     */
    private void handleBatchGetException(Map<PartitionManager, Map<PartitionRef, Long>> managerToPartitions,
                                         Throwable throwable) {
        for (Map.Entry<PartitionManager, Map<PartitionRef, Long>> entry : managerToPartitions.entrySet()) {
            entry.getKey().onGetPartitionInfoComplete(
                    new HashMap<PartitionRef, PartitionInfo>(), entry.getValue(), throwable);
        }
    }

    @Override
    public Future runOnIOPool(Runnable runnable) {
        return ioExecutor.submit(runnable);
    }

    @Override
    public Future runOnEventThread(Runnable runnable) {
        // Tasks submitted here run in order with the coordinator's own map updates on the single
        // event thread.
        return eventExecutor.submit(runnable);
    }

    /**
     * Only the first call does the work; later calls get an already-completed future. The
     * executors are shut down on a separate thread so the caller is not blocked.
     */
    @Override
    public Future asyncClose() {
        // Setting stopped first makes the normal loop end at its next run and turns the next
        // final-commit run into the last one.
        if (!stopped.compareAndSet(false, true)) {
            logger.warn("The coordinator for [{}][{}] has already been closed", clusterAddress, id);
            return Futures.success(null);
        }

        final SettableFuture promise = new SettableFuture<Void>();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // wait for the last final commit before shutting down the executors
                    finalCommitFuture.get();

                    // Shutdown still runs tasks already queued, such as the handlers posted by the
                    // last final commit, before awaitTermination returns; the IO pool gets the
                    // longest wait, 10 minutes.
                    commitExecutor.shutdown();
                    ioExecutor.shutdown();
                    eventExecutor.shutdown();

                    eventExecutor.awaitTermination(1, TimeUnit.MINUTES);
                    commitExecutor.awaitTermination(1, TimeUnit.MINUTES);
                    ioExecutor.awaitTermination(10, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    logger.info("Interrupted while closing coordinator for [{}][{}]", clusterAddress, id);
                } catch (ExecutionException e) {
                    logger.error("Failed to close coordinator for [{}][{}] peacefully", clusterAddress, id);
                } finally {
                    // Completed in the finally block whether closing finished, was interrupted or
                    // failed.
                    promise.success(null);
                }
            }
        });
        thread.setName("Coordinator-Finalizer-[" + id + "]-" + clusterAddress);
        // A daemon thread, so a pending close does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();

        return promise;
    }

    /**
     * Pairs the status to send in a final commit with the promise that deregister returned for it.
     */
    static class FinalCommit {
        private final LocalConsumerStatus consumerStatus;

        private final SettableFuture<ExpectedConsumerStatus> promise;

        public FinalCommit(LocalConsumerStatus consumerStatus,
                           SettableFuture<ExpectedConsumerStatus> promise) {
            this.consumerStatus = consumerStatus;
            this.promise = promise;
        }

        public LocalConsumerStatus getConsumerStatus() {
            return consumerStatus;
        }

        public SettableFuture<ExpectedConsumerStatus> getPromise() {
            return promise;
        }
    }
}
