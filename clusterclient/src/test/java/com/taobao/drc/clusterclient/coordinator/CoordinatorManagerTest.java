/*
 * Checks that CoordinatorManager shares coordinators per cluster address and closes one only when
 * its last user releases it. The factory records each InlineCoordinator it makes, so the test can
 * count creations and closes.
 */
package com.taobao.drc.clusterclient.coordinator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CoordinatorManagerTest {
    @Test
    public void poolsCoordinatorsPerAddressAndClosesAtTheLastRelease() throws Exception {
        final List<InlineCoordinator> created = new ArrayList<>();
        CoordinatorManager manager = new CoordinatorManager((address, prefix, ioThreads) -> {
            InlineCoordinator coordinator = new InlineCoordinator(address);
            created.add(coordinator);
            return coordinator;
        }, "T_", 2, 1);

        Coordinator a1 = manager.acquireCoordinator("http://a");
        Coordinator a2 = manager.acquireCoordinator("http://a");
        Coordinator a3 = manager.acquireCoordinator("http://a");
        Coordinator b1 = manager.acquireCoordinator("http://b");
        assertSame(a1, a2);
        assertNotSame(a1, a3);
        assertNotSame(a1, b1);
        assertEquals(3, created.size());

        assertTrue(manager.releaseCoordinator(a1).isDone());
        assertEquals(0, ((InlineCoordinator) a1).closes);
        // a1 has room again, so it is taken before a3
        assertSame(a1, manager.acquireCoordinator("http://a"));
        manager.releaseCoordinator(a1);
        manager.releaseCoordinator(a2);
        assertEquals(1, ((InlineCoordinator) a1).closes);
        assertEquals(0, ((InlineCoordinator) a3).closes);

        // Releasing a coordinator the manager never handed out, even one for a known address,
        // completes at once and closes nothing.
        InlineCoordinator unknown = new InlineCoordinator("http://c");
        assertTrue(manager.releaseCoordinator(unknown).isDone());
        assertTrue(manager.releaseCoordinator(new InlineCoordinator("http://a")).isDone());
        assertEquals(0, unknown.closes);
    }
}
