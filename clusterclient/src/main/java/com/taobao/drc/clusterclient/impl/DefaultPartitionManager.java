/*
 * Tracks the partitions a cluster coordinator assigns to one consumer and moves each through INIT,
 * STARTING, RUNNING, STOPPING and STOPPED. Each commit response goes to onCommitComplete, which
 * creates INIT entries for new partitions, extends the leases of running ones and resets those
 * whose generation changed, returning the new or reset refs with their generations.
 * onGetPartitionInfoComplete then builds a client for each and starts it on the coordinator's IO
 * pool. Start and stop results come back through onClientStarted and onClientStopped, which change
 * a partition's state only while its current action id still matches, so results from an abandoned
 * attempt are ignored. getLocalConsumerStatus builds the status report, stops dead clients and
 * drops STOPPED entries, and stop() queues shutdown work whose futures waitForStop waits on.
 */
package com.taobao.drc.clusterclient.impl;

import com.alibaba.fastjson.JSON;
import com.taobao.drc.clusterclient.BaseClusterContext;
import com.taobao.drc.clusterclient.ConsumerState;
import com.taobao.drc.clusterclient.MessageNotifier;
import com.taobao.drc.clusterclient.NotifyController;
import com.taobao.drc.clusterclient.PartitionClient;
import com.taobao.drc.clusterclient.PartitionClientFactory;
import com.taobao.drc.clusterclient.PartitionManager;
import com.taobao.drc.clusterclient.clustermanager.ExpectedConsumerStatus;
import com.taobao.drc.clusterclient.clustermanager.ExpectedPartitionStatus;
import com.taobao.drc.clusterclient.clustermanager.LocalConsumerStatus;
import com.taobao.drc.clusterclient.clustermanager.LocalPartitionStatus;
import com.taobao.drc.clusterclient.clustermanager.PartitionInfo;
import com.taobao.drc.clusterclient.coordinator.Coordinator;
import com.taobao.drc.clusterclient.coordinator.CoordinatorManager;
import com.taobao.drc.clusterclient.partition.IPartition;
import com.taobao.drc.clusterclient.partition.PartitionRef;
import com.taobao.drc.clusterclient.partition.PartitionState;
import com.taobao.drc.clusterclient.partition.PartitionStateChangeListener;
import com.taobao.drc.clusterclient.util.Futures;
import com.taobao.drc.clusterclient.util.Time;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The manager's state (activePartitionMap, actionId, state, the metrics flags) sits in plain
 * fields, and only getNextListener takes a lock. Client start and stop results and the shutdown
 * teardown reach that state through coordinator.runOnEventThread, not from the IO pool directly.
 */
public class DefaultPartitionManager<C extends BaseClusterContext, T extends MessageNotifier> implements PartitionManager<C, T> {

    /**
     * Codes read from the commit response and from each partition status. 0 is success. 440 only
     * logs and the partition is still processed. 511 resets the partition to the new generation.
     * Any other nonzero partition code stops that partition and skips the rest of its handling.
     */
    static final int CODE_NO_ERROR = 0;
    static final int CODE_WRITE_DB_FAILURE = 440;
    static final int CODE_INVALID_GENERATION = 511;

    /**
     * Marks that no start or stop is pending. getNextActionId counts up from 0, so it never hands
     * out this value for a real action.
     */
    static final long ACTION_ID_NOOP = -1;

    /**
     * Minimum gap in ms (55 s) between RUNNING status reports that carry notifier and partition
     * metrics.
     */
    static final long METRICS_SUBMISSION_PERIOD = 55000L;

    private static final Logger logger = LoggerFactory.getLogger(DefaultPartitionManager.class);

    /**
     * 与该consumer相关的Coordinator
     */
    private final CoordinatorManager coordinatorManager;
    /**
     * Acquired in the constructor for the context's cluster URL and released in stop().
     */
    private final Coordinator coordinator;

    private final PartitionClientFactory<C, T> partitionClientFactory;
    private final C context;
    private final String version;
    private String ip;
    /**
     * Keyed by partition name. Commit responses add entries. getLocalConsumerStatus removes
     * STOPPED ones, and bad partition info or a failed info request removes others. The map has
     * package visibility.
     */
    final Map<String, ActivePartition> activePartitionMap = new HashMap<String, ActivePartition>();

    /**
     * 与该consumer相关的DrcMessageListeners
     */
    private final List<T> notifiers;
    /**
     * ActivePartition calls each of these listeners on every setState.
     */
    private final List<PartitionStateChangeListener> partitionStateChangeListeners;
    /**
     * Round-robin cursor over notifiers, read and advanced only under synchronized(this) in
     * getNextListener.
     */
    private int nextListenerIdx = 0;

    private final Time time;

    /**
     * Each client start or stop takes a fresh value from here. The completion callback must
     * present that same value to change the partition's state.
     */
    private long actionId = 0;

    /**
     * Set by getLocalConsumerStatus to decide whether this report carries metrics.
     * onCommitComplete reads it to record when metrics were accepted.
     */
    private boolean submittingMetrics = false;
    private long lastMetricsSubmitMs = 0;

    /**
     * Becomes RUNNING on the first commit response that allocates a new seq, and STOPPING in
     * stop(). Nothing here moves it back out of STOPPING.
     */
    private ConsumerState state = ConsumerState.STARTING;

    /**
     * Sequence allocated to this consumer by that first response; this class uses it only in log
     * lines.
     */
    private volatile String seq;

    /**
     * Holds every shutdown future: the teardown task, the per-partition client stops it adds when
     * it runs, deregistration and coordinator release. It is a concurrent deque so the
     * event-thread task can add futures while waitForStop iterates.
     */
    private final BlockingQueue<Future> futuresOnStopped = new LinkedBlockingDeque<Future>();

    /**
     * Passed unchanged to partitionClientFactory.create for every client built.
     */
    private String filterDbTable;

