/*
 * Counts trace events per thread and sends trace messages to the internal log. Each thread's
 * ThreadTrace asks the shared TraceManager for a numbered Trace array, one Trace per TrCode. When
 * a ThreadTrace is finalized, its counts are merged into the shared array under key 0. Each Tracer
 * records events with its scheme id bit and keeps the last Trace per thread. One read/write lock
 * guards the map: adding, removing, merging and overflow updates take the write lock, while
 * per-thread updates take the read lock.
 */
package com.duowan.sysop.hawk.metrics.client2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * trace.该类主要在测试或者调试的时候便于观察或定位。
 */
public class Tracer {
	static final Logger log = LoggerFactory.getLogger(Tracer.class);
	/**
	 * 
	 * 跟踪统计所有线程使用量。
	 */
	static class TraceManager {
		static final TraceManager ins = new TraceManager();
		/**
		 * Maps a sequence number to that thread's Trace array; key 0 is the shared array created
		 * in the constructor and is never removed.
		 */
		final Map<Integer, Trace[]> threadLocal = new HashMap<Integer, Trace[]>();
		final Lock rlock;
		final Lock wlock;
		final Trace[] traces;
		TraceManager() {
			final ReadWriteLock rwlock = new ReentrantReadWriteLock();
			rlock = rwlock.readLock();
			wlock = rwlock.writeLock();
			traces = alloc();
			threadLocal.put(0, traces);
		}
		Trace[] alloc() {
			// Slots are indexed by TrCode ordinal; MAX itself marks the size and gets no slot.
			Trace[] traces = new Trace[TrCode.MAX.ordinal()];
			for (int j = 0; j < traces.length; j++)
				traces[j] = new Trace();
			return traces;
		}
		Trace[] get(ThreadTrace t) {
			wlock.lock();
			try {
				// Hands out the lowest free key from 1 to Short.MAX_VALUE-1 and writes it into
				// t.seq. Once all keys are taken, the thread shares slot 0 and TooManyThread is
				// counted.
				for (int i = 1; i < Short.MAX_VALUE; i++)
					if (!threadLocal.containsKey(i)) {
						Trace[] traces = alloc();
						threadLocal.put(i, traces);
						t.seq = i;
						return traces;
					}
				this.traces[TrCode.TooManyThread.ordinal()].count++;
				t.seq = 0;// 默认为0
				return this.traces;// 默认的那个
			} finally {
				wlock.unlock();
			}
		}
		void remove(int seq, Trace[] traces) {
			wlock.lock();
			try {
				// 按序号删除失败时，按引用查找并删除。
				if (seq != 0 && threadLocal.remove(seq) != traces) {
					for (int key : threadLocal.keySet())
						if (threadLocal.get(key) == traces) {
							threadLocal.remove(key);
							break;
						}
				}
				// 将统计合并到0号。
				if (traces != this.traces && traces.length == this.traces.length) {
					for (int i = 0; i < traces.length; i++) {
						this.traces[i].merge(traces[i]);
					}
				}
			} finally {
				wlock.unlock();
			}
		}

		Trace setTrace(TrCode tr, String content,ThreadTrace ttrace, int scheme) {
			Trace t = null;
			// Threads past the limit all write the same Trace objects, so the write lock
			// serializes them; no source location is captured on this path.
			if (ttrace.traces == traces)// 超过线程个数的情况!!!
			{
				wlock.lock();
				try {
					t = ttrace.traces[tr.ordinal()];
					t.code = tr.code;
					t.count++;
					t.content = content;
				} finally {
					wlock.unlock();
				}
				return t;
			}
			// Each non-shared array belongs to one thread, so the read lock is enough to keep
			// remove and populate from merging it mid-update.
			rlock.lock();// 相比较wlock锁要效率高很多很多。
			try {
				t = ttrace.traces[tr.ordinal()];
				// The caller location is captured on first use, or on every call for multiPlace
				// codes. Frame 5 is taken as the reporting site, so adding or removing a wrapper
				// frame shifts which location is recorded.
				if (tr.multiPlace || t.lineno == 0) {
					StackTraceElement[] stes = Thread.currentThread().getStackTrace();
					if (stes != null && stes.length >= 6) {
						StackTraceElement ste = stes[5];
						t.lineno = ste.getLineNumber();
						t.method = ste.getMethodName();
						t.clazz = ste.getClassName();
					}
				}
				t.code = tr.code;
				t.content = content;
				// A negative scheme, as used by gt, adds no bit; scheme 3 ORs in 8.
				t.scheme |= (scheme < 0 ? 0 : (1 << scheme));
				t.count++;
			} finally {
				rlock.unlock();
			}
			return t;
		}
		int getThreadAmount() {
			wlock.lock();
			try {
				return threadLocal.size();
			} finally {
				wlock.unlock();
			}
		}

