package org.welmevex.trace.tools;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Daemon thread running the queued operations one after the other, off the UI thread.
 */
public class ThreadQueue extends Thread {

	final BlockingQueue<Runnable> runnablesQueue = new LinkedBlockingQueue<Runnable>();

	public ThreadQueue() {
		super("Traceino operations");
		setDaemon(true);
	}

	@Override
	public void run() {
		while (true) {
			Runnable runnable;
			try {
				runnable = runnablesQueue.take();
			} catch (InterruptedException e) {
				return;
			}
			try {
				runnable.run();
			} catch (RuntimeException e) {
				// one failing operation does not stop the ones queued after it
				e.printStackTrace();
			}
		}
	}

}
