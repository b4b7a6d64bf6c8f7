/*
 * Collects the packages built for one reporting round and serves them either as single UDP
 * packages or as one large TCP message. addPackage starts a new group when tail is null and
 * otherwise chains after tail, recording per-service record counts and sizes. swapTo hands the
 * lists to another collection under the lock. setTotalSeqNo numbers and marks every package and
 * flattens all groups into packLink, which setBigPackSeqNo, copy and both send cursors read, so it
 * must run first. The UDP and TCP cursors are independent, and each advances when called with next
 * set to true.
 */
package com.duowan.sysop.hawk.metrics.client2;

import com.duowan.sysop.hawk.metrics.client2.attribute.Attribute;
import com.duowan.sysop.hawk.metrics.client2.ser.Constant;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PackageCollection {
	List<Package> packageGroups;
	Map<String, Integer > schemeRecNum = new HashMap<>();
	Map<String, Integer> schemePackSize = new HashMap<>();
	TimeoutPoint tmo;
	Config conf;
	List<Attribute> procAttrs;

	PackageCollection() {
		tmo = null;
		procAttrs = null;
		packageGroups = new ArrayList<Package>();
	}

	PackageCollection(TimeoutPoint tmo, Config conf, List<Attribute> procAttrs) {
		this.procAttrs = procAttrs;
		this.conf = conf;
		this.tmo = tmo;
		packageGroups = new ArrayList<Package>();
		packageBufferSize();
	}

	/**
	 * After a swap, packageGroups here is null, so later addPackage calls are ignored and another
	 * swap returns 0. The stat maps are merged with putAll, not moved.
	 */
	synchronized int swapTo(PackageCollection other) {
		if (packageGroups != null) {
			other.conf = conf;
			other.tmo = tmo;
			other.procAttrs = procAttrs;
			other.packageGroups = packageGroups;
			packageGroups = null;
			other.schemeRecNum.putAll(schemeRecNum);
			other.schemePackSize.putAll(schemePackSize);
			return other.packageGroups.size();
		}
		return 0;
	}

	/**
	 * Returns the next unused total seqno; subseq runs on across groups. Example: groups [A->B]
	 * and [C] starting at 10. A gets 10, sub 0, first and first-of-group. B gets 11, sub 1, middle
	 * and last-of-group. C gets 12, sub 2, middle and sole-of-group, then is marked last. The
	 * method returns 13.
	 */
	int setTotalSeqNo(int totalSeqNo) {
		short subseq = 0;
		int total = 0;
		Package p = null;
		Package h = null;

		// A dummy head node makes every append the same; the real list starts at hnode.next.
		Node node = new Node(null);
		Node hnode = node;
		for (int i = 0; i < packageGroups.size(); i++) {
			h = packageGroups.get(i);
			p = h;
			if (p != null && p.next != null) {// many package
				while (true) {
					total++;
					p.setTotalSeqNo(totalSeqNo++);
					p.setSubSeqNo(subseq++);
					if (subseq == 1)
						p.setAsFirstPackage();
					else
						p.setAsMiddlePackage();
					if (p == h)
						p.setAsFirstPackageOfGroup();
					else if (p.next == null)
						p.setAsLastPackageOfGroup();
					else
						p.setAsMiddlePackageOfGroup();

					node.next = new Node(p);
					node = node.next;

					if (p.next == null)
						break;
					p = p.next;
				}
			} else if (p != null) {// only 1 node
				total++;
				p.setTotalSeqNo(totalSeqNo++);
				p.setSubSeqNo(subseq++);
				if (subseq == 1)
					p.setAsFirstPackage();
				else
					p.setAsMiddlePackage();
				p.setAsSolePackageOfGroup();// first package also last package
											// of group
				node.next = new Node(p);
				node = node.next;
			}
		}

		// p is the last package visited, so this replaces the middle mark set in the loop; a lone
		// package becomes sole.
		if (total == 1)
			p.setAsSolePackage();// first package also last package
		else if (total > 0)
			p.setAsLastPackage();
		packLink = hnode.next;
		return totalSeqNo;
	}

	public Map<String, Integer > getPackSizeStat(){
		return schemePackSize;
	}
	public Map<String, Integer> getRecNumStat(){
		return schemeRecNum;
	}
	void setBigPackSeqNo(int seqNo) {
		bigPackTotalSeqNo = seqNo;
		bigPackLen = getBigPackLen();
	}

	/**
	 * One shared header plus each package's bytes past its own header. With header 40 and offs 100
	 * and 70, the result is 40 + 60 + 30 = 130.
	 */
	int getBigPackLen() {
		int hlen = 0;
		int len = 0;
		if (packLink != null)
			// head part all the same
			hlen = packLink.p.getMsgHeadLen();

		for (Node n = packLink; n != null; n = n.next)
			len += (n.p.off - n.p.getMsgHeadLen());
		len += hlen;
		return len;
	}

	// copy link nodes, the packages themselves are shared
	PackageCollection copy() {
		// Only conf, tmo, the length and the seqno are carried over, and the copy starts with
		// fresh send cursors.
		PackageCollection ret = new PackageCollection();
		ret.conf = conf;
		ret.tmo = tmo;
		ret.bigPackLen = bigPackLen;
		ret.bigPackTotalSeqNo = bigPackTotalSeqNo;
		Node n;
		Node node = new Node(null);
		Node hnode = node;
		for (n = packLink; n != null; n = n.next) {
			node.next = new Node(n.p);
			node = node.next;
		}
		ret.packLink = hnode.next;
		return ret;
	}

	/**
	 * Nothing happens when pack is null or after swapTo. Per-service stats are overwritten, not
	 * summed.
	 */
	void addPackage(Package tail, Package pack, String serviceName, int num, int packsize) {
		synchronized (this) {
			if (pack != null) {
				if (packageGroups != null) {
					if (tail == null) {
						packageGroups.add(pack);
					} else {
						tail.next = pack;
					}
					schemeRecNum.put(serviceName, num);
					schemePackSize.put(serviceName, packsize);
				}
			}
		}
	}

	int mtu = 0;

	/**
	 * The result is cached in mtu. The loop keeps the largest power of two not above the MTU,
	 * capped at 16384, e.g. 9000 gives 8192. Results under 2048, including 1500 (giving 1024) or a
	 * non-positive MTU, become 4096.
	 */
	int packageBufferSize() {
		if (mtu > 0)
			return mtu;
		mtu = Utils.getMtu();
		if (mtu > 0) {
			for (int i = 1; i < 0x7fff; i <<= 1) {
				if (i << 1 > mtu || i << 1 > 0x7fff) {
					mtu = i;
					break;
				}
			}
		}
		if (mtu < 2048)
			mtu = 1024 * 4;
		return mtu;
	}

	Package newPackage() {
		return new Package(packageBufferSize());
	}

	int bigPackLen;
	int bigPackTotalSeqNo;
	Node udpSending;
	Node tcpSending;
	byte[] bigPackHead;
	boolean headSended;
	Node packLink;

	/**
	 * Calling with false while the header is unsent returns the header copy, patched with the big
	 * length, total seqno and sub-seqno 0 and cached in bigPackHead. The first next=true call
	 * marks the header sent and returns the first package's body without its header. Each later
	 * call steps one node, and the method returns null at the end.
	 */
	ByteBuffer getBigPackData2Send(boolean next) {
		if (packLink == null)
			return null;

		if (next) {
			if (tcpSending != null) {
				if (!headSended)
					headSended = true;
				else
					tcpSending = tcpSending.next;
			}
		} else {
			if (!headSended) {
				if (bigPackHead == null) {
					bigPackHead = packLink.p.copyMsgHead();
					packLink.p.setMsgLen(bigPackHead, 0, bigPackLen);
					packLink.p.setTotalSeqNo(bigPackHead, 0, bigPackTotalSeqNo);
					packLink.p.setSubSeqNo(bigPackHead, 0, 0);
				}
				tcpSending = packLink;
				return ByteBuffer.wrap(bigPackHead);
			}
		}
		if (tcpSending != null)
			return tcpSending.p.toByteBuffer(tcpSending.p.getMsgHeadLen());
		return null;
	}

	/**
	 * Restarts from the header, reusing the cached bigPackHead.
	 */
	void resetBigPackSend() {
		headSended = false;
		tcpSending = null;
	}

	/**
	 * false starts at packLink only when no send is in progress, otherwise it repeats the current
	 * package. Whole packages, headers included, are returned.
	 */
	ByteBuffer getPackData2Send(boolean next) {
		if (next) {
			if (udpSending != null)
				udpSending = udpSending.next;
		} else if (udpSending == null)
			udpSending = packLink;
		if (udpSending != null)
			return udpSending.p.toByteBuffer();
		return null;
	}

	// for worker tcp socket recv check
	int checkTcpResponse(byte[] worker_ant_header) {
		if (tcpSending == null && bigPackHead != null) {
			byte[] bbuf = worker_ant_header;
			if (MetricsDeserialize.readI32(bbuf, 0) != 28)
				return 0;
			long logid = MetricsDeserialize.readI64(bbuf, 10);
			if (logid != Constant.LOGID1 && logid != Constant.LOGID)
				return 0;
			long st = MetricsDeserialize.readI64(bbuf, 20);
			if (st != MetricsDeserialize.readI64(bigPackHead, 20)) {
				return 0;
			}
			return worker_ant_header.length;
		}
		return -1;
	}

}
