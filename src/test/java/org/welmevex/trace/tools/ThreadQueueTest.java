/*
 * Checks TraceinoUI's operation queue: operations run in the order they were enqueued, a throwing
 * operation does not stop the ones after it, and the queue's thread is a daemon.
 */
package org.welmevex.trace.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ThreadQueueTest {

	@Test
	void runsInOrderAndSurvivesAFailingRunnable() throws Exception {
		// CopyOnWriteArrayList is used because the queue's thread writes the list while the test
		// thread reads it.
		List<Integer> ran = new CopyOnWriteArrayList<Integer>();
		CountDownLatch done = new CountDownLatch(1);
		TraceinoUI.enqueueUIOperation(() -> ran.add(1));
		TraceinoUI.enqueueUIOperation(() -> {
			throw new IllegalStateException("expected by the test");
		});
		TraceinoUI.enqueueUIOperation(() -> ran.add(2));
		TraceinoUI.enqueueUIOperation(done::countDown);
		// Waiting on the last operation covers the earlier ones, given in-order running. The wait
		// gives up after 5 seconds instead of hanging.
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals(Arrays.asList(1, 2), ran);
		assertTrue(TraceinoUI.getThreadQueue().isDaemon());
	}

}
