/*
 * Keeps attributes keyed by their short code, at most one per code, in a map for lookup and a
 * linked list for order. Readers get an ArrayList snapshot that is rebuilt only after a change.
 * Writers lock the instance, while the volatile changed flag lets toList skip the lock when
 * nothing changed. add refuses a different attribute for a code already held, while update
 * replaces it and moves it to the list's end.
 */
package com.duowan.sysop.hawk.metrics.client2;

import com.duowan.sysop.hawk.metrics.client2.attribute.Attribute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class AttributeCollection {
	static final List<Attribute> emptyAttrs = Collections.unmodifiableList(new ArrayList<Attribute>());
	protected Map<Short, Attribute> attrMap = new HashMap<Short, Attribute>(4);
	protected List<Attribute> attrs = new LinkedList<Attribute>();

	protected List<Attribute> attrs2;
	volatile boolean changed;

	protected AttributeCollection() {
	}

	protected static final short EXE_CANONICAL_NAME = -4063;
	protected static final short EXE_VERSION = -4062;
	protected static final short SERVICE_VERSION = -4059;
	protected static final short ISP = -4074;

	/**
	 * With inlist false the attribute is only mapped, so it blocks its code but is absent from
	 * toList snapshots. Returns true when added or when an equal attribute already holds the code,
	 * and false for null or a conflicting one.
	 */
	protected boolean add(Attribute attr, boolean inlist) {
		if (attr == null)
			return false;
		synchronized (this) {
			if (attrMap == null)
				attrMap = new HashMap<Short, Attribute>();
			if (!attrMap.containsKey(attr.getCode())) {
				attrMap.put(attr.getCode(), attr);
				if (inlist)
					attrs.add(attr);
				changed = true;
				return true;
			}
			if (attr.equals(attrMap.get(attr.getCode())))
				return true;
			return false;
		}
	}

	protected boolean add(Attribute attr) {
		synchronized (this) {
			if (attrMap == null)
				attrMap = new HashMap<Short, Attribute>();
			if (!attrMap.containsKey(attr.getCode())) {
				attrMap.put(attr.getCode(), attr);
				attrs.add(attr);
				changed = true;
				return true;
			}
			if (attr.equals(attrMap.get(attr.getCode())))
				return true;
			return false;
		}
	}

	protected void update(Attribute attr) {
		synchronized (this) {
			if (attrMap == null)
				attrMap = new HashMap<Short, Attribute>();
			if (!attrMap.containsKey(attr.getCode())) {
				attrMap.put(attr.getCode(), attr);
				attrs.add(attr);
				changed = true;
			} else {
				// Replacing moves the attribute to the end of the list and marks the snapshot
				// stale.
				attrMap.put(attr.getCode(), attr);
				changed = true;
				for (Iterator<Attribute> it = attrs.iterator(); it.hasNext();)
					if (it.next().getCode() == attr.getCode()) {
						it.remove();
						attrs.add(attr);
						break;
					}
			}
		}
	}

	/**
	 * attrs2 stays null until a write or setChanged happens. Example: add(a) then add(b) set
	 * changed, so the next call copies [a,b] and clears the flag, and later calls return that same
	 * list until another write.
	 */
	List<Attribute> toList() {
		if (changed)
			synchronized (this) {
				attrs2 = new ArrayList<Attribute>(attrs);
				changed = false;
			}
		return attrs2;
	}

	protected void setChanged() {
		changed = true;
	}
}
