/*
 * Exercises the checkpoint bookkeeping of DefaultPartitionImpl. Checkpoints are booked in order
 * and acked in any order through the checkpoint itself. The partition's checkpoint is the oldest
 * booked one not yet acked, or the last acked one once all are. Booking blocks while the partition
 * is at capacity and resumes after an ack. Booking the same checkpoint twice, acking one never
 * booked and a capacity of 0 are each refused.
 */
package com.taobao.drc.clusterclient.partition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taobao.drc.clusterclient.impl.DefaultPartitionImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

public class CheckpointManagerTest {
    /**
     * Builds a partition named p0 whose last argument caps how many booked checkpoints may wait
     * for an ack; the other arguments are fixed values that no test reads back.
     */
    private static DefaultPartitionImpl<BaseCheckpoint> partition(int capacity) {
        return new DefaultPartitionImpl<BaseCheckpoint>("p0", "g", "grp", "t", 0, 1, capacity);
    }

    /**
     * The offset is also used as the id, so checkpoint(p, 2) has the text h:3306:f:2:1:2. The
     * partition is passed in because acking the checkpoint changes that partition's state.
     */
    private static BaseCheckpoint checkpoint(DefaultPartitionImpl<BaseCheckpoint> partition, int offset) {
        return new BaseCheckpoint("h:3306:f:" + offset + ":1:" + offset, partition);
    }

    @Test
    public void checkpointIsTheFirstNotAckedOrTheLatest() throws Exception {
        DefaultPartitionImpl<BaseCheckpoint> partition = partition(10);
        // Before any booking a partition has no checkpoint and reports null.
        assertNull(partition.getCheckpoint());
        BaseCheckpoint a = checkpoint(partition, 1);
        BaseCheckpoint b = checkpoint(partition, 2);
        BaseCheckpoint c = checkpoint(partition, 3);
        partition.bookCheckpoint(a);
        partition.bookCheckpoint(b);
        partition.bookCheckpoint(c);
        assertSame(a, partition.getCheckpoint());

        // Acking b out of order leaves a as the checkpoint, since a was booked earlier and is
        // still pending.
        b.ackAsConsumed();
        assertSame(a, partition.getCheckpoint());
        List<BaseCheckpoint> iterated = new ArrayList<>();
        for (BaseCheckpoint checkpoint : partition.getCheckpoints()) {
            iterated.add(checkpoint);
        }
        // Iteration yields only the checkpoints still waiting for an ack, in booking order, so the
        // acked b is gone.
        assertEquals(Arrays.asList(a, c), iterated);

        a.ackAsConsumed();
        // Once a is acked, c is the oldest pending checkpoint.
        assertSame(c, partition.getCheckpoint());
        c.ackAsConsumed();
        // With every checkpoint acked, the checkpoint stays at the last acked one, c, instead of
        // turning null.
        assertSame(c, partition.getCheckpoint());
        // The metrics then report an empty queue and c's text as the latest checkpoint.
        assertEquals(0, partition.getMetrics().get(CheckpointManager.KEY_CHECKPOINT_QUEUE_SIZE));
        assertEquals(c.toString(), partition.getMetrics().get(CheckpointManager.KEY_CHECKPOINT_LATEST));
    }

    /**
     * With capacity 1, booking b has to wait until a is acked; the timeout keeps a hang from
     * stalling the run.
     */
    @Test(timeout = 5000)
    public void bookingBlocksAtCapacityUntilAnAck() throws Exception {
        final DefaultPartitionImpl<BaseCheckpoint> partition = partition(1);
        BaseCheckpoint a = checkpoint(partition, 1);
        final BaseCheckpoint b = checkpoint(partition, 2);
        partition.bookCheckpoint(a);
        Thread booker = new Thread(() -> {
            try {
                partition.bookCheckpoint(b);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        booker.start();
        // After 300 ms the booker thread should still be blocked inside bookCheckpoint.
        booker.join(300);
        assertTrue(booker.isAlive());
        assertSame(a, partition.getCheckpoint());

        // Acking a frees the single slot, so the booker's call returns and b becomes the
        // checkpoint.
        a.ackAsConsumed();
        booker.join();
        assertSame(b, partition.getCheckpoint());
    }

    @Test
    public void refusesRebookingUnbookedAcksAndNoCapacity() throws Exception {
        DefaultPartitionImpl<BaseCheckpoint> partition = partition(10);
        BaseCheckpoint a = checkpoint(partition, 1);
        partition.bookCheckpoint(a);
        try {
            // Booking the same checkpoint object a second time throws IllegalArgumentException.
            partition.bookCheckpoint(a);
            fail("booked twice");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Acking a checkpoint that was never booked throws NoSuchElementException.
            checkpoint(partition, 2).ackAsConsumed();
            fail("acked an unbooked checkpoint");
        } catch (NoSuchElementException expected) {
        }
        try {
            // The constructor refuses a capacity of 0.
            partition(0);
            fail("capacity 0 accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
