/*
 * Drives DefaultPartitionManager by hand, with no threads or network. It uses an InlineCoordinator
 * behind a CoordinatorManager, a client factory that records TestClients or throws when
 * factoryFails is set, a state listener that logs each partition's states, and a clock read from
 * now. Tests feed commit answers through onCommitComplete and partition lookups through
 * onGetPartitionInfoComplete. They then check the generations returned, the recorded states, the
 * clients' closes and leases, and the status the manager would send next.
 */
package com.taobao.drc.clusterclient.impl;

import static com.taobao.drc.clusterclient.partition.PartitionState.INIT;
import static com.taobao.drc.clusterclient.partition.PartitionState.RUNNING;
import static com.taobao.drc.clusterclient.partition.PartitionState.STARTING;
import static com.taobao.drc.clusterclient.partition.PartitionState.STOPPED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.taobao.drc.clusterclient.BaseClusterContext;
import com.taobao.drc.clusterclient.ConsumerState;
import com.taobao.drc.clusterclient.MessageListener;
import com.taobao.drc.clusterclient.MessageNotifier;
import com.taobao.drc.clusterclient.NotifyController;
import com.taobao.drc.clusterclient.PartitionClient;
import com.taobao.drc.clusterclient.clustermanager.ExpectedConsumerStatus;
import com.taobao.drc.clusterclient.clustermanager.ExpectedPartitionStatus;
import com.taobao.drc.clusterclient.clustermanager.LocalPartitionStatus;
import com.taobao.drc.clusterclient.clustermanager.PartitionInfo;
import com.taobao.drc.clusterclient.coordinator.CoordinatorManager;
import com.taobao.drc.clusterclient.coordinator.InlineCoordinator;
import com.taobao.drc.clusterclient.impl.DefaultPartitionManager.Version;
import com.taobao.drc.clusterclient.partition.IPartition;
import com.taobao.drc.clusterclient.partition.PartitionRef;
import com.taobao.drc.clusterclient.partition.PartitionState;
import com.taobao.drc.clusterclient.partition.PartitionStateChangeListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

@SuppressWarnings({"rawtypes", "unchecked"})
public class DefaultPartitionManagerTest {
    // Shared clock for the manager and every client controller, so moving it ages every lease at
    // once.
    private long now = 100_000;
    private final Map<String, List<PartitionState>> states = new HashMap<>();
    private final List<TestClient> clients = new ArrayList<>();
    private final BaseClusterContext context = new BaseClusterContext();
    private boolean factoryFails = false;
    private DefaultPartitionManager<BaseClusterContext, MessageNotifier> manager;

    class TestClient implements PartitionClient {
        final NotifyController controller = new NotifyController(() -> now);
        final Object notifier;
        /**
         * The offset the factory was given; client() finds clients by it, so each test gives its
         * partitions distinct offsets.
         */
        final String initOffset;
        final String filterDbTable;
        int closes = 0;

        TestClient(Object notifier, String initOffset, String filterDbTable) {
            this.notifier = notifier;
            this.initOffset = initOffset;
            this.filterDbTable = filterDbTable;
        }

        public void start() {
        }

        public boolean isActive() {
            return true;
        }

        /**
         * Reports the starting offset as the current one, which the status built by the manager is
         * expected to carry.
         */
        public String offset() {
            return initOffset;
        }

        public NotifyController getNotifyController() {
            return controller;
        }

        public IPartition getPartition() {
            return null;
        }

        public void close() {
            closes++;
        }

        public Map<String, Object> getMetrics() {
            return Collections.emptyMap();
        }
    }

