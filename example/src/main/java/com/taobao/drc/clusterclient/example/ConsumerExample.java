/*
 * Runs a consumer for a given number of seconds. main builds a BaseClusterContext from the command
 * line and hands it to DefaultClusterClientImpl with a ClientFactory and both listeners; it then
 * starts, sleeps, stops and waits. Each RecordMakingClient runs its own thread that, while its
 * NotifyController is valid, books checkpoints in a DefaultPartitionImpl and passes batches of
 * Message to the notifier. PrintingListener acks every checkpoint, which frees room for booking
 * and moves the offset that RecordMakingClient.offset reports.
 */
package com.taobao.drc.clusterclient.example;

import com.taobao.drc.clusterclient.AbstractClusterMessage;
import com.taobao.drc.clusterclient.BaseClusterContext;
import com.taobao.drc.clusterclient.MessageListener;
import com.taobao.drc.clusterclient.MessageNotifier;
import com.taobao.drc.clusterclient.NotifyController;
import com.taobao.drc.clusterclient.PartitionClient;
import com.taobao.drc.clusterclient.PartitionClientFactory;
import com.taobao.drc.clusterclient.clustermanager.PartitionInfo;
import com.taobao.drc.clusterclient.impl.DefaultClusterClientImpl;
import com.taobao.drc.clusterclient.impl.DefaultPartitionImpl;
import com.taobao.drc.clusterclient.partition.BaseCheckpoint;
import com.taobao.drc.clusterclient.partition.IPartition;
import com.taobao.drc.clusterclient.partition.PartitionRef;
import com.taobao.drc.clusterclient.partition.PartitionState;
import com.taobao.drc.clusterclient.partition.PartitionStateChangeListener;
import com.taobao.drc.clusterclient.util.ManifestUtils;
import com.taobao.drc.clusterclient.util.Time;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A consumer application's part: the context, a partition client per partition that makes records
 * in place of a data source, a listener that prints and acks them, and a state listener.
 * Usage: ConsumerExample CLUSTER_URL GUID GROUP SECONDS
 */
public class ConsumerExample {
    /**
     * Each batch holds 10 records and the thread sleeps 500 ms after each batch, so a valid
     * partition makes at most about 20 records a second.
     */
    static final int BATCH_SIZE = 10;
    static final long BATCH_INTERVAL_MS = 500;

    public static void main(String[] args) throws Exception {
        // Exactly four arguments are needed; anything else prints the usage and exits with status
        // 2.
        if (args.length != 4) {
            System.err.println("usage: java -jar consumer-example.jar CLUSTER_URL GUID GROUP SECONDS");
            System.exit(2);
        }
        DefaultClusterClientImpl<BaseClusterContext, Message, PrintingListener, ClientFactory> client =
            createClient(args[0], args[1], args[2], new PrintingListener(), new PrintingStateListener());
        client.start();
        // SECONDS is parsed as a long and scaled to milliseconds, so 30 gives a 30000 ms run.
        Thread.sleep(Long.parseLong(args[3]) * 1000);
        client.stop();
        client.waitForStop(60);
        System.out.println("stopped");
    }

    /**
     * Shared by main and ConsumerExampleTest so both build the client the same way; taking the
     * listeners as arguments lets the test pass its own.
     */
    static DefaultClusterClientImpl<BaseClusterContext, Message, PrintingListener, ClientFactory> createClient(
            String clusterUrl, String guid, String group, PrintingListener listener,
            PartitionStateChangeListener stateListener) throws IOException {
        BaseClusterContext context = new BaseClusterContext();
        context.setClusterUrl(clusterUrl);
        context.setAppGuid(guid);
        context.setAppGroup(group);
        context.setAppGroupUserName("example-user");
        context.setAppGroupPassword("example-password");
        // This cap becomes the capacity of each DefaultPartitionImpl made by ClientFactory. A
        // partition's thread therefore blocks in bookCheckpoint once 1000 of its records wait for
        // an ack.
        context.setMaxCountOfBufferedRecordsNotAcked(1000);
        context.setMaxSizeOfNotifyMessageQueue(16);
        return new DefaultClusterClientImpl<>(context, new ClientFactory(),
            Collections.singletonList(listener), Collections.singletonList(stateListener),
            ManifestUtils.getVersion(ConsumerExample.class), null);
    }

    /**
     * Carries one text record together with its partition and checkpoint; the listener reaches the
     * checkpoint through getCheckpoint to ack it.
     */
    static class Message extends AbstractClusterMessage<String, IPartition<BaseCheckpoint>, BaseCheckpoint> {
        private final BaseCheckpoint checkpoint;

        Message(String record, IPartition<BaseCheckpoint> partition, BaseCheckpoint checkpoint) {
            super(record, partition);
            this.checkpoint = checkpoint;
        }

        @Override
        public BaseCheckpoint getCheckpoint() {
            return checkpoint;
        }
    }

    static class PrintingListener implements MessageListener<Message> {
        @Override
        public void notify(List<Message> messages) throws Exception {
            // Assumes a non-empty batch: an empty list would make get(-1) throw
            // IndexOutOfBoundsException.
            Message last = messages.get(messages.size() - 1);
            System.out.println("batch from " + last.getPartition().getName() + ": " + messages.size()
                + " records, last checkpoint " + last.getCheckpoint());
            for (Message message : messages) {
                // Acking is what lets the partition's checkpoint advance and frees booking room. A
                // message left unacked would keep offset() at that record and, at capacity, block
                // its partition's thread.
                message.getCheckpoint().ackAsConsumed();
            }
        }

