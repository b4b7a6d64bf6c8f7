/*
 * Periodic timer: on each tick it queues the previous PackageCollection for sending, opens a new
 * one and submits every registered scheme runner to a thread pool to fill it. An AtomicInteger
 * counts the runners still pending for a collection, and each finished or dropped runner
 * decrements it. When the count reaches zero the collection is queued for sending. Delayed tasks
 * later raise the pool's core size if work is still queued and send the current collection again
 * after 10 seconds.
 */
package com.duowan.sysop.hawk.metrics.client2;

import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

class SchemeTimer extends TimerBase {
	InternalLog logger = TimerThread.log;
	Deque<SchemaTaskRunner> schemes;
	ThreadPoolExecutor ex;
	volatile PackageCollection packColl;
  
	SchemeTimer(int period, ThreadPoolExecutor ex) {
		super(period);
		this.ex = ex;
		schemes = new LinkedList<SchemaTaskRunner>();
	}
	
	synchronized void add(SchemaDataTree dt) {
		schemes.addFirst(dt);
		SelfMetrics.sdkMetrics.add(dt.schemeName);
	}

	@Override
	void execute() {
		TimerThread.worker.add2SendQueue(packColl);
		resetQueue(new PackageCollection(getTimeout(), TimerThread.worker.updatedConf, SchemaDataTree.procAttrs.toList()));
		
		TimerThread.worker.timers.add(new DelayTask(5000){
			@Override
			void execute() {
				if(ex.getQueue().size() > 0) {
					ex.setCorePoolSize(2);
				}
			}
		});
		
		TimerThread.worker.timers.add(new DelayTask(10000) {
			@Override
			void execute() {
				// Reads the field at run time, so it sends whichever collection is current by
				// then.
				TimerThread.worker.add2SendQueue(packColl);
			}
		});
	}
	
	synchronized void resetQueue(final PackageCollection packColl) {
		this.packColl = packColl;
		final AtomicInteger count = new AtomicInteger(schemes.size());
		for (Iterator<SchemaTaskRunner> it = schemes.iterator(); it.hasNext();) {
			final SchemaTaskRunner runner = it.next();
			final Runnable r = new Runnable() {
				public void run() {
					runTmo(runner, packColl, count);
				}
			};
			
			// A runner skipped here has already been counted down by checkQueueSize, so the
			// collection is not held back.
			if(!checkQueueSize(runner, count)) continue;

			ex.execute(new Runnable() {
				public void run() {
					// false means the runner already has a running and a waiting task, so this
					// period's data for it is dropped.
					if(!runner.run(r))
						decrement(count, packColl, runner);
				}
			});
		}
	}

	boolean checkQueueSize(SchemaTaskRunner runner, AtomicInteger count) {
		if(runner.progress != null)
			logger.warn(new StringBuilder("seems pooled thread is blocking: ").append(runner.progress).toString());
		// Drops the runner when the pool queue already holds as many tasks as there are schemes.
		if(ex.getQueue().size() >= schemes.size()) {
			decrement(count, packColl, runner);

			return false;
		}
		return true;		
	}
	
	void decrement(AtomicInteger count, PackageCollection packColl, SchemaTaskRunner drop) {
		if(drop != null) {
			logger.warn1(new StringBuilder("discard data of '")
				.append(drop.getRunnerName()).append("' (").append(packColl.tmo.scheduled)
				.append(")").toString());
			SelfMetrics.sdkMetrics.drop(drop.getRunnerName());
		}
		
		if (count.decrementAndGet() <= 0) {
			TimerThread.worker.add2SendQueue(packColl);
		}
	}

	void runTmo(SchemaTaskRunner runner, PackageCollection packColl, AtomicInteger count) {
		// A task that starts after a later tick has replaced packColl does nothing and leaves the
		// count unchanged.
		if (this.packColl == packColl) {
			runner.run(packColl);
			decrement(count, packColl, null);
		}
	}
}
