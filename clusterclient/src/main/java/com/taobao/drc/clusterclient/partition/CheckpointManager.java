/*
 * Keeps booked checkpoints in submission order in a bounded doubly linked list between two
 * sentinel nodes, all guarded by one ReentrantLock. book appends at the tail and blocks while
 * count has reached capacity. ack unlinks any node, marks it acked and wakes one waiting booker
 * through notFull. The node after head is therefore the oldest checkpoint not yet acked, which
 * callers read as the earliest outstanding position. latest keeps the last booked checkpoint even
 * after it is acked.
 */
package com.taobao.drc.clusterclient.partition;

import com.taobao.drc.clusterclient.util.Gaugeable;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按提交顺序保存未确认的checkpoint(有界双向链表),供外部查询和确认
 */
public class CheckpointManager implements Gaugeable, Iterable<BaseCheckpoint> {
    public static final String KEY_CHECKPOINT_FIRST = "checkpoint.first";
    public static final String KEY_CHECKPOINT_LAST = "checkpoint.last";
    public static final String KEY_CHECKPOINT_LATEST = "checkpoint.latest";
    public static final String KEY_CHECKPOINT_QUEUE_SIZE = "checkpoint.queue.size";
    public static final String KEY_CHECKPOINT_QUEUE_CAPACITY = "checkpoint-manager.queue.capacity";
    private final static Logger logger = LoggerFactory.getLogger(CheckpointManager.class);

    /**
     * Maximum number of un-acked checkpoints; count is the number of real nodes currently linked.
     */
    private final int capacity;
    // 当前Checkpoint数据量
    private int count;
    private final ReentrantLock lock = new ReentrantLock();

    private final Condition notFull = lock.newCondition();

    /**
     * Sentinels with no partition, linked by the constructor into a ring (head.prev is tail and
     * tail.next is head), so every real node has non-null neighbours and splicing needs no null
     * checks.
     */
    private final BaseCheckpoint head;
    private final BaseCheckpoint tail;
    /**
     * The last booked checkpoint; ack does not clear it, so it still answers after the queue
     * drains.
     */
    private BaseCheckpoint latest;

    public CheckpointManager(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("Illegal capacity [" + capacity + "]");
        }
        this.head = new BaseCheckpoint(null);
        this.tail = new BaseCheckpoint(null);
        this.latest = null;
        this.capacity = capacity;

        this.count = 0;

        head.setPrev(tail);
        head.setNext(tail);

