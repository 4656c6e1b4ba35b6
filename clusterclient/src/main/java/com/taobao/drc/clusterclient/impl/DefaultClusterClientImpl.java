/*
 * Assembles a cluster consumer from message listeners and a partition manager, and drives its
 * start and stop. The constructor wraps each distinct listener in its own MessageNotifier, sized
 * and named from the context. It then hands the notifier list, the coordinator manager, the local
 * IP and the table filter to a DefaultPartitionManager. start launches the notifiers before the
 * partition manager. stop works in the other order: it stops the partition manager, shuts the
 * notifiers down, then waits with a limit of 60. The started and stopped flags are plain booleans
 * with no locking.
 */
package com.taobao.drc.clusterclient.impl;

import com.taobao.drc.clusterclient.AbstractClusterMessage;
import com.taobao.drc.clusterclient.BaseClusterContext;
import com.taobao.drc.clusterclient.MessageListener;
import com.taobao.drc.clusterclient.MessageNotifier;
import com.taobao.drc.clusterclient.PartitionClientFactory;
import com.taobao.drc.clusterclient.coordinator.CoordinatorManager;
import com.taobao.drc.clusterclient.coordinator.impl.DefaultCoordinatorFactory;
import com.taobao.drc.clusterclient.partition.BaseCheckpoint;
import com.taobao.drc.clusterclient.partition.IPartition;
import com.taobao.drc.clusterclient.partition.PartitionStateChangeListener;
import com.taobao.drc.clusterclient.util.NetworkUtils;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultClusterClientImpl<C extends BaseClusterContext,
                                      M extends AbstractClusterMessage<?, ? extends IPartition, ? extends BaseCheckpoint>,
                                      L extends MessageListener<M>,
                                      F extends PartitionClientFactory>  {
    private final static String DEFAULT_LOCAL_IP = "127.0.0.1";
    private final static Logger logger = LoggerFactory.getLogger(DefaultClusterClientImpl.class);

    /**
     * One notifier per distinct listener, in order of first appearance in the listener list; the
     * same list is handed to the partition manager.
     */
    private final List<MessageNotifier<M>> notifiers;
    private final DefaultPartitionManager<C, MessageNotifier<M>> partitionManager;
    private boolean started = false;
    private boolean stopped = false;

    private final C context;
    private String filterDbTable;

    public DefaultClusterClientImpl(
            C context,
            PartitionClientFactory<C, MessageNotifier<M>> partitionClientFactory,
            List<L> messageListeners,
            List<PartitionStateChangeListener> partitionStateChangeListeners,
            String version,
            String filterDbTable) {
        // Gets a coordinator manager from CoordinatorManager.getInstance, using a new
        // DefaultCoordinatorFactory and limits taken from the context; the other constructor
        // accepts a coordinator manager directly.
        this(
            context,
            partitionClientFactory,
            messageListeners,
            partitionStateChangeListeners,
            version,
            CoordinatorManager.getInstance(
                true,
                new DefaultCoordinatorFactory(),
                context.getThreadNamePrefix(),
                context.getMaxConsumerNumPerCoordinator(),
                context.getMaxIOThreadNumPerCoordinator()
            ),
            filterDbTable
        );
      }

    public DefaultClusterClientImpl(
            C context,
            PartitionClientFactory<C, MessageNotifier<M>> partitionClientFactory,
            List<L> messageListeners,
            List<PartitionStateChangeListener> partitionStateChangeListeners,
            String version,
            CoordinatorManager coordinatorManager,
            String filterDbTable) {
        // An empty list is rejected here; a null list fails on this call with a
        // NullPointerException.
        if (messageListeners.isEmpty()) {
            throw new IllegalArgumentException("DefaultClusterClientImpl No listeners!");
        }
        this.context = context;
        this.notifiers = new ArrayList<>();
        // IdentityHashMap compares listeners by reference, so one object passed twice gets a
        // single notifier, while two equal but distinct objects each get their own. Example: [a,
        // b, a] yields notifiers for a and b, plus one warning for the second a.
        Map<MessageListener, Boolean> listenerMap = new IdentityHashMap<>();
        for (L listener : messageListeners) {
            if (listenerMap.put(listener, true) == null) {
              notifiers.add(
                  new MessageNotifier<>(
                    listener,
                    context.getMaxSizeOfNotifyMessageQueue(),
                    context.getThreadNamePrefix(),
                    context.isNotifierFair()
                  )
              );
            } else {
                logger.warn("Listener [{}] has been added multiple times", listener);
            }
        }
        // Logs the raw list size, which counts duplicates, rather than the number of notifiers
        // created.
        logger.debug("DefaultClusterClientImpl:messageListeners num:[{}]", messageListeners.size());
        this.partitionManager = new DefaultPartitionManager<>(
                coordinatorManager,
                partitionClientFactory,
                context,
                version,
                getLocalIp(),
                this.notifiers,
                partitionStateChangeListeners,
                filterDbTable);
    }

    private String getLocalIp() {
        try {
            return NetworkUtils.getLocalIp();
        } catch (Exception e) {
            logger.error("Failed to get local ip, fallback to [{}]", DEFAULT_LOCAL_IP, e);
        }
        return DEFAULT_LOCAL_IP;
    }

    public void start() throws ExecutionException, InterruptedException {
        if (!started) {
            // Notifiers are started first, so they are already running when the partition manager
            // starts.
            for (MessageNotifier<M> notifier : notifiers) {
                notifier.start();
            }

            partitionManager.start();

            // started is set only after every step returns, so an exception from a notifier or the
            // partition manager leaves it false.
            started = true;
        } else {
            logger.warn(
                "Cluster client for [{}][{}] has already been started",
                context.getAppGuid(),
                context.getAppGroup());
        }
    }

    public void stop() throws InterruptedException {
        // A stop call before start only logs a warning and returns.
        if (!started) {
            logger.warn(
                "Cluster client for [{}][{}] cannot be stopped before started",
                context.getAppGuid(),
                context.getAppGroup());
            return;
        }

        if (!stopped) {
            // The partition manager is stopped before the notifiers shut down; the wait that
            // follows blocks until it finishes or the limit of 60 passes.
            partitionManager.stop();
            for (MessageNotifier<M> notifier : notifiers) {
                notifier.shutdown();
            }

            partitionManager.waitForStop(60);

            stopped = true;
            logger.info("Stopped cluster client for [{}][{}]", context.getAppGuid(), context.getAppGroup());
        } else {
            // A repeated stop still waits on the partition manager again before warning.
            partitionManager.waitForStop(60);
            logger.warn("Cluster client for [{}][{}] has already been stopped",
                context.getAppGuid(),
                context.getAppGroup());
        }
    }

    public void waitForStop(long timeLimitInSec) throws InterruptedException {
        // Until stop has completed, this only warns and returns without waiting.
        if (!stopped) {
            logger.warn("Cluster client for [{}][{}] has not yet been stopped",
                context.getAppGuid(),
                context.getAppGroup());
            return;
        }
        partitionManager.waitForStop(timeLimitInSec);
    }

}