    @Before
    public void setUp() {
        context.setClusterUrl("http://cm");
        context.setAppGuid("g");
        context.setAppGroup("grp");
        context.setAppGroupUserName("u");
        context.setAppGroupPassword("pw");
        MessageListener listener = new MessageListener() {
            public void notify(List messages) {
            }

            public void noException(Exception e) {
            }
        };
        // Two notifiers; the first test expects its two partitions' clients to get different ones.
        List<MessageNotifier> notifiers = Arrays.asList(new MessageNotifier(listener, 1, "T_"),
            new MessageNotifier(listener, 1, "T_"));
        PartitionStateChangeListener stateListener = (ref, state, partition) ->
            states.computeIfAbsent(ref.getPartition(), k -> new ArrayList<>()).add(state);
        final InlineCoordinator coordinator = new InlineCoordinator("http://cm");
        // Every address maps to the one InlineCoordinator. db.tbl reaches each client as its
        // filter, as the first test checks.
        manager = new DefaultPartitionManager<>(new CoordinatorManager((a, p, n) -> coordinator, "T_", 10, 1),
            (ctx, info, notifier, initOffset, filterDbTable) -> {
                if (factoryFails) {
                    throw new IOException("no source");
                }
                TestClient client = new TestClient(notifier, initOffset, filterDbTable);
                clients.add(client);
                return client;
            },
            context, "2.1.0", "127.0.0.1", notifiers, Collections.singletonList(stateListener), () -> now, "db.tbl");
    }

    private static PartitionRef ref(String partition) {
        return new PartitionRef("g", "grp", partition);
    }

    private static ExpectedPartitionStatus expected(String partition, long generation, String offset, int errCode) {
        ExpectedPartitionStatus status = new ExpectedPartitionStatus();
        status.setPartition(partition);
        status.setGeneration(generation);
        status.setOffset(offset);
        status.setErrCode(errCode);
        return status;
    }

    // Builds a consumer answer that already carries an allocated seq; only errCode and the
    // partitions vary.
    private static ExpectedConsumerStatus consumer(int errCode, ExpectedPartitionStatus... partitions) {
        ExpectedConsumerStatus status = new ExpectedConsumerStatus();
        status.setNewSeqAllocated(true);
        status.setLocalSeq("local-0");
        status.setAllocatedSeq("1");
        status.setSeq("1");
        status.setErrCode(errCode);
        status.setExpectedPartitionStatusList(Arrays.asList(partitions));
        return status;
    }

    // A successful commit answer. The returned map holds each newly added or restarted partition
    // with its generation.
    private Map<PartitionRef, Long> commit(ExpectedPartitionStatus... partitions) {
        return manager.onCommitComplete(consumer(0, partitions), null);
    }

    private static PartitionInfo info(String partition, String guid, int errCode) {
        PartitionInfo info = new PartitionInfo();
        info.setGuid(guid);
        info.setGroup("grp");
        info.setPartition(partition);
        info.setTopic("t");
        info.setPartitionId(0);
        info.setPartitionNum(2);
        info.setErrCode(errCode);
        return info;
    }

    // Answers the lookup for every partition in the map with a valid entry for guid g, and passes
    // the same map back as the third argument.
    private void infos(Map<PartitionRef, Long> generations) {
        Map<PartitionRef, PartitionInfo> infos = new HashMap<>();
        for (PartitionRef ref : generations.keySet()) {
            infos.put(ref, info(ref.getPartition(), "g", 0));
        }
        manager.onGetPartitionInfoComplete(infos, generations, null);
    }

    private PartitionState lastState(String partition) {
        List<PartitionState> seen = states.get(partition);
        return seen.get(seen.size() - 1);
    }

    // Finds a client by the offset it was created from; if none matches, the test fails.
    private TestClient client(String initOffset) {
        for (TestClient client : clients) {
            if (client.initOffset.equals(initOffset)) {
                return client;
            }
        }
        throw new AssertionError("no client from " + initOffset);
    }