        tail.setPrev(head);
        tail.setNext(head);
    }

    /**
     * 阻塞提交一个checkpoint,如果队列已满,则等待队列中的checkpoint被提交后才将此checkpoint插入存储队列
     *
     * @param checkpoint 被提交的checkpoint
     */
    public void book(BaseCheckpoint checkpoint) throws InterruptedException {
        if (checkpoint == null) {
            throw new NullPointerException();
        }

        lock.lock();
        try {
            // A non-null link shows the node was booked before, and ack keeps the links, so
            // re-booking is refused even after an ack.
            if (checkpoint.getPrev() != null || checkpoint.getNext() != null) {
                throw new IllegalArgumentException("Invalid checkpoint to book: checkpoint [" + checkpoint.toString() + "]" + " may have already been booked");
            }

            // This is a loop rather than an if because another booker may take the freed slot
            // first. Example: with capacity 2 and A and B booked, a third call waits here until
            // ack(A) signals notFull.
            while (count >= capacity) {
                logger.warn("ack too slow, checkpoint queue is full:count=" + count + ",capacity=" + capacity);
                notFull.await();
            }

            // Splices the node in before tail: its own links are set first, then the old last node
            // and tail are pointed at it.
            checkpoint.setPrev(tail.getPrev());
            checkpoint.setNext(tail);

            tail.getPrev().setNext(checkpoint);
            tail.setPrev(checkpoint);

            latest = checkpoint;
            count++;
        } finally {
            lock.unlock();
        }
    }

    /**
     * 将指定的checkpoint标记为成功并从存储队列移除
     *
     * @param checkpoint 被提交的checkpoint
     */
    public void ack(BaseCheckpoint checkpoint) {
        if (checkpoint == null) {
            throw new NullPointerException();
        }

        lock.lock();
        try {
            // A node that was never booked has null links and is rejected; an acked node keeps its
            // links and is caught by isAcked below, so a double ack is only logged.
            if (checkpoint.getPrev() == null || checkpoint.getNext() == null) {
                throw new NoSuchElementException("Invalid checkpoint to ack: checkpoint [" + checkpoint.toString() + "]" + " may have already been committed");
            }

            if (checkpoint.isAcked()) {
                logger.debug("Checkpoint[[{}]] has already been acked", checkpoint);
            } else {
                BaseCheckpoint prev = checkpoint.getPrev();
                BaseCheckpoint next = checkpoint.getNext();

                // Nodes can be removed from the middle, so acks may come out of order; head's
                // successor advances only when the oldest node is acked.
                prev.setNext(next);
                next.setPrev(prev);
                checkpoint.ack();
                count--;

                // Exactly one slot was freed, so waking one booker is enough.
                notFull.signal();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * 寻找第一个没被确认的Checkpoint,如果没有没被确认的,返回最后一个Checkpoint,可能为null
     *
     * @return 第一个没被确认的Checkpoint
     */
    public BaseCheckpoint getFirstNotAckedOrLatestCheckpoint() {
        lock.lock();
        try {
            // With an empty queue this returns latest, which is already acked, or null if nothing
            // was ever booked.
            if (count == 0) {
                return latest;
            } else {
                return head.getNext();
            }
        } finally {
            lock.unlock();
        }
    }

    public int size() {
        lock.lock();
        try {
            return count;
        } finally {
            lock.unlock();
        }
    }

    public int getCapacity() {
        return capacity;
    }


    /**
     * These helpers read the links without locking, so callers must hold the lock, as getMetrics
     * does.
     */
    private BaseCheckpoint getFirstCheckpoint() {
        if (head.getNext() == tail) {
            return null;
        } else {
            return head.getNext();
        }
    }

    private BaseCheckpoint getLastCheckpoint() {
        if (tail.getPrev() == head) {
            return null;
        } else {
            return tail.getPrev();
        }
    }

    @Override
    public Map<String, Object> getMetrics() {
        Map<String, Object> map = new TreeMap<String, Object>();
        map.put(KEY_CHECKPOINT_QUEUE_CAPACITY, this.getCapacity());
        lock.lock();
        try {
            // size() takes the lock again, which ReentrantLock allows because this thread already
            // holds it.
            map.put(KEY_CHECKPOINT_QUEUE_SIZE, this.size());
            if (getFirstCheckpoint() != null) {
                map.put(KEY_CHECKPOINT_FIRST, getFirstCheckpoint().toString());
            }
            if (getLastCheckpoint() != null) {
                map.put(KEY_CHECKPOINT_LAST, getLastCheckpoint().toString());
            }
            if (latest != null) {
                map.put(KEY_CHECKPOINT_LATEST, latest.toString());
            }
            return map;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Iterator<BaseCheckpoint> iterator() {
        return new Iterator<BaseCheckpoint>() {
            // Captured when the iterator is created; nodes acked later keep their next link, so
            // the walk can still move past them.
            private BaseCheckpoint current = head.getNext();

            @Override
            public boolean hasNext() {
                return current != null && current != tail;
            }

            @Override
            public BaseCheckpoint next() {
                lock.lock();
                try {
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    BaseCheckpoint ret = current;
                    current = current.getNext();
                    // Skips nodes already acked so the next step lands on a checkpoint still in
                    // the list; the node being returned is not rechecked.
                    while (current != null && current != tail && current.isAcked()) {
                        current = current.getNext();
                    }
                    return ret;
                } finally {
                    lock.unlock();
                }
            }

            @Override
            public void remove() {
                // The iterator is read-only; checkpoints leave the list only through ack.
                throw new UnsupportedOperationException();
            }
        };
    }
}
