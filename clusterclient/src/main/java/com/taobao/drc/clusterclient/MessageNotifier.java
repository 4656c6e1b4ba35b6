/*
 * Decouples batch producers from a user MessageListener through a bounded blocking queue drained
 * by one dedicated thread. Producers call onMessages, which blocks while the queue is full; the
 * thread begun by start takes one batch at a time, hands it to notify, counts its size and
 * remembers its last message. Listener exceptions are logged and handed back to the listener's
 * noException, then the loop goes on. shutdown clears the running flag, interrupts and joins the
 * thread, and getMetrics samples the counter and the last message's checkpoint for throughput and
 * lag figures.
 */
package com.taobao.drc.clusterclient;

import com.taobao.drc.clusterclient.partition.BaseCheckpoint;
import com.taobao.drc.clusterclient.partition.IPartition;
import com.taobao.drc.clusterclient.util.Gaugeable;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageNotifier<M extends AbstractClusterMessage<?,? extends IPartition, ? extends BaseCheckpoint>>
        implements Runnable, Gaugeable {

    private static final String KEY_MESSAGE_PENDING_NUM = "queue.size";
    private static final String KEY_MESSAGE_CAPACITY = "queue.capacity";
    private static final String KEY_MESSAGE_SIZE = "notified.size";
    private static final String KEY_MESSAGE_LAST_PERIOD_MS = "notified.sample_period_ms";
    private static final String KEY_MESSAGE_RPS_LAST_PERIOD = "notified.rps";
    private static final String KEY_MESSAGE_LAST_NOTIFIED_CHECKPOINT = "notified.last_notified_checkpoint";
    private static final String KEY_MESSAGE_LATENCY = "notified.latency_sec";

    private static final Logger logger = LoggerFactory.getLogger(MessageNotifier.class);

    private final int queueSize;

    private final BlockingQueue<List<M>> msgQueue;

    private final MessageListener<M> messageListener;

    private final Thread thread;

    /**
     * Only the notifier thread writes this; volatile lets getMetrics on another thread see whole,
     * current values.
     */
    private volatile long consumedCounter = 0;

    private volatile long lastSampleCounter = 0;

    private volatile long lastSampleMs = System.currentTimeMillis();

    private volatile M lastNotifiedMessage = null;

    private volatile boolean running;

    public MessageNotifier(MessageListener<M> messageListener, int queueSize, String threadNamePrefix) {
        this(messageListener, queueSize, threadNamePrefix, false);
    }

    public MessageNotifier(MessageListener<M> messageListener, int queueSize, String threadNamePrefix, boolean fair) {
        if (messageListener == null) {
            throw new NullPointerException();
        }
        this.queueSize = queueSize;
        this.messageListener = messageListener;
        // Created but not started here; start must be called exactly once, as a second
        // Thread.start throws IllegalThreadStateException.
        this.thread = new Thread(this);
        this.thread.setName(threadNamePrefix + "notifier");
        if (fair) {
            // The fair queue serves blocked producers in arrival order; both queue types throw
            // IllegalArgumentException when queueSize is zero or negative.
            this.msgQueue = new ArrayBlockingQueue<>(queueSize, true);
        } else {
            this.msgQueue = new LinkedBlockingDeque<>(queueSize);
        }
        this.running = true;
    }

    public void start() {
        thread.start();
    }

    public void shutdown() throws InterruptedException {
        // The flag is cleared before the interrupt, so when take wakes with InterruptedException
        // the loop condition fails and the thread exits; batches still queued are not delivered.
        running = false;
        thread.interrupt();
        // join waits for any notify call in progress to return, so a listener that ignores
        // interruption delays shutdown.
        thread.join();
    }

    @Override
    public void run() {
        while (running) {
            try {
                List<M> messages = msgQueue.take();
                try {
                    messageListener.notify(messages);
                } finally {
                    // In finally, so a batch whose notify threw still counts toward notified.size:
                    // the counter tracks batches taken, not batches processed without error.
                    consumedCounter += messages.size();
                }
                // Reached only after notify succeeds, so a failed batch never becomes
                // lastNotifiedMessage; empty batches are skipped to avoid get(-1).
                if (!messages.isEmpty()) {
                    lastNotifiedMessage = messages.get(messages.size() - 1);
                }
            } catch (InterruptedException e) {
                // shutdown会中断线程, 属于正常情况, 用info进行打印
                logger.info("Notified was interrupted");
            } catch (Exception e) {
                // 用户的回调抛出的异常, 用error进行打印
                logger.error("Caught exception in notifier", e);
                // The failed batch is not retried; the loop moves on to the next queued batch.
                messageListener.noException(e);
            }
        }
    }

    public void onMessages(List<M> messages) throws InterruptedException {
        if (messages == null) {
            throw new NullPointerException();
        }
        // put blocks while the queue is full, which holds producers back to the listener's pace;
        // the list is queued as is.
        msgQueue.put(messages);
    }

    @Override
    public Map<String, Object> getMetrics() {
        Map<String, Object> map = new TreeMap<>();
        long now = System.currentTimeMillis();
        // Each call resets the sample point, so the rate covers only the span since the previous
        // getMetrics call, or since construction on the first call.
        long periodMs = now - lastSampleMs;
        long sampleCounter = consumedCounter;
        long msgNum = sampleCounter - lastSampleCounter;
        lastSampleMs = now;
        lastSampleCounter = sampleCounter;
        // 通知的数据量, 此值是一直在递加的
        map.put(KEY_MESSAGE_SIZE, consumedCounter);
        // 处理数据的频率
        if (periodMs > 0) {
            map.put(KEY_MESSAGE_LAST_PERIOD_MS, periodMs);
            // Integer math: 5000 messages over 2500 ms give 5000*1000/2500 = 2000 per second.
            map.put(KEY_MESSAGE_RPS_LAST_PERIOD, msgNum * 1000 / periodMs);
        }
        // 通知队列的容量
        map.put(KEY_MESSAGE_CAPACITY, queueSize);
        // 目前通知队列中待处理的批次数
        map.put(KEY_MESSAGE_PENDING_NUM, msgQueue.size());
        if(lastNotifiedMessage != null) {
            //最后通知的消息的Checkpoint
            map.put(KEY_MESSAGE_LAST_NOTIFIED_CHECKPOINT, lastNotifiedMessage.getCheckpoint());
            //消息延迟时间，以秒为基本单位
            if(lastNotifiedMessage.getCheckpoint() != null) {
                // The timestamp is treated as seconds since the epoch: a now of 1000000100 s
                // against a checkpoint of 1000000040 gives 60 seconds latency.
                long timestamp = Long.valueOf(lastNotifiedMessage.getCheckpoint().getTimestamp());
                map.put(KEY_MESSAGE_LATENCY,(System.currentTimeMillis() / 1000) - timestamp);
            }
        }
        return map;
    }

    public void onExcepion(Exception e) {
        // Routes an error from another component to the same listener callback, run on the
        // caller's thread rather than the notifier thread.
        messageListener.noException(e);
    }

}
