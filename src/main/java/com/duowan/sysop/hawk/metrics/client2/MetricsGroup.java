package com.duowan.sysop.hawk.metrics.client2;

import com.duowan.sysop.hawk.metrics.client2.attribute.Attribute;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

/**
 * Group of metrics value bundles bound to one schema data tree.
 */
public abstract class MetricsGroup extends MetricsObject {
	/**
	 * One lock shared by every group. It guards each group's tree binding and bundle queue.
	 */
	static final Object glock;
	static{
		glock = new Object();
	}

	volatile SchemaDataTree dt;
	Queue<Bundle<? extends MetricsValue>> bdls = new LinkedList<Bundle<? extends MetricsValue>>();
	
	/**
	 * add new bundle
	 * @param b MetricsValue bundle 
	 * @param dt current DataTree
	 * @param list MetricsGroup list
	 * @return return false when the group or the value is already bound
	 * to another DataTree. 
	 */
	boolean add(Bundle<? extends MetricsValue> b,MetricsValue val,SchemaDataTree dt,Queue<MetricsGroup> list){
		synchronized(MetricsGroup.glock){
			// The group and the value both stay bound to the first tree they were added under.
			// Adding under any other tree is refused.
			if(this.dt != null && this.dt != dt 
					|| val.dt != null && val.dt != dt) return false;
			if(this.dt == null) {
				this.dt = dt;
				// The group enters the list only on its first binding, so it appears there once.
				list.offer(this);
			}
			if(val.dt == null) val.dt = dt;
			bdls.offer(b);
			return true;
		}
	}
	
	/**
	 * Snapshots the queued bundles and refreshes their periodic data
	 * while holding the group lock, if any.
	 * @param tmo
	 */
	void prepareData(TimeoutPoint tmo){
		
		List<Bundle<? extends MetricsValue>> temp = null;
		synchronized(MetricsGroup.glock){
			 // Copies the queue under the global lock so the slow preparation below runs without
			 // holding it.
			 temp = new ArrayList<Bundle<? extends MetricsValue>>(bdls);
		}
		SchemaDataTree dt = this.dt;
		
		Lock lock = getLock();
		boolean lockok = false;
		try{
			// Waits up to 2000 ms for the group lock. If it cannot be taken, this round is
			// skipped, and any Throwable is swallowed.
			if(lock == null || (lockok = lock.tryLock(2000,TimeUnit.MILLISECONDS)))
			if(this.prepareSerialization(tmo)){
				prepareData(temp,tmo,dt);
				prepareDone();
			}
		} catch (Throwable e){
		} finally {
			if(lock != null && lockok)
				lock.unlock();
		}
	}
	
	/**
	 * <p>attributes are resolved only once per bundle</p> 
	 * @param list
	 * @param tmo
	 */
	void prepareData(List<Bundle<? extends MetricsValue>> list,TimeoutPoint tmo,SchemaDataTree dt ){
		for(Bundle<? extends MetricsValue> b : list){
			if(b == null || b.val == null)continue;
			
			// Attributes are resolved once: the value's own first, then the topic's, or the shared
			// empty list when neither exists.
			if(b.attrs == null){
				if(b.val instanceof MetricsValueAttribute){
					try{
						b.attrs = ((MetricsValueAttribute)b.val).getAttributes(b.tp);
					}catch(Exception e){
						
					}
				}
				
				List<Attribute> tpAttrs = dt.getAttrs(b.tp.getTopicol());
				if(b.attrs != null){
					if(tpAttrs != null)
						b.attrs.addAll(tpAttrs);
				}
				else{
					if(tpAttrs != null)
						b.attrs = new ArrayList<Attribute>(tpAttrs);
					else 
						b.attrs = MetricsValue.emptyAttrs;
				}
				
				// The initial flag is set only for the first fetch after attributes are resolved,
				// and cleared after every fetch.
				tmo.setInitial(true);
			}
			
			// The previous period's data is released first. b.data is cleared even if destroy
			// fails, and stays null if the fetch throws.
			if(b.data != null)
				try{ b.val.destroy(b.data);}catch(Exception e){}finally{ b.data = null; }
			
			try { b.data = b.val.getPeriodicDiffData(tmo, b.tp, b.key,this); } catch (Exception e) {}
			tmo.setInitial(false); 
		}
	}
	
	/**
	 * lock held while preparing data
	 * @return the lock, or null when no locking is needed
	 */
	protected abstract Lock getLock();
	/**
	 * prepare serialize data 
	 * @param timeout period
	 * @return no data to serialize return false
	 */
	protected abstract boolean prepareSerialization(TimeoutPoint timeout); 
	
	/** serialization done */
	protected abstract void prepareDone();
	
}