		/**
		 * Grows out to the map size and merges the k-th map entry, in HashMap iteration order,
		 * into out[k]. Results accumulate into the existing arrays and are not reset.
		 */
		int populate(List<Trace[]> out) {
			int sz = 0;
			wlock.lock();
			try {
				sz = threadLocal.size();
				if (out.size() < sz)
					for (int i = out.size(); i < sz; i++)
						out.add(alloc());
				int k = 0;
				for (int key : threadLocal.keySet()) {
					if (k >= sz) break;
					Trace[] traces = threadLocal.get(key);
					Trace[] tracesout = out.get(k++);
					for (int i = 0; i < traces.length; i++)
						tracesout[i].merge(traces[i]);
				}
			} finally {
				wlock.unlock();
			}
			return sz;
		}
	}

	static class ThreadTrace {
		int seq = 0;
		/**
		 * Registering happens in the field initializer, so seq is already set when construction
		 * finishes.
		 */
		Trace[] traces = TraceManager.ins.get(this);
		// 根据hash格式化出线程号以及日志唯一性。
		final int[] traceHashs = new int[8];
		int len = 0;
		@Override
		protected final void finalize() {
			TraceManager.ins.remove(seq, traces);
			traces = null;
		}
		/**
		 * Returns false if hash is already among the recorded ones; otherwise stores it.
		 */
		boolean add(int hash) {
			for(int i = 0; i < len; i++)
				if (traceHashs[i] == hash)
					return false;
			traceHashs[len++] = hash;
			// After the eighth write the index wraps to 0, so later hashes overwrite from the
			// start.
			len = len & 7;//重新写入即可。
			return true;
		}
		static final ThreadLocal<ThreadTrace> traceLocal = new ThreadLocal<ThreadTrace>() {
			@Override
			protected ThreadTrace initialValue() {
				return new ThreadTrace();
			}
		};
	}

	class SchemeTrace {
		/**
		 * Starts as an empty Trace, so getLastTrace returns an object even before any event.
		 */
		Trace last = new Trace();
		ThreadTrace ttrace;
		SchemeTrace() {
			ttrace = ThreadTrace.traceLocal.get();
		}
		void setTrace(TrCode tr, String content) {
			last = TraceManager.ins.setTrace(tr, content, ttrace, Tracer.this.schemeid);
		}
	}

	final ThreadLocal<SchemeTrace> local = new ThreadLocal<SchemeTrace>() {
		@Override
		protected SchemeTrace initialValue() {
			return new SchemeTrace();
		}
	};
	String	scheme;
	int		schemeid;
	Tracer(String name, int id) {
		this.scheme = name;
		this.schemeid = id;
	}

	public Trace getLastTrace() {
		return local.get().last;
	}

	public void debug(String str) {
		System.out.println(str);
	}

	public void trace(TrCode code, String format, Object... args) {
		InternalLog.get().error1("TRACE[" + code.toString() + "] " + String.format(format, args));
	}

	/**
	 * NoMoreScheme is logged through error; every other code goes through error1.
	 */
	public void trace(TrCode code, String message) {
		if(code == TrCode.NoMoreScheme)
			InternalLog.get().error("TRACE[" + code.toString() + "] " + message);
		else
			InternalLog.get().error1("TRACE[" + code.toString() + "] " + message);
	}


	public void trace(TrCode code) {
		InternalLog.get().error1("TRACE[" + code.toString() + "]");
	}

	public void unknown(String unknown) {
		InternalLog.get().error1("TRACE[unknown] " + unknown);
	}
	/**
	 * Shared instance with scheme id -1, so its events set no scheme bit.
	 */
	static final Tracer gt = new Tracer("", -1);
}
