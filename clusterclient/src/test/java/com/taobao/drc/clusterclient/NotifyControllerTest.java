/*
 * Drives NotifyController with a clock field instead of real time, so lease expiry and the rate
 * metric can be checked exactly.
 */
package com.taobao.drc.clusterclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class NotifyControllerTest {
    private long now = 10_000;

    @Test
    public void leaseIsValidUntilItsExpiryWhileOpen() {
        // A fresh controller has no lease. It is valid only while it is open and now is before the
        // lease end, so it turns invalid once now reaches 12000.
        NotifyController<Object> controller = new NotifyController<>(() -> now);
        assertFalse(controller.isValid());
        controller.extendLeaseTo(12_000);
        assertTrue(controller.isValid());
        controller.close();
        assertFalse(controller.isValid());
        controller.open();
        assertTrue(controller.isValid());
        now = 12_000;
        assertFalse(controller.isValid());
    }

    @Test
    public void metricsGiveTheRateSinceTheLastSample() {
        NotifyController<Object> controller = new NotifyController<>(() -> now);
        assertFalse(controller.getMetrics().containsKey("notified.rps"));
        for (int i = 0; i < 300; i++) {
            controller.onNotified(null);
        }
        now += 1500;
        Map<String, Object> metrics = controller.getMetrics();
        // 300 notifications over 1500 ms give 300 / 1.5 = 200 per second.
        assertEquals(200L, metrics.get("notified.rps"));
        assertEquals(300L, metrics.get("notified.size"));
        assertEquals(now, controller.getLastNotifiedMs() + 1500);
    }
}