    public DefaultPartitionManager(CoordinatorManager coordinatorManager,
                                   PartitionClientFactory<C, T> partitionClientFactory,
                                   C context,
                                   String version,
                                   String ip,
                                   List<T> notifiers,
                                   List<PartitionStateChangeListener> partitionStateChangeListeners,
                                   String filterDbTable) {
        // Delegates with Time.SYSTEM as the clock.
        this(coordinatorManager, partitionClientFactory, context, version, ip, notifiers, partitionStateChangeListeners, Time.SYSTEM, filterDbTable);
    }

    public DefaultPartitionManager(CoordinatorManager coordinatorManager,
                                   PartitionClientFactory<C, T> partitionClientFactory,
                                   C context,
                                   String version,
                                   String ip,
                                   List<T> notifiers,
                                   List<PartitionStateChangeListener> partitionStateChangeListeners,
                                   Time time,
                                   String filterDbTable) {
        this.coordinatorManager = coordinatorManager;
        // A coordinator is acquired per instance here, and stop() is what releases it back to
        // coordinatorManager.
        this.coordinator = coordinatorManager.acquireCoordinator(context.getClusterUrl());
        this.partitionClientFactory = partitionClientFactory;
        this.context = context;
        this.version = version;
        this.ip = ip;
        this.notifiers = notifiers;
        this.partitionStateChangeListeners = partitionStateChangeListeners;
        this.time = time;
        this.filterDbTable = filterDbTable;
        logger.info("DefaultPartitionManager:version:[{}]",version);
    }

    @Override
    public ConsumerState getState() {
        return state;
    }

    /**
     * to register this partition manager on the coordinator and start consuming
     */
    @Override
    public void start() throws ExecutionException, InterruptedException {
        // Blocks until registration completes. A registration failure surfaces as the
        // ExecutionException of Future.get.
        coordinator.register(this).get();
    }