        @Override
        public void noException(Exception e) {
            System.out.println("listener error: " + e);
        }
    }

    static class PrintingStateListener implements PartitionStateChangeListener {
        @Override
        public void onStateChanged(PartitionRef ref, PartitionState state, IPartition partition) {
            System.out.println("partition " + ref.getPartition() + " " + state);
        }
    }

    static class ClientFactory implements PartitionClientFactory<BaseClusterContext, MessageNotifier<Message>> {
        @Override
        public PartitionClient create(BaseClusterContext context, PartitionInfo partitionInfo,
                                      MessageNotifier<Message> notifier, String initOffset, String filterDbTable) {
            // Each partition gets its own DefaultPartitionImpl sized by the context's cap on
            // unacked records; initOffset is where the record numbering resumes.
            return new RecordMakingClient(
                new DefaultPartitionImpl<BaseCheckpoint>(partitionInfo, context.getMaxCountOfBufferedRecordsNotAcked()),
                notifier, initOffset);
        }
    }

    /**
     * Stands in for the data source: while its lease is valid, it makes records whose checkpoints
     * continue from the init offset.
     */
    static class RecordMakingClient implements PartitionClient<BaseCheckpoint>, Runnable {
        private final DefaultPartitionImpl<BaseCheckpoint> partition;
        /**
         * run only makes records while this controller's isValid is true, and the same controller
         * is exposed through getNotifyController.
         */
        private final NotifyController<Message> controller = new NotifyController<>(Time.SYSTEM);
        private final MessageNotifier<Message> notifier;
        private final String initOffset;
        private final Thread thread;
        /**
         * volatile so the flag that close sets on another thread is seen by the loop in run.
         */
        private volatile boolean closed = false;

        RecordMakingClient(DefaultPartitionImpl<BaseCheckpoint> partition, MessageNotifier<Message> notifier,
                           String initOffset) {
            this.partition = partition;
            this.notifier = notifier;
            this.initOffset = initOffset;
            // The thread is only created here and is started by start; its name carries the
            // partition name.
            this.thread = new Thread(this, "example-client-" + partition.getName());
        }

        @Override
        public void start() {
            thread.start();
        }

        @Override
        public void run() {
            // initOffset must be a six-field checkpoint text. Its ip, port and file are reused for
            // every record, and its offset is where numbering starts. A null or non-numeric offset
            // field makes parseLong throw and ends the thread before any record.
            BaseCheckpoint from = new BaseCheckpoint(initOffset, partition);
            long offset = Long.parseLong(from.getFileOffset());
            try {
                while (!closed) {
                    // While the controller is not valid no records are made; the thread rechecks
                    // every BATCH_INTERVAL_MS.
                    if (!controller.isValid()) {
                        Thread.sleep(BATCH_INTERVAL_MS);
                        continue;
                    }
                    List<Message> batch = new ArrayList<>();
                    for (int i = 0; i < BATCH_SIZE; i++) {
                        // Offsets rise by one per record, so with an init offset of 1024 the first
                        // batch uses 1025 to 1034, both as file offset and as id.
                        offset++;
                        // Builds the text ip:port:file:offset:seconds:offset, with the current
                        // Unix time in seconds as the timestamp, in the six-field form
                        // BaseCheckpoint parses.
                        BaseCheckpoint checkpoint = new BaseCheckpoint(from.getIp() + ":" + from.getPort() + ":"
                            + from.getFile() + ":" + offset + ":" + System.currentTimeMillis() / 1000 + ":" + offset, partition);
                        // Booking before the hand-over keeps records in the partition's pending
                        // list in order. The call blocks at capacity until the listener acks, and
                        // an interrupt from close ends it with InterruptedException.
                        partition.bookCheckpoint(checkpoint);
                        batch.add(new Message("record " + offset + " of " + partition.getName(), partition, checkpoint));
                    }
                    controller.setNotifying(true);
                    notifier.onMessages(batch);
                    for (Message message : batch) {
                        // onNotified is called for each message only after onMessages has
                        // returned, with notifying still set.
                        controller.onNotified(message);
                    }
                    controller.setNotifying(false);
                    Thread.sleep(BATCH_INTERVAL_MS);
                }
            } catch (InterruptedException e) {
                // close() interrupts a thread that waits to book or hand over a batch
            }
        }

        @Override
        public boolean isActive() {
            // Activity means the thread is alive, so the client turns inactive once run returns,
            // whether through close, an interrupt or an exception.
            return thread.isAlive();
        }

        @Override
        public String offset() {
            // Gives the partition's checkpoint text (the oldest unacked one, or the last acked)
            // and falls back to the init offset before anything is booked.
            BaseCheckpoint checkpoint = partition.getCheckpoint();
            return checkpoint == null ? initOffset : checkpoint.toString();
        }

        @Override
        public NotifyController getNotifyController() {
            return controller;
        }

        @Override
        public IPartition<BaseCheckpoint> getPartition() {
            return partition;
        }

        @Override
        public void close() {
            // The flag stops the loop at its next check, and the interrupt wakes a thread blocked
            // in sleep or in booking. join then waits for run to end, and the caller's interrupt
            // status is restored if that wait is interrupted.
            closed = true;
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public Map<String, Object> getMetrics() {
            // Copies the partition metrics into a sorted map and then adds the controller's; a key
            // present in both takes the controller's value.
            Map<String, Object> metrics = new TreeMap<>(partition.getMetrics());
            metrics.putAll(controller.getMetrics());
            return metrics;
        }
    }
}
