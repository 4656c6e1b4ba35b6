/*
 * Tracks per-partition notification state against an injected Time clock: a notifying flag, an
 * open or closed flag, a lease expiry in milliseconds and a count of delivered messages. isValid
 * holds only while open and before the expiry set by extendLeaseTo, which starts at 0, so a new
 * controller is invalid until a lease is granted. onNotified stamps the time and bumps the counter
 * that getMetrics samples for rates.
 */
package com.taobao.drc.clusterclient;

import com.taobao.drc.clusterclient.util.Gaugeable;
import com.taobao.drc.clusterclient.util.Time;

import java.util.Map;
import java.util.TreeMap;

public class NotifyController<R> implements Gaugeable {

    private static final String KEY_NOTIFIED_MESSAGE_SIZE = "notified.size";

    private static final String KEY_NOTIFIED_MESSAGE_SAMPLE_PERIOD_MS = "notified.sample_period_ms";

    private static final String KEY_NOTIFIED_MESSAGE_RPS = "notified.rps";

    private final Time time;

    private volatile boolean notifying;

    private volatile long expirationMs = 0;

    private volatile boolean closed = false;

    private volatile long lastNotifiedMs = 0;

    private volatile long notifiedCounter = 0;

    private volatile long lastSampleCounter = 0;

    private volatile long lastSampleMs = 0;

    public NotifyController(Time time) {
        this.time = time;
        notifying = false;
    }

    public boolean isNotifying() {
        return notifying;
    }

    public void setNotifying(boolean isNotifying) {
        this.notifying = isNotifying;
    }

    public void onNotified(R message) {
        lastNotifiedMs = time.millis();
        notifiedCounter++;
    }

    public long getLastNotifiedMs() {
        return lastNotifiedMs;
    }

    public boolean isValid() {
        // Strict comparison: with expiry 10000, a clock of 9999 is valid and 10000 is not.
        return !isClosed() && time.millis() < expirationMs;
    }

    public void extendLeaseTo(long targetMs) {
        // Sets an absolute expiry rather than adding to it, so a smaller target shortens the
        // lease.
        expirationMs = targetMs;
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }

    public void open() {
        // Reopening does not renew the lease; isValid still needs an expiry in the future.
        closed = false;
    }

    @Override
    public Map<String, Object> getMetrics() {
        Map<String, Object> map = new TreeMap<>();
        long now = time.millis();
        long sampleCounter = notifiedCounter;
        // The first call only records a baseline and reports the total; rates appear from the
        // second call on, e.g. 300 messages over 1500 ms give 200 per second.
        if (lastSampleMs > 0) {
            long periodMs = now - lastSampleMs;
            long msgNum = sampleCounter - lastSampleCounter;
            if (periodMs > 0) {
                map.put(KEY_NOTIFIED_MESSAGE_SAMPLE_PERIOD_MS, periodMs);
                map.put(KEY_NOTIFIED_MESSAGE_RPS, msgNum * 1000 / periodMs);
            }
        }
        // 记录本次采样点, 首次调用时作为基准
        lastSampleMs = now;
        lastSampleCounter = sampleCounter;
        // 当前已经通知到客户端的数据量
        map.put(KEY_NOTIFIED_MESSAGE_SIZE, notifiedCounter);
        return map;
    }

}