    @Test
    public void assignedPartitionsStartThroughTheFactoryAndReportTheirOffsets() {
        Map<PartitionRef, Long> generations = commit(expected("p0", 1, "o0", 0), expected("p1", 1, "o1", 0));
        assertEquals(ConsumerState.RUNNING, manager.getState());
        assertEquals(Long.valueOf(1), generations.get(ref("p0")));
        // Right after the commit the partition is only INIT; STARTING and RUNNING follow once its
        // info arrives.
        assertEquals(Arrays.asList(INIT), states.get("p0"));

        infos(generations);
        assertEquals(Arrays.asList(INIT, STARTING, RUNNING), states.get("p0"));
        assertEquals(Arrays.asList(INIT, STARTING, RUNNING), states.get("p1"));
        assertEquals("db.tbl", client("o0").filterDbTable);
        assertNotSame(client("o0").notifier, client("o1").notifier);
        // Starting a partition gives its client a valid lease without any further commit.
        assertTrue(client("o0").controller.isValid());

        Map<String, String> offsets = new HashMap<>();
        for (LocalPartitionStatus status : manager.getLocalConsumerStatus().getPartitions()) {
            assertEquals(1, status.getGeneration());
            assertEquals("RUNNING", status.getState());
            offsets.put(status.getPartition(), status.getOffset());
        }
        assertEquals("o0", offsets.get("p0"));
        assertEquals("o1", offsets.get("p1"));
    }

    @Test
    public void generationChangeRestartsThePartitionFromTheNewOffset() {
        infos(commit(expected("p0", 1, "o0", 0)));
        // The answer names generation 2 and a new offset with the invalid-generation code. The old
        // client is closed and the partition goes back to INIT under generation 2.
        Map<PartitionRef, Long> generations = commit(expected("p0", 2, "o2", DefaultPartitionManager.CODE_INVALID_GENERATION));
        assertEquals(Long.valueOf(2), generations.get(ref("p0")));
        assertEquals(1, client("o0").closes);
        assertEquals(INIT, lastState("p0"));

        // an answer for the old generation is stale
        infos(Collections.singletonMap(ref("p0"), 1L));
        // The lookup for generation 1 starts nothing, leaving the one original client.
        assertEquals(1, clients.size());
        // The lookup for generation 2 creates a client from o2, and the partition reaches RUNNING
        // again.
        infos(generations);
        assertEquals(RUNNING, lastState("p0"));
        assertEquals(2, manager.getLocalConsumerStatus().getPartitions().get(0).getGeneration());
        assertEquals("o2", manager.getLocalConsumerStatus().getPartitions().get(0).getOffset());
    }

    @Test
    public void writeFailure440ExtendsTheLeaseWhileOtherErrorsStopThePartition() {
        infos(commit(expected("p0", 1, "o0", 0)));
        TestClient client = client("o0");
        // Each write-failure answer, 25 s apart, extends the lease rather than stopping the
        // partition; at 150000 the client is still valid and unclosed.
        now = 125_000;
        commit(expected("p0", 1, "o0", DefaultPartitionManager.CODE_WRITE_DB_FAILURE));
        now = 150_000;
        commit(expected("p0", 1, "o0", DefaultPartitionManager.CODE_WRITE_DB_FAILURE));
        assertTrue(client.controller.isValid());
        assertEquals(0, client.closes);

        // Any other partition error, 403 here, closes the client, stops the partition, and removes
        // it at once from both the status and the active map.
        commit(expected("p0", 1, "o0", 403));
        assertEquals(1, client.closes);
        assertEquals(STOPPED, lastState("p0"));
        assertTrue(manager.getLocalConsumerStatus().getPartitions().isEmpty());
        assertFalse(manager.activePartitionMap.containsKey("p0"));
    }

    @Test
    public void consumerErrorsChangeNothingAndMaxConnsCapsNewPartitions() {
        infos(commit(expected("p0", 1, "o0", 0)));
        // A nonzero consumer errCode voids the whole answer: p0's 403 is ignored, p1 is not added,
        // and no generations come back.
        Map<PartitionRef, Long> generations = manager.onCommitComplete(
            consumer(1, expected("p0", 1, "o0", 403), expected("p1", 1, "o1", 0)), null);
        assertTrue(generations.isEmpty());
        assertEquals(0, client("o0").closes);
        assertEquals(Collections.singleton("p0"), manager.activePartitionMap.keySet());

        // With two connections allowed and p0 already active, only one of p1 and p2 can be added,
        // so one generation comes back.
        context.setMaxConns(2);
        assertEquals(1, commit(expected("p0", 1, "o0", 0), expected("p1", 1, "o1", 0),
            expected("p2", 1, "o2", 0)).size());
        assertEquals(2, manager.activePartitionMap.size());
    }

