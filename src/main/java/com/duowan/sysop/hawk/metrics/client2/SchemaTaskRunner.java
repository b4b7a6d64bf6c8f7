package com.duowan.sysop.hawk.metrics.client2;

import java.util.LinkedList;
import java.util.Queue;

abstract class SchemaTaskRunner {
	volatile Runnable barrier = null;
	Queue<Runnable> tasks = new LinkedList<Runnable>(); 
	volatile String progress;

	/**
	 * Allows at most one running and one waiting task; a third submission returns false. Only the
	 * caller that found the queue empty runs tasks, draining queued ones in order on its own
	 * thread; a task that throws is logged and the next one still runs.
	 */
	public boolean run(Runnable income) {
		Runnable task = null;
		synchronized(this) {
			if(tasks.size() >= 2)
		  	return false;
			tasks.offer(income);
			if(tasks.size() > 1)
				return true;
			barrier = income;
		}
		task = barrier;
		while(task != null) {
			try {
				task.run();
			} catch (RuntimeException ex) {
				InternalLog.get().error1("task ex:" + ex.getClass().getName() + " " + ex.getMessage());
			}
			barrier = null;
			synchronized(this) {
			  tasks.poll();
			  task = tasks.peek();
			}
		}
		return true;
	}

	abstract void run(PackageCollection packColl);
	abstract String getRunnerName();
	
	void setProgress(String info) {
		progress = info;
	}	
}
