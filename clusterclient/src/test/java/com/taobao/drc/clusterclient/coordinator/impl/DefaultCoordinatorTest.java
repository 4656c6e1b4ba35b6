/*
 * Runs DefaultCoordinator against a local ClusterManagerStub loaded from a cluster file, with
 * RecordingManager as the registered partition manager. Each test builds the coordinator with an
 * APIProxy for the stub, or for a path the stub does not serve, and registers managers. It then
 * forces commits with commitAndWait and inspects the answers and failures handed back, or the
 * offsets and consumer counts the stub kept. tearDown closes the coordinator unconditionally, so
 * every test must assign it.
 */
package com.taobao.drc.clusterclient.coordinator.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taobao.drc.clusterclient.BaseClusterContext;
import com.taobao.drc.clusterclient.ConsumerState;
import com.taobao.drc.clusterclient.PartitionManager;
import com.taobao.drc.clusterclient.clustermanager.APIProxy;
import com.taobao.drc.clusterclient.clustermanager.BatchCommitRequest;
import com.taobao.drc.clusterclient.clustermanager.BatchCommitResponse;
import com.taobao.drc.clusterclient.clustermanager.ExpectedConsumerStatus;
import com.taobao.drc.clusterclient.clustermanager.ExpectedPartitionStatus;
import com.taobao.drc.clusterclient.clustermanager.LocalConsumerStatus;
import com.taobao.drc.clusterclient.clustermanager.LocalPartitionStatus;
import com.taobao.drc.clusterclient.clustermanager.PartitionInfo;
import com.taobao.drc.clusterclient.partition.PartitionRef;
import com.taobao.drc.stubs.ClusterManagerStub;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DefaultCoordinatorTest {
    private static final String GUID = "demo-guid";
    private static final String GROUP = "demo-group";

    private ClusterManagerStub stub;
    private String url;
    private DefaultCoordinator coordinator;

    /** Reports a fixed status and records what the coordinator answers. */
    class RecordingManager implements PartitionManager<BaseClusterContext, Object> {
        final BaseClusterContext context = new BaseClusterContext();
        final List<ExpectedConsumerStatus> answers = new CopyOnWriteArrayList<>();
        final List<Throwable> failures = new CopyOnWriteArrayList<>();
        /**
         * Volatile because the test thread changes these while another thread may build the local
         * status from them.
         */
        volatile String state = "RUNNING";
        volatile LocalPartitionStatus partition;

        RecordingManager() {
            context.setClusterUrl(url);
            context.setAppGuid(GUID);
            context.setAppGroup(GROUP);
        }

        public void start() {
        }

        public void stop() {
        }

        public void waitForStop(long timeLimitInSec) {
        }

        public BaseClusterContext getContext() {
            return context;
        }

        public ConsumerState getState() {
            return ConsumerState.valueOf(state);
        }

        public Object getNextListener() {
            return null;
        }

        /**
         * Rebuilt on each call from the current state and partition, so changing those fields
         * before a commit changes what is sent.
         */
        public LocalConsumerStatus getLocalConsumerStatus() {
            LocalConsumerStatus status = new LocalConsumerStatus(GUID, GROUP, "u", "pw", "1.0.0", "127.0.0.1", 10,
                state, "{}");
            if (partition != null) {
                status.addPartition(partition);
            }
            return status;
        }

        /**
         * Sorts each outcome into answers or failures and always returns an empty generation map.
         */
        public Map<PartitionRef, Long> onCommitComplete(ExpectedConsumerStatus expectedStatus, Throwable throwable) {
            if (throwable == null) {
                answers.add(expectedStatus);
            } else {
                failures.add(throwable);
            }
            return Collections.emptyMap();
        }

        public void onGetPartitionInfoComplete(Map<PartitionRef, PartitionInfo> partitionInfos,
                                               Map<PartitionRef, Long> offsets, Throwable throwable) {
        }
    }

    @Before
    public void setUp() throws Exception {
        // The url is built from the port the stub reports; RecordingManager's context and each
        // APIProxy use it.
        stub = ClusterManagerStub.start(0, "../stubs/cluster.json");
        url = "http://127.0.0.1:" + stub.getPort();
    }

    @After
    public void tearDown() throws Exception {
        coordinator.asyncClose().get(10, TimeUnit.SECONDS);
        stub.stop();
    }

    /**
     * An empty task on the event thread is awaited, so the test reads answers only after that
     * thread has worked through what the commit queued before it.
     */
    private void commitAndWait() throws Exception {
        coordinator.collectAndCommit();
        coordinator.runOnEventThread(() -> { }).get();
    }

    @Test(timeout = 10000)
    public void allocatedSeqReplacesTheLocalOne() throws Exception {
        coordinator = new DefaultCoordinator(url, 0, "T_", new APIProxy(url), 1);
        RecordingManager manager = new RecordingManager();
        coordinator.register(manager).get();
        commitAndWait();
        ExpectedConsumerStatus first = manager.answers.get(0);
        // The first answer allocates a new seq in place of local-0. The 30 s session and 3 s
        // commit period it carries become 30000 and 3000 ms on the coordinator.
        assertTrue(first.isNewSeqAllocated());
        assertEquals("local-0", first.getLocalSeq());
        assertEquals(30000, coordinator.getSessionTimeoutMs());
        assertEquals(3000, coordinator.getCommitPeriodMs());

        commitAndWait();
        ExpectedConsumerStatus last = manager.answers.get(manager.answers.size() - 1);
        assertFalse(last.isNewSeqAllocated());
        // The next commit runs under the allocated seq, so the answer names it as the seq and
        // allocates nothing new.
        assertEquals(first.getAllocatedSeq(), last.getSeq());
    }

    @Test(timeout = 10000)
    public void failedCommitReachesEveryManager() throws Exception {
        // The proxy points at a path the stub does not serve, so the commit fails; an
        // IllegalStateException is expected, which HttpClientTest shows for answers other than
        // 200.
        coordinator = new DefaultCoordinator(url, 0, "T_", new APIProxy(url + "/missing"), 1);
        RecordingManager first = new RecordingManager();
        RecordingManager second = new RecordingManager();
        coordinator.register(first).get();
        coordinator.register(second).get();
        commitAndWait();
        // The failure must reach each registered manager, and neither gets an answer.
        assertTrue(first.failures.get(0) instanceof IllegalStateException);
        assertTrue(second.failures.get(0) instanceof IllegalStateException);
        assertTrue(first.answers.isEmpty());
    }

    @Test(timeout = 15000)
    public void deregisterSendsAFinalCommitWithTheLastOffsets() throws Exception {
        coordinator = new DefaultCoordinator(url, 0, "T_", new APIProxy(url), 1);
        RecordingManager manager = new RecordingManager();
        coordinator.register(manager).get();
        commitAndWait();
        // After the first commit the stub counts this manager as one consumer of the guid and
        // group.
        assertEquals(1, stub.getConsumerCount(GUID, GROUP));

        String offset = "127.0.0.1:3306:mysql-bin.000001:1234:1765000000:0";
        // A stopping partition with an offset under a stopping consumer. deregister sends this as
        // a final commit, after which the stub has stored the offset and dropped the consumer.
        manager.partition = new LocalPartitionStatus("demo-0", 1, offset, "STOPPING", "{}");
        manager.state = "STOPPING";
        coordinator.deregister(manager).get(10, TimeUnit.SECONDS);
        assertEquals(offset, stub.getOffset(GUID, GROUP, "demo-0"));
        assertEquals(0, stub.getConsumerCount(GUID, GROUP));
    }

    /**
     * The first final commit is held while the second manager deregisters and the coordinator is
     * closed, as a pooled coordinator's last release does.
     */
    @Test(timeout = 20000)
    public void closeDuringAFinalCommitStillSendsTheNextOne() throws Exception {
        final CountDownLatch inFlight = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // Holds the first commit whose leading consumer is stopping until release opens,
        // signalling inFlight once it waits; inFlight's count lets only one commit wait, and the
        // rest pass straight through.
        coordinator = new DefaultCoordinator(url, 0, "T_", new APIProxy(url) {
            @Override
            public BatchCommitResponse batchCommit(BatchCommitRequest request) throws IOException {
                if ("STOPPING".equals(request.getLocalConsumerStatusList().get(0).getState())
                        && inFlight.getCount() > 0) {
                    inFlight.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                return super.batchCommit(request);
            }
        }, 1);
        RecordingManager first = new RecordingManager();
        RecordingManager second = new RecordingManager();
        coordinator.register(first).get();
        coordinator.register(second).get();
        commitAndWait();

        // The first manager deregisters with an empty offset; its final commit then blocks in the
        // proxy on another thread.
        first.partition = new LocalPartitionStatus("demo-0", 1, "", "STOPPING", "{}");
        first.state = "STOPPING";
        coordinator.deregister(first);
        inFlight.await();

        // Uses the partition and generation the stub gave second, so its final commit names a
        // partition it owns.
        ExpectedPartitionStatus owned = second.answers.get(0).getExpectedPartitionStatusList().get(0);
        String offset = "127.0.0.1:3306:mysql-bin.000001:5678:1765000000:0";
        second.partition = new LocalPartitionStatus(owned.getPartition(), owned.getGeneration(), offset,
                "STOPPING", "{}");
        second.state = "STOPPING";
        Future<?> deregistered = coordinator.deregister(second);
        // Queued while the first final commit is still blocked. release then lets that commit
        // finish, and the close must wait for second's final commit rather than drop it.
        Future<?> closed = coordinator.asyncClose();
        release.countDown();

        closed.get(10, TimeUnit.SECONDS);
        assertTrue(deregistered.isDone());
        // second's offset reached the stub and both consumers are gone, so closing did not cut off
        // the later deregister.
        assertEquals(offset, stub.getOffset(GUID, GROUP, owned.getPartition()));
        assertEquals(0, stub.getConsumerCount(GUID, GROUP));
    }
}
