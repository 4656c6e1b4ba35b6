/*
 * Checks that MessageNotifier hands each batch to its listener on a thread of its own, keeps going
 * after the listener throws, and counts what it delivered. Two single-message batches are queued.
 * The listener records the thread name and record, counts down a latch, and throws for the bad
 * record, whose exception must reach noException.
 */
package com.taobao.drc.clusterclient;

import static org.junit.Assert.assertEquals;

import com.taobao.drc.clusterclient.partition.BaseCheckpoint;
import com.taobao.drc.clusterclient.partition.IPartition;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MessageNotifierTest {
    /**
     * A record-only message; its partition and checkpoint are null, and the test reads neither.
     */
    static class Message extends AbstractClusterMessage<String, IPartition, BaseCheckpoint> {
        Message(String record) {
            super(record, null);
        }

        @Override
        public BaseCheckpoint getCheckpoint() {
            return null;
        }
    }

    @Test(timeout = 5000)
    public void deliversOnItsOwnThreadAndSurvivesListenerErrors() throws Exception {
        final List<String> seen = new CopyOnWriteArrayList<>();
        final List<Exception> errors = new CopyOnWriteArrayList<>();
        final CountDownLatch delivered = new CountDownLatch(2);
        // Built with the thread prefix T_; the thread name asserted below, T_notifier, is that
        // prefix followed by notifier.
        MessageNotifier<Message> notifier = new MessageNotifier<>(new MessageListener<Message>() {
            @Override
            public void notify(List<Message> messages) throws Exception {
                seen.add(Thread.currentThread().getName() + "/" + messages.get(0).getRecord());
                delivered.countDown();
                if (messages.get(0).getRecord().equals("bad")) {
                    throw new Exception("bad record");
                }
            }

            @Override
            public void noException(Exception e) {
                errors.add(e);
            }
        }, 4, "T_");
        notifier.start();
        notifier.onMessages(Collections.singletonList(new Message("bad")));
        notifier.onMessages(Collections.singletonList(new Message("good")));
        // Waits for both deliveries, since they run on the notifier thread, not on this one.
        assertEquals(true, delivered.await(3, TimeUnit.SECONDS));

        assertEquals(2, seen.size());
        assertEquals("T_notifier/bad", seen.get(0));
        assertEquals("T_notifier/good", seen.get(1));
        assertEquals(1, errors.size());
        assertEquals("bad record", errors.get(0).getMessage());
        notifier.shutdown();
        // Read after shutdown; both batches count, including the one whose listener threw.
        assertEquals(2L, notifier.getMetrics().get("notified.size"));
    }
}