    /**
     * to deregister the partition manager and stop consuming
     */
    @Override
    public void stop() {
        // The partition teardown runs as a task on the event thread. Its own future is queued
        // before the deregistration and release futures, while the client-stop futures it creates
        // are appended only when the task actually runs.
        futuresOnStopped.add(coordinator.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                logger.info("To stop partition manager [{}][{}]", context.getAppGuid(), context.getAppGroup());
                // Setting STOPPING first makes onCommitComplete, onGetPartitionInfoComplete,
                // onClientStarted and onClientStopped bail out from here on.
                state = ConsumerState.STOPPING;
                for (ActivePartition activePartition : activePartitionMap.values()) {
                    // Only RUNNING partitions have a started client to close. INIT and STARTING
                    // ones are just marked STOPPING. A client that finishes starting afterwards is
                    // closed by the isStopping branch of onClientStarted.
                    switch (activePartition.getState()) {
                        case RUNNING:
                            Future future = maybeStopPartitionClient(activePartition);
                            if (future != null) {
                                futuresOnStopped.add(future);
                            }
                            break;
                    }
                    // Applied to every partition. For RUNNING ones it repeats what
                    // maybeStopPartitionClient already set.
                    activePartition.setState(PartitionState.STOPPING);
                }
            }
        }));
        // Deregistration and release are requested immediately, without waiting for the teardown
        // task to run.
        futuresOnStopped.add(coordinator.deregister(this));
        futuresOnStopped.add(coordinatorManager.releaseCoordinator(coordinator));
    }

    private boolean isStopping() {
        return this.state == ConsumerState.STOPPING;
    }

    /**
     * to wait for the partition manager to be stopped completely
     */
    @Override
    public void waitForStop(long timeLimitInSec) throws InterruptedException {

        // Example: with timeLimitInSec 5 and now at 1000, due is 6000. Each get then waits only
        // the remaining due - now ms, so the total wait stays within the budget.
        long now = time.millis();
        long due = now + TimeUnit.SECONDS.toMillis(timeLimitInSec);

        Iterator<Future> iterator = futuresOnStopped.iterator();
        boolean fullyStopped = true;
        while (iterator.hasNext()) {
            // When the budget is used up, the remaining futures stay queued, so a later call can
            // keep waiting on them.
            if (due <= now) {
                fullyStopped = false;
                break;
            }
            try {
                iterator.next().get(due - now, TimeUnit.MILLISECONDS);
                // Finished futures are removed, so repeated calls wait only on what is still
                // pending.
                iterator.remove();
            } catch (TimeoutException e) {
                fullyStopped = false;
                break;
            } catch (Exception e) {
                logger.error("Caught exception on stopping partition manager [{}][{}]",
                    context.getAppGuid(), context.getAppGroup(), e);
                iterator.remove();
            }
            now = time.millis();
        }

        // fullyStopped is false only when time ran out while futures were still pending.
        if (!fullyStopped) {
            logger.warn("The partition manager [{}][{}][{}] has not been stopped completely within [{}] seconds",
                context.getAppGuid(), context.getAppGroup(), seq, timeLimitInSec);
        } else {
            logger.info("The partition manager [{}][{}][{}] has been stopped completely", context.getAppGuid(), context.getAppGroup(), seq);
        }
    }

    /**
     * get the context of the partition manager
     */
    @Override
    public C getContext() {
        return context;
    }

    /**
     * get the next listener in a round robin way
     */
    @Override
    public T getNextListener() {
        // The modulo before each read keeps the index inside the list. With 3 notifiers, calls
        // return indices 0, 1, 2, 0, 1 and so on. An empty notifiers list makes the modulo throw
        // ArithmeticException.
        synchronized (this) {
            nextListenerIdx %= this.notifiers.size();
            return this.notifiers.get(nextListenerIdx++);
        }
    }

    /**
     * The coordinator's session timeout is the common limit for leases, idle checks and state
     * timeouts below.
     */
    private long getSessionTimeoutMs() {
        return coordinator.getSessionTimeoutMs();
    }

    /**
     * Post-increment, so the first id is 0, then 1, and so on.
     */
    private long getNextActionId() {
        return actionId++;
    }

    private ActivePartition getActivePartition(String partition) {
        return activePartitionMap.get(partition);
    }

    /**
     * client.start() runs on the IO pool so a blocking start stays off the event thread. Success
     * or failure is posted back to the event thread as onClientStarted with the same actionId, and
     * that id decides whether the result still applies.
     */
    private void startClient(final String partition, final PartitionClient client, final long actionId) {
        coordinator.runOnIOPool(new Runnable() {
            @Override
            public void run() {
                try {
                    client.start();
                    coordinator.runOnEventThread(new Runnable() {
                        @Override
                        public void run() {
                            onClientStarted(partition, actionId, client, null);
                        }
                    });
                } catch (final Exception e) {
                    coordinator.runOnEventThread(new Runnable() {
                        @Override
                        public void run() {
                            logger.warn("startClinet error:"+e.getMessage());
                            // Every notifier is told of the start failure before the partition
                            // bookkeeping in onClientStarted.
                            for(MessageNotifier notifier:notifiers){
                                logger.warn("startClinet error:notifier.onExcepion "+e.getMessage());
                                notifier.onExcepion(e);
                            }
                            onClientStarted(partition, actionId, client, e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Same pattern for close(). The returned IO-pool future completes after close() returns and
     * the onClientStopped callback is posted, not after that callback has run.
     */
    private Future stopClient(final String partition, final PartitionClient client, final long actionId) {
        return coordinator.runOnIOPool(new Runnable() {
            @Override
            public void run() {
                try {
                    client.close();
                    coordinator.runOnEventThread(new Runnable() {
                        @Override
                        public void run() {
                            onClientStopped(partition, actionId, null);
                        }
                    });
                } catch (final Exception e) {
                    coordinator.runOnEventThread(new Runnable() {
                        @Override
                        public void run() {
                            onClientStopped(partition, actionId, e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Drives a partition toward STOPPED according to its current state. Only RUNNING starts real
     * close work and returns its future. A null partition and every other state return an already
     * completed future.
     */
    Future maybeStopPartitionClient(ActivePartition activePartition) {
        if (activePartition == null) {
            return Futures.success(null);
        }
        switch (activePartition.getState()) {
            case RUNNING:
                // Closing the notify controller first stops message delivery before the
                // asynchronous close begins.
                activePartition.getClient().getNotifyController().close();
                activePartition.setState(PartitionState.STOPPING);
                // A fresh action id, so only this stop's onClientStopped can mark the partition
                // STOPPED.
                activePartition.setCurrentActionId(getNextActionId());
                return stopClient(activePartition.getPartition(), activePartition.getClient(), activePartition.getCurrentActionId());
            case INIT:
                activePartition.setState(PartitionState.STOPPED);
                break;
            case STARTING:
                // No client has finished starting yet. When the pending start completes,
                // onClientStarted finds the partition no longer STARTING and closes that client.
                activePartition.setCurrentActionId(ACTION_ID_NOOP);
                activePartition.setState(PartitionState.STOPPED);
                break;
            // default is grouped with STOPPING and STOPPED, so unlisted states are also left
            // unchanged.
            default:
            case STOPPING:
            case STOPPED:
                break;
        }
        return Futures.success(null);
    }

    /**
     * Example: a state entered at 10000 with a 30000 ms session timeout counts as timed out once
     * the clock passes 40000.
     */
    private boolean isStateTimeout(ActivePartition activePartition) {
        return time.millis() - activePartition.getStateStartTime() > getSessionTimeoutMs();
    }

    /**
     * Collects and logs every notifier's metrics on every call, but puts them in the JSON only
     * when withMetrics is true. Otherwise the result is an empty JSON object.
     */
    private String getMessage(boolean withMetrics) {
        Map<String, Object> map = new TreeMap<String, Object>();
        List<Map<String, Object>> metrics = new ArrayList<Map<String, Object>>();
        for (T notifier : notifiers) {
            metrics.add(notifier.getMetrics());
        }
        logger.info("Notifier metrics for [{}][{}]: {}", context.getAppGuid(), context.getAppGroup(), metrics);
        if (withMetrics) {
            map.put("metrics", metrics);
            logger.info("DefaultPartitionManager::getMessage: [{}][{}] return :[{}]",context.getAppGuid(), context.getAppGroup(),JSON.toJSONString(map));
        }
        return JSON.toJSONString(map);
    }

    @Override
    public LocalConsumerStatus getLocalConsumerStatus() {
        // Example: last accepted submission at 0 and now 60000 gives 60000 > 55000, so this report
        // carries metrics. lastMetricsSubmitMs moves only on a successful response, so after a
        // failed commit the next report tries again. In STARTING the flag keeps its previous
        // value, initially false.
        if (this.state == ConsumerState.RUNNING) {
            this.submittingMetrics = time.millis() - lastMetricsSubmitMs > METRICS_SUBMISSION_PERIOD;
        } else if (this.state == ConsumerState.STOPPING) {
            this.submittingMetrics = true;
        }
        LocalConsumerStatus consumerStatus = new LocalConsumerStatus(context.getAppGuid(),
            context.getAppGroup(),
            context.getAppGroupUserName(),
            context.getAppGroupPassword(),
            version,
            ip,
            context.getMaxConns(),
            state.toString(),
            getMessage(submittingMetrics));

        // STOPPED entries are collected first and removed after the loop, because the map's values
        // are being iterated.
        List<ActivePartition> toRemove = new ArrayList<ActivePartition>();
        for (ActivePartition activePartition : activePartitionMap.values()) {
            switch (activePartition.getState()) {
                // continue skips the report entry as well, so STOPPED partitions never appear in
                // the status.
                case STOPPED:
                    toRemove.add(activePartition);
                    continue;
                case RUNNING:
                    if (!activePartition.getClient().isActive()) {
                        logger.warn("The client for {} is not active", activePartition);
                        // A dead client, or a controller still closed a session timeout after the
                        // last successful commit, stops the partition. A partition paused by one
                        // failed commit waits for the next. It is removed once onClientStopped
                        // marks it STOPPED.
                        maybeStopPartitionClient(activePartition);
                    } else if (activePartition.getClient().getNotifyController().isClosed()
                        && time.millis() - activePartition.getLastSuccessCommitAt() >= getSessionTimeoutMs()) {
                        logger.warn("The notify controller for {} is closed", activePartition);
                        maybeStopPartitionClient(activePartition);
                    }
                    break;
                default:
                    // Any INIT, STARTING or STOPPING partition stuck longer than the session
                    // timeout is forced to STOPPED. It is reported once more in that state and
                    // removed on the next call.
                    if (isStateTimeout(activePartition)) {
                        logger.error("DefaultPartitionManager State timeout for partition {}: action started at [{}]",
                            activePartition, activePartition.getStateStartTime());
                        activePartition.setState(PartitionState.STOPPED);
                    }
                    break;
            }

            // A partition is left out of this round's report when it has no client or its client
            // reports no offset yet.
            String offset = activePartition.offset();
            if (offset == null) {
                logger.info("Ignore partition {} the offset of which is still null", activePartition);
                continue;
            }

            // The state name reported is the one after any stop or timeout change made above in
            // this iteration.
            consumerStatus.addPartition(new LocalPartitionStatus(
                activePartition.getPartition(),
                activePartition.getGeneration(),
                offset,
                activePartition.getState().name(),
                activePartition.getMessage(submittingMetrics)));
        }

        // Removal happens after the report is built, so a partition dropped here was reported on
        // an earlier call but not on this one.
        for (ActivePartition activePartition : toRemove) {
            logger.info("Partition {} has been stopped completely, remove it from active list", activePartition);
            activePartitionMap.remove(activePartition.getPartition());
        }
        logger.info("DefaultPartitionManager::getLocalConsumerStatus:state:[{}],AppGuid:[{}],AppGroup:[{}],AppGroupUserName:[{}],version:[{}],ip:[{}],activePartitionMap size:[{}]",
            state,context.getAppGuid(),context.getAppGroup(),context.getAppGroupUserName(),version,ip,activePartitionMap.size());
        for(ActivePartition activePartition : activePartitionMap.values()){
            logger.info("DefaultPartitionManager::getLocalConsumerStatus: activePartition:[{}]",activePartition);
        }
        return consumerStatus;
    }

    /**
     * True only when the expected version is strictly newer. Example: expected "2.1.0" against
     * current "2.0.9" matches on major, then 1 > 0 on minor gives true. A null input, or a number
     * too large for parseInt, returns false.
     */
    private boolean isUpgradeRequired(String expectedVersionStr, String currentVersionStr) {
        if (expectedVersionStr == null || currentVersionStr == null) {
            return false;
        }
        try {
            Version expected = new Version(expectedVersionStr);
            Version current = new Version(currentVersionStr);
            if (expected.compareTo(current) > 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            logger.warn("Invalid version, current [{}], expected [{}]", currentVersionStr, expectedVersionStr);
            return false;
        }
    }

    /**
     * Compares the first three numeric components only. A string such as "1.2" that does not match
     * the pattern parses as 0.0.0, while "1.2.3-rc" matches through the trailing .* and gives
     * 1.2.3.
     */
    static class Version implements Comparable<Version> {

        private static final Pattern VERSION_PATTERN = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+).*");

        private final int majorVersion;
        private final int minorVersion;
        private final int revisionNumber;

        public Version(String versionStr) {
            Matcher matcher = VERSION_PATTERN.matcher(versionStr);
            if (matcher.matches()) {
                this.majorVersion = Integer.parseInt(matcher.group(1));
                this.minorVersion = Integer.parseInt(matcher.group(2));
                this.revisionNumber = Integer.parseInt(matcher.group(3));
            } else {
                this.majorVersion = 0;
                this.minorVersion = 0;
                this.revisionNumber = 0;
            }
        }

        public int getMajorVersion() {
            return majorVersion;
        }

        public int getMinorVersion() {
            return minorVersion;
        }

        public int getRevisionNumber() {
            return revisionNumber;
        }

        @Override
        public int compareTo(DefaultPartitionManager.Version that) {
            // Components come from \d+ via parseInt and are never negative, so the subtraction
            // cannot overflow and signum gives -1, 0 or 1.
            if (this.majorVersion != that.majorVersion) {
                return Integer.signum(this.majorVersion - that.majorVersion);
            }
            if (this.minorVersion != that.minorVersion) {
                return Integer.signum(this.minorVersion - that.minorVersion);
            }
            if (this.revisionNumber != that.revisionNumber) {
                return Integer.signum(this.revisionNumber - that.revisionNumber);
            }
            return 0;
        }
    }

    private int getActivePartitionNum(){
        return this.activePartitionMap.size();
    }

    @Override
    public Map<PartitionRef, Long> onCommitComplete(final ExpectedConsumerStatus expectedConsumerStatus, final Throwable throwable) {
        if (isStopping()) {
            return Collections.emptyMap();
        }
        long now = time.millis();
        if (throwable == null) {
            logger.info("DefaultPartitionManager::onCommitComplete enter:expectedConsumerStatus.getExpectedPartitionStatusList:size:[{}]",
                    expectedConsumerStatus.getExpectedPartitionStatusList().size());
            // This check runs before the error-code check, so a response that allocates a new seq
            // moves the consumer to RUNNING even if it also carries an error code.
            if (this.state == ConsumerState.STARTING && expectedConsumerStatus.isNewSeqAllocated()) {
                this.state = ConsumerState.RUNNING;
                this.seq = expectedConsumerStatus.getAllocatedSeq();
            }

            // A consumer-level error skips every partition status, including lease extension, so
            // notify controllers keep their previous leases.
            if (expectedConsumerStatus.getErrCode() != CODE_NO_ERROR) {
                logger.error("Failed to commit for [{}][{}], error code [{}], msg: [{}]",
                    context.getAppGuid(), context.getAppGroup(), expectedConsumerStatus.getErrCode(), expectedConsumerStatus.getErrMsg());
                return Collections.emptyMap();
            }

            // Records when metrics were accepted, only on a successful response, so the 55 s gap
            // counts from the last one that got through.
            if (submittingMetrics) {
                lastMetricsSubmitMs = time.millis();
            }
            if (isUpgradeRequired(expectedConsumerStatus.getVersion(), version)) {
                logger.warn("Please update to the version [{}], current version is [{}]", expectedConsumerStatus.getVersion(), version);
            }
            // Takes the ip the cluster manager reports; the next LocalConsumerStatus carries it.
            if (expectedConsumerStatus.getIp() != null && !StringUtils.equals(expectedConsumerStatus.getIp(), ip)) {
                logger.info("Changed ip of [{}] from [{}] to [{}] according to response", expectedConsumerStatus.getSeq(), ip, expectedConsumerStatus.getIp());
                ip = expectedConsumerStatus.getIp();
            }

            Map<PartitionRef, Long> newPartitions = new HashMap<PartitionRef, Long>();

            for (ExpectedPartitionStatus expectedPartitionStatus : expectedConsumerStatus.getExpectedPartitionStatusList()) {

                ActivePartition activePartition = getActivePartition(expectedPartitionStatus.getPartition());
                // 440 falls through to normal handling. For 511 with no local entry, the partition
                // is created below as a new one at the reported generation.
                switch (expectedPartitionStatus.getErrCode()) {
                    case CODE_NO_ERROR:
                        break;
                    case CODE_WRITE_DB_FAILURE:
                        logger.warn("Cluster manager failed to commit checkpoint of [{}][{}][{}] on [{}] to database",
                            context.getAppGuid(), context.getAppGroup(), expectedPartitionStatus.getPartition(), expectedConsumerStatus.getSeq());
                        break;
                    case CODE_INVALID_GENERATION:
                        if (activePartition != null) {
                            handleInvalidGeneration(activePartition, expectedPartitionStatus);
                            newPartitions.put(activePartition.getRef(), expectedPartitionStatus.getGeneration());
                        }
                        break;
                    // Unknown codes stop the partition (a no-op for null) and skip both the lease
                    // extension and the commit-time update.
                    default:
                        logger.warn("Got error for partition [{}][{}][{}][{}]: [{}][{}]",
                            context.getAppGuid(), context.getAppGroup(), expectedPartitionStatus.getPartition(),
                            expectedPartitionStatus.getGeneration(), expectedPartitionStatus.getErrCode(), expectedPartitionStatus.getErrMsg());
                        maybeStopPartitionClient(activePartition);
                        continue;
                }

                if (activePartition == null) {
                    // Example: maxConns 4 with 4 entries already in the map skips the new
                    // partition. STOPPED entries still count until getLocalConsumerStatus removes
                    // them.
                    if (getActivePartitionNum() >= context.getMaxConns()) {
                        logger.warn("DefaultPartitionManager Active partition number has reached [{}], do not start partition [{}][{}][{}][{}]",
                            context.getMaxConns(), context.getAppGuid(), context.getAppGroup(), expectedPartitionStatus.getPartition(), expectedPartitionStatus.getGeneration());
                        continue;
                    }
                    logger.warn("onCommitComplete:Got new partition [{}][{}][{}] on [{}]: generation [{}], offset: [{}]",
                        context.getAppGuid(), context.getAppGroup(), expectedPartitionStatus.getPartition(), seq,
                        expectedPartitionStatus.getGeneration(), expectedPartitionStatus.getOffset());
                    // New entries start in INIT with no client or partition info. The client comes
                    // later, from onGetPartitionInfoComplete.
                    activePartition = new ActivePartition(this, expectedPartitionStatus.getPartition(), time, partitionStateChangeListeners);
                    activePartition.setGeneration(expectedPartitionStatus.getGeneration());
                    activePartition.setInitOffset(expectedPartitionStatus.getOffset());
                    activePartitionMap.put(expectedPartitionStatus.getPartition(), activePartition);
                    newPartitions.put(activePartition.getRef(), expectedPartitionStatus.getGeneration());
                } else {
                    // Only RUNNING partitions get a longer lease. Partitions just reset by
                    // handleInvalidGeneration are in INIT and only log here.
                    switch (activePartition.getState()) {
                        case RUNNING:
                            activePartition.extendLease(getSessionTimeoutMs());
                            break;
                        default:
                            logger.warn("need check activePartition:{}", activePartition);
                            break;
                    }
                }

                // Set after extendLease, so the lease granted above was computed from the previous
                // successful commit time.
                activePartition.setLastSuccessCommitAt(now);
            }
            return newPartitions;
        } else {
            // Failed commit. A running partition whose controller is no longer valid is stopped if
            // the controller is closed or idle for a session timeout, and otherwise gets its lease
            // extended to now plus the timeout. A partition whose controller is still valid has
            // its controller closed to pause delivery.
            for (ActivePartition activePartition : activePartitionMap.values()) {
                switch (activePartition.getState()) {
                    case RUNNING:
                        if (!activePartition.getClient().getNotifyController().isValid()) {
                            logger.warn("The running partition {} has not committed successfully since [{}], exceeded session timeout [{}] for [{}] ms",
                                activePartition, activePartition.getLastSuccessCommitAt(), getSessionTimeoutMs(), now - activePartition.getLastSuccessCommitAt() - getSessionTimeoutMs());
                            NotifyController notifyController = activePartition.getClient().getNotifyController();
                            // && binds tighter than ||, so the test reads "closed, or not
                            // notifying and idle for at least the session timeout". Example:
                            // timeout 30000, last notified at 1000, now 40000 gives 39000 ≥ 30000,
                            // so a non-notifying client is stopped.
                            if (notifyController.isClosed() ||
                                !notifyController.isNotifying() &&
                                    (now - notifyController.getLastNotifiedMs()) >= getSessionTimeoutMs()) {
                                logger.warn("The partition {} is not notifying message, and no message has arrived since [{}], stop the client",
                                    activePartition, notifyController.getLastNotifiedMs());
                                maybeStopPartitionClient(activePartition);
                            } else {
                                long targetMs = now + getSessionTimeoutMs();
                                logger.info("The client for partition {} is still notifying messages, last notified at [{}], extends the lease to [{}]",
                                    activePartition, notifyController.getLastNotifiedMs(), targetMs);
                                notifyController.extendLeaseTo(targetMs);
                            }
                        } else {
                            logger.info("Failed to commit for partition {}, while the partition is still valid for consuming", activePartition);
                            // The next successful commit reopens it through extendLease.
                            activePartition.getClient().getNotifyController().close();
                        }
                        break;
                    case STOPPING:
                    case STOPPED:
                    default:
                        logger.info("Failed to commit for partition {}, while the state of the partition is [{}]", activePartition, activePartition.getState());
                        break;
                }
            }
        }
        return Collections.emptyMap();
    }

    /**
     * Resets a partition to INIT at the generation and offset the cluster manager now reports,
     * dropping any running client.
     */
    private void handleInvalidGeneration(ActivePartition activePartition, ExpectedPartitionStatus expectedPartitionStatus) {
        logger.warn("Generation of [{}][{}][{}] changed: [{}] -> [{}], offset: [{}]",
            context.getAppGuid(), context.getAppGroup(), expectedPartitionStatus.getPartition(),
            activePartition.getGeneration(), expectedPartitionStatus.getGeneration(), expectedPartitionStatus.getOffset());
        switch (activePartition.getState()) {
            case RUNNING:
                // The stop gets a fresh action id, but the state is then set to INIT, so that
                // stop's onClientStopped sees a mismatch and leaves the reset partition alone.
                maybeStopPartitionClient(activePartition);
                activePartition.setPartitionInfo(null);
                activePartition.setClient(null);
                break;
            case INIT:
            case STARTING:
            case STOPPING:
            case STOPPED:
            default:
                // Clearing the id means an in-flight start for the old generation no longer
                // matches. onClientStarted then sees a non-STARTING state and closes that client.
                activePartition.setCurrentActionId(ACTION_ID_NOOP);
                break;
        }
        activePartition.setGeneration(expectedPartitionStatus.getGeneration());
        activePartition.setInitOffset(expectedPartitionStatus.getOffset());
        // Partition info and the client are left null or old here. The new generation's client is
        // built when its partition info arrives.
        activePartition.setState(PartitionState.INIT);
    }

    /**
     * on partition info request complete call back
     */
    @Override
    public void onGetPartitionInfoComplete(Map<PartitionRef, PartitionInfo> partitionInfoMap,
                                           Map<PartitionRef, Long> generationMap, Throwable throwable) {
        // Once stopping, partition info is ignored and no new clients are created.
        if (isStopping()) {
            return;
        }

        if (throwable == null) {
            // Each entry must pass five checks before a client is built: the partition is still
            // active, its generation matches, it has no info yet, the info has no error code, and
            // the guid matches the context.
            for (Map.Entry<PartitionRef, PartitionInfo> entry : partitionInfoMap.entrySet()) {
                Long generation = generationMap.get(entry.getKey());
                PartitionInfo partitionInfo = entry.getValue();
                ActivePartition activePartition = getActivePartition(partitionInfo.getPartition());
                if (activePartition == null) {
                    logger.warn("Got info of partition [{}][{}] while active partition not exists", partitionInfo.getPartition(), generation);
                    continue;
                }

                // The Long is unboxed for comparison, and a null generation is skipped first.
                // Example: info for generation 3 that arrives after a reset to 4 is dropped.
                if (generation == null || activePartition.getGeneration() != generation) {
                    logger.warn("Got info of partition [{}] of generation [{}], while current generation of the partition is [{}]",
                        partitionInfo.getPartition(), generation, activePartition.getGeneration());
                    continue;
                }

                // Guards against building a second client if info for the same generation arrives
                // twice.
                if (activePartition.getPartitionInfo() != null) {
                    logger.warn("Partition info has already been set for {}", activePartition);
                    continue;
                }

                // Bad info removes the entry outright. A later commit response can create it
                // again.
                if (partitionInfo.getErrCode() != CODE_NO_ERROR) {
                    logger.error("Got invalid partition info [{}][{}] for [{}][{}]",
                        partitionInfo.getErrCode(), partitionInfo.getErrMsg(), partitionInfo.getPartition(), generation);
                    activePartitionMap.remove(activePartition.getPartition());
                    continue;
                }

                if (!StringUtils.equals(partitionInfo.getGuid(), context.getAppGuid())) {
                    logger.error("Got invalid guid from the partition info [{}], expected [{}], group [{}]",
                        partitionInfo, context.getAppGuid(), context.getAppGroup());
                    activePartitionMap.remove(activePartition.getPartition());
                    continue;
                }
                activePartition.setPartitionInfo(partitionInfo);
                try {
                    // The client gets the next notifier in round-robin order and starts from the
                    // offset the cluster manager supplied.
                    activePartition.setClient(partitionClientFactory.create(context, partitionInfo, getNextListener(), activePartition.getInitOffset(), filterDbTable));
                } catch (Exception e) {
                    logger.error("Failed to create client for partition [{}], mark the partition as stopped", activePartition, e);
                    // A partition that fails here stays in the map as STOPPED and is removed by
                    // the next getLocalConsumerStatus.
                    activePartition.setState(PartitionState.STOPPED);
                    continue;
                }
                // The state and a fresh action id are set before the asynchronous start, so
                // onClientStarted can tell this start from any later one.
                activePartition.setState(PartitionState.STARTING);
                activePartition.setCurrentActionId(getNextActionId());
                startClient(activePartition.getPartition(), activePartition.getClient(), activePartition.getCurrentActionId());
            }
        } else {
            logger.error("Failed to get partition info for {}", generationMap, throwable);
            // On failure, only entries still in INIT at the same generation are dropped. They are
            // created again if a later commit response lists them.
            for (Map.Entry<PartitionRef, Long> entry : generationMap.entrySet()) {
                ActivePartition activePartition = getActivePartition(entry.getKey().getPartition());
                if (activePartition != null &&
                    activePartition.getGeneration() == entry.getValue() &&
                    activePartition.getState() == PartitionState.INIT) {
                    activePartitionMap.remove(activePartition.getPartition());
                    logger.error("Removed partition [{}][{}] due to getting partition info failure",
                        activePartition.getPartition(), activePartition.getGeneration(), throwable);
                }
            }
        }
    }

    /**
     * Applies the outcome of a start posted back by startClient. A successful client that nothing
     * still waits for is closed with the no-op id.
     */
    void onClientStarted(String partition, long actionId, PartitionClient client, Throwable throwable) {
        logger.info("onClientStarted");
        if (throwable == null) {
            logger.info("Client for partition [{}][{}][{}] started, action id [{}]",
                context.getAppGuid(), context.getAppGroup(), partition, actionId);
        } else {
            logger.warn("Failed to start client for partition [{}][{}][{}], action id [{}]",
                context.getAppGuid(), context.getAppGroup(), partition, actionId, throwable);
        }

        // During shutdown a successful client is closed at once. onClientStopped also returns
        // early while stopping, so no state changes here.
        if (isStopping()) {
            if (throwable == null) {
                logger.warn("Client for partition [{}][{}][{}], action id [{}] started while the partition manager is not running",
                    context.getAppGuid(), context.getAppGroup(), partition, actionId);
                stopClient(partition, client, ACTION_ID_NOOP);
            }
            return;
        }

        ActivePartition activePartition = getActivePartition(partition);
        if (activePartition == null) {
            if (throwable == null) {
                logger.warn("Client started while no active partition [{}][{}][{}] exists, action id [{}]",
                    context.getAppGuid(), context.getAppGroup(), partition, actionId);
                stopClient(partition, client, ACTION_ID_NOOP);
            } else {
                logger.warn("Client started failed while no active partition [{}][{}][{}] exists, action id [{}]",
                    context.getAppGuid(), context.getAppGroup(), partition, actionId, throwable);
            }
            return;
        }

        if (throwable == null) {
            switch (activePartition.getState()) {
                case STARTING:
                    // Example: a start with id 7 is in flight when a generation reset and new info
                    // start the partition again with id 9. When result 7 arrives the partition is
                    // STARTING with id 9, so client 7 is closed instead of promoted.
                    if (activePartition.getCurrentActionId() == actionId) {
                        activePartition.setState(PartitionState.RUNNING);
                        activePartition.setClient(client);
                        activePartition.setCurrentActionId(ACTION_ID_NOOP);
                        // extendLease reopens the controller if it is closed and sets the lease to
                        // last successful commit plus the session timeout.
                        activePartition.extendLease(getSessionTimeoutMs());
                    } else {
                        logger.error("Client started for partition {}, but the action id does not match [{}]", activePartition, actionId);
                        stopClient(partition, client, ACTION_ID_NOOP);
                    }
                    break;
                case INIT:
                case RUNNING:
                case STOPPING:
                case STOPPED:
                default:
                    logger.error("Client started for partition {}, but the partition is in an invalid state [{}]", activePartition, activePartition.getState());
                    // The stray client is closed with the start's own action id and the partition
                    // is marked STOPPING.
                    stopClient(partition, client, actionId);
                    activePartition.setState(PartitionState.STOPPING);
                    break;
            }
        } else {
            // Only the attempt the partition still waits for marks it STOPPED.
            // getLocalConsumerStatus removes it on its next call.
            if (activePartition.getCurrentActionId() == actionId) {
                logger.error("Failed to start client for partition {}", activePartition, throwable);
                activePartition.setCurrentActionId(ACTION_ID_NOOP);
                activePartition.setState(PartitionState.STOPPED);
            } else {
                logger.error("Failed to start client for [{}][{}][{}], " +
                        "action id [{}], while the current action id is [{}], ignore",
                    context.getAppGuid(), context.getAppGroup(), partition, actionId, activePartition.getCurrentActionId());
            }
        }
    }

    /**
     * Applies the outcome of a close posted back by stopClient. A close that ended with an
     * exception still completes the partition.
     */
    void onClientStopped(String partition, long actionId, Throwable throwable) {
        if (throwable == null) {
            logger.info("Client for partition [{}][{}][{}] stopped, action id [{}]",
                context.getAppGuid(), context.getAppGroup(), partition, actionId);
        } else {
            logger.warn("Failed to stop client for partition [{}][{}][{}], action id [{}]",
                context.getAppGuid(), context.getAppGroup(), partition, actionId, throwable);
        }

        if (isStopping()) {
            return;
        }
        ActivePartition activePartition = getActivePartition(partition);
        if (activePartition == null) {
            logger.warn("No active partition for [{}] exists, action id [{}]", partition, actionId);
            return;
        }

        // Only the stop this partition is waiting for completes it. Example: a partition reset to
        // INIT by handleInvalidGeneration ignores the result of its old client's stop.
        if (activePartition.getState() != PartitionState.STOPPING || activePartition.getCurrentActionId() != actionId) {
            logger.error("Partition [{}] is not in expected state, action id [{}]", activePartition, actionId);
            return;
        }

        // getLocalConsumerStatus removes the STOPPED entry on its next call.
        activePartition.setState(PartitionState.STOPPED);
        activePartition.setCurrentActionId(ACTION_ID_NOOP);
        activePartition.setClient(null);
    }

    /**
     * Per-partition record held in activePartitionMap. It keeps the generation, the start offset,
     * partition info, the client, the lifecycle state with the time it was entered, the last
     * successful commit time and the pending action id.
     */
    static class ActivePartition {
        private final PartitionManager partitionManager;
        private final String partition;
        private final List<PartitionStateChangeListener> stateChangeListeners;
        private final PartitionRef ref;
        private final Time time;

        private PartitionInfo partitionInfo;
        private long generation;
        private String initOffset;

        /**
         * Also set through setState in the constructor, so stateStartTime and the listeners see
         * INIT.
         */
        private PartitionState state = PartitionState.INIT;
        private long stateStartTime;

        private PartitionClient client;

        private long lastSuccessCommitAt;

        /**
         * Holds the id of the start or stop whose callback may change this partition's state, or
         * ACTION_ID_NOOP when none is pending.
         */
        private long currentActionId = ACTION_ID_NOOP;

        /**
         * Only set through setMessage. getMessage includes it in the JSON under "message" whenever
         * it is non-null.
         */
        private String message;

        public ActivePartition(PartitionManager partitionManager, String partition, Time time) {
            this(partitionManager, partition, time, Collections.<PartitionStateChangeListener>emptyList());
        }

        public ActivePartition(PartitionManager partitionManager, String partition, Time time, List<PartitionStateChangeListener> stateChangeListeners) {
            this.partitionManager = partitionManager;
            this.partition = partition;
            this.time = time;
            this.stateChangeListeners = stateChangeListeners;
            // Built once from the manager's context. It is the key used in onCommitComplete's
            // returned map and in listener callbacks.
            this.ref = new PartitionRef(partitionManager.getContext().getAppGuid(),
                partitionManager.getContext().getAppGroup(),
                partition);
            // setState records stateStartTime for isStateTimeout and tells the listeners of INIT,
            // with a null IPartition since no client exists yet.
            this.setState(PartitionState.INIT);
        }

        public String getPartition() {
            return partition;
        }

        public PartitionRef getRef() {
            return ref;
        }

        public PartitionInfo getPartitionInfo() {
            return partitionInfo;
        }

        public void setPartitionInfo(PartitionInfo partitionInfo) {
            this.partitionInfo = partitionInfo;
        }

        public long getGeneration() {
            return generation;
        }

        public void setGeneration(long generation) {
            this.generation = generation;
        }

        public String getInitOffset() {
            return initOffset;
        }

        public void setInitOffset(String initOffset) {
            this.initOffset = initOffset;
        }

        /**
         * Null when there is no client. getLocalConsumerStatus then leaves the partition out of
         * its report.
         */
        public String offset() {
            if (client != null) {
                return client.offset();
            }
            return null;
        }

        public PartitionState getState() {
            return state;
        }

        /**
         * Every call, even one to the same state, restarts the clock for isStateTimeout and
         * notifies every listener. The IPartition passed is taken from whatever client is set at
         * that moment, or null.
         */
        public void setState(PartitionState state) {
            this.state = state;
            this.stateStartTime = time.millis();

            if (!stateChangeListeners.isEmpty()) {
                for (PartitionStateChangeListener partitionStateChangeListener : stateChangeListeners) {
                    IPartition iPartition = null;
                    if (client != null) {
                        iPartition = client.getPartition();
                    }
                    partitionStateChangeListener.onStateChanged(getRef(), state, iPartition);
                }
            }
        }

        public long getStateStartTime() {
            return stateStartTime;
        }

        public long getLastSuccessCommitAt() {
            return lastSuccessCommitAt;
        }

        public void setLastSuccessCommitAt(long lastSuccessCommitAt) {
            this.lastSuccessCommitAt = lastSuccessCommitAt;
        }

        public void setCurrentActionId(long currentActionId) {
            this.currentActionId = currentActionId;
        }

        public long getCurrentActionId() {
            return currentActionId;
        }

        public PartitionClient getClient() {
            return client;
        }

        /**
         * Example: last successful commit at 100000 with a 30000 ms timeout sets the lease to
         * 130000. A closed controller is reopened first. Without a client it only logs, but still
         * returns the computed time.
         */
        public long extendLease(long sessionTimeoutMs) {
            long toMs = getLastSuccessCommitAt() + sessionTimeoutMs;
            if (getClient() != null) {
                logger.info("To extend lease of partition [{}] to [{}]", getPartition(), toMs);
                if (getClient().getNotifyController().isClosed()) {
                	logger.info("getNotifyController is closed,then open");
                    getClient().getNotifyController().open();
                }
                getClient().getNotifyController().extendLeaseTo(toMs);
            } else {
                logger.error("No client for partition {} to extend the lease", this);
            }
            return toMs;
        }

        public void setClient(PartitionClient client) {
            this.client = client;
        }

        /**
         * Logs the client's metrics on every call but puts them in the JSON only when withMetrics
         * is true.
         */
        public String getMessage(boolean withMetrics) {
            Map<String, Object> map = new HashMap<String, Object>();
            if (client != null) {
                Map<String, Object> metrics = client.getMetrics();
                logger.info("Partition {} metrics: {}", ref, metrics);
                if (withMetrics) {
                    map.put("metrics", client.getMetrics());
                }
            }
            if (message != null) {
                map.put("message", message);
            }
            return JSON.toJSONString(map);
        }

        public void setMessage(String message) {
            this.message = message;
        }

        /**
         * Brackets the guid, group, partition, generation and state; the log lines throughout use
         * this form.
         */
        @Override
        public String toString() {
            return "[" + partitionManager.getContext().getAppGuid() + "][" +
                partitionManager.getContext().getAppGroup() + "][" + getPartition() + "][" + getGeneration() + "][" + getState() + "]";
        }

    }
}
