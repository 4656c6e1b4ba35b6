/*
 * Runs ConsumerExample.createClient against a ClusterManagerStub loaded from
 * ../stubs/cluster.json. It checks that the single consumer runs both demo-0 and demo-1, receives
 * records from each and moves their stored offsets past the configured ones. After stop it checks
 * that the consumer is no longer counted and the offsets did not move back.
 */
package com.taobao.drc.clusterclient.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taobao.drc.clusterclient.BaseClusterContext;
import com.taobao.drc.clusterclient.impl.DefaultClusterClientImpl;
import com.taobao.drc.clusterclient.partition.PartitionState;
import com.taobao.drc.stubs.ClusterManagerStub;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

public class ConsumerExampleTest {
    private static final String GUID = "demo-guid";
    private static final String GROUP = "demo-group";

    /**
     * Reads the fourth colon-separated field, the file offset, for example 1024 from
     * h1:3306:mysql-bin.3:1024:1:7.
     */
    private static long fileOffset(String checkpoint) {
        return Long.parseLong(checkpoint.split(":")[3]);
    }

    @Test
    public void consumesBothPartitionsAndCommitsOffsetsUntilStopped() throws Exception {
        // Port 0 takes a free port, read back through getPort. The config path is resolved against
        // the working directory, so the test must run from a directory next to stubs.
        ClusterManagerStub stub = ClusterManagerStub.start(0, "../stubs/cluster.json");
        try {
            // The configured offsets, read before any commit, are the baseline the committed ones
            // must exceed.
            long configured0 = fileOffset(stub.getOffset(GUID, GROUP, "demo-0"));
            long configured1 = fileOffset(stub.getOffset(GUID, GROUP, "demo-1"));
            Map<String, PartitionState> states = new ConcurrentHashMap<>();
            Set<String> delivered = ConcurrentHashMap.newKeySet();
            // Extends PrintingListener so records are still printed and acked, and notes each
            // partition that delivered at least one batch.
            ConsumerExample.PrintingListener listener = new ConsumerExample.PrintingListener() {
                @Override
                public void notify(List<ConsumerExample.Message> messages) throws Exception {
                    super.notify(messages);
                    delivered.add(messages.get(0).getPartition().getName());
                }
            };
            DefaultClusterClientImpl<BaseClusterContext, ConsumerExample.Message, ConsumerExample.PrintingListener,
                ConsumerExample.ClientFactory> client = ConsumerExample.createClient("http://127.0.0.1:" + stub.getPort(),
                GUID, GROUP, listener, (ref, state, partition) -> states.put(ref.getPartition(), state));
            client.start();

            // Polls every 200 ms for up to 30 s until both partitions have delivered and both
            // stored offsets have moved; the asserts below then show which condition failed.
            long due = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < due
                && !(delivered.size() == 2
                    && fileOffset(stub.getOffset(GUID, GROUP, "demo-0")) > configured0
                    && fileOffset(stub.getOffset(GUID, GROUP, "demo-1")) > configured1)) {
                Thread.sleep(200);
            }
            assertEquals(PartitionState.RUNNING, states.get("demo-0"));
            assertEquals(PartitionState.RUNNING, states.get("demo-1"));
            assertEquals(2, delivered.size());
            // While the client runs, exactly one consumer is counted for the guid/group.
            assertEquals(1, stub.getConsumerCount(GUID, GROUP));
            long committed0 = fileOffset(stub.getOffset(GUID, GROUP, "demo-0"));
            assertTrue(committed0 > configured0);
            assertTrue(fileOffset(stub.getOffset(GUID, GROUP, "demo-1")) > configured1);

            client.stop();
            client.waitForStop(10);
            // After stopping, the last state seen for demo-0 is STOPPING.
            assertEquals(PartitionState.STOPPING, states.get("demo-0"));
            // the final commit carried the last offsets and dropped the consumer
            assertEquals(0, stub.getConsumerCount(GUID, GROUP));
            // The final offset may equal the earlier one if nothing was acked in between, so only
            // a move backwards fails.
            assertTrue(fileOffset(stub.getOffset(GUID, GROUP, "demo-0")) >= committed0);
        } finally {
            stub.stop();
        }
    }
}