    @Test
    public void invalidOrFailedPartitionInfoDropsThePartition() {
        Map<PartitionRef, Long> generations = commit(expected("p0", 1, "o0", 0), expected("p1", 1, "o1", 0),
            expected("p2", 1, "o2", 0));
        Map<PartitionRef, PartitionInfo> infos = new HashMap<>();
        // p0's entry has an error and p1's belongs to another guid, so both are dropped without a
        // client; p2 has no entry and stays active.
        infos.put(ref("p0"), info("p0", "g", 7));
        infos.put(ref("p1"), info("p1", "other-guid", 0));
        manager.onGetPartitionInfoComplete(infos, generations, null);
        assertEquals(Collections.singleton("p2"), manager.activePartitionMap.keySet());
        assertTrue(clients.isEmpty());

        // A failed lookup drops every partition it was for, here the remaining p2.
        manager.onGetPartitionInfoComplete(new HashMap<>(), generations, new IOException("down"));
        assertTrue(manager.activePartitionMap.isEmpty());
    }

    @Test
    public void factoryFailureStopsThenRemovesThePartition() {
        factoryFails = true;
        infos(commit(expected("p0", 1, "o0", 0)));
        // A factory exception leaves the partition STOPPED but still in the map; the next status
        // build removes it.
        assertEquals(STOPPED, lastState("p0"));
        assertTrue(manager.activePartitionMap.containsKey("p0"));
        manager.getLocalConsumerStatus();
        assertFalse(manager.activePartitionMap.containsKey("p0"));
    }

    @Test
    public void failedCommitStopsSilentExpiredPartitionsAndPausesValidOnes() {
        infos(commit(expected("p0", 1, "o0", 0), expected("p1", 1, "o1", 0)));
        TestClient p0 = client("o0");
        TestClient p1 = client("o1");
        // After a failed commit at 110000, p0's controller is closed but its client keeps running,
        // and the next successful commit makes it valid again.
        now = 110_000;
        manager.onCommitComplete(null, new IOException("down"));
        assertTrue(p0.controller.isClosed());
        // the status for the next commit leaves the paused partition running
        manager.getLocalConsumerStatus();
        assertEquals(0, p0.closes);
        assertEquals(RUNNING, lastState("p0"));
        commit(expected("p0", 1, "o0", 0), expected("p1", 1, "o1", 0));
        assertTrue(p0.controller.isValid());

        now = 140_000;
        // At 140000 another failure closes p0's client, while p1, marked as notifying, keeps its
        // client and a valid lease.
        p1.controller.setNotifying(true);
        manager.onCommitComplete(null, new IOException("down"));
        assertEquals(1, p0.closes);
        assertEquals(0, p1.closes);
        assertTrue(p1.controller.isValid());
    }

    @Test
    public void commitAnswersSetIpAndMetricsGoOutAtMostEvery55Seconds() {
        // The answer's ip replaces the one the manager was built with.
        ExpectedConsumerStatus status = consumer(0);
        status.setIp("127.0.0.2");
        status.setVersion("99999999999.0.0");
        manager.onCommitComplete(status, null);
        assertEquals("127.0.0.2", manager.getLocalConsumerStatus().getIp());
        // Metrics ride in the message at first and are absent 3 s after the next commit. They
        // return 58 s on, once 55 s has passed.
        assertTrue(manager.getLocalConsumerStatus().getMessage().contains("metrics"));
        commit();
        now += 3000;
        assertEquals("{}", manager.getLocalConsumerStatus().getMessage());
        now += 55_000;
        assertTrue(manager.getLocalConsumerStatus().getMessage().contains("metrics"));
    }

    @Test
    public void versionsCompareNumerically() {
        // Parts compare as numbers, so 10 beats 9; a text that does not parse compares equal to
        // 0.0.0.
        assertTrue(new Version("2.10.0").compareTo(new Version("2.9.12-beta")) > 0);
        assertTrue(new Version("2.1.0").compareTo(new Version("2.1.1")) < 0);
        assertEquals(0, new Version("not-a-version").compareTo(new Version("0.0.0")));
    }
}
