/*
 * Serializes the metrics of one scheme into the packages of a PackageCollection. Each metric is
 * first written into the temp scratch buffer by a SerImpl or SerImpl2 that uses this object as its
 * BufferAllocator. writeMetricsValue then puts a record head in front of it and copies it into the
 * current package, which this object writes through its own SerImplBase state. The first record
 * opens a package holding a message header and a scheme header with placeholder lengths.
 * endPackage backfills those lengths and hands the package to the collection, and shiftPackage
 * starts a new package by copying the headers.
 */
package com.duowan.sysop.hawk.metrics.client2;

import com.duowan.sysop.hawk.metrics.client2.attribute.Attribute;
import com.duowan.sysop.hawk.metrics.client2.ser.BufferAllocator;
import com.duowan.sysop.hawk.metrics.client2.ser.FingerPrint;
import com.duowan.sysop.hawk.metrics.client2.ser.SerImpl;
import com.duowan.sysop.hawk.metrics.client2.ser.SerImpl2;
import com.duowan.sysop.hawk.metrics.client2.ser.SerImplBase;
import com.duowan.sysop.hawk.metrics.client2.ser.TType;
import com.duowan.sysop.hawk.metrics.client2.type.MetricsType;

import java.util.List;

class SchemaSerialize extends SerImplBase implements BufferAllocator {
	SchemaDataTree scheme;
	SchemaDataTree.DimKv dimKv;
	List<Attribute> attrs;
	List<Attribute> procAttrs;
	PackageCollection packColl;
	Package tail;
	Package pack;
	SerImpl2 ser2;
	SerImpl ser1;
	SerImplBase ser;

	/**
	 * Scratch buffer for one metric record; serializers get it through getBuf and write from
	 * tempWPos, which beginMetrics sets to 0 for each record.
	 */
	byte[] temp;
	int tempWPos;
	/**
	 * Sub sequence number stamped into each package by endPackage and then incremented.
	 */
	short packSeq;
	/**
	 * metricsNum and msgLen accumulate over every package of this instance and are reported to the
	 * collection on each endPackage.
	 */
	int metricsNum;
	int msgLen;
	
	static int pid = Utils.getPid();
	
	/**
	 * Positions of fields written as placeholders and backfilled later; firstMetrics_off is where
	 * records start, so everything before it is the header that shiftPackage copies.
	 */
	int msgHead_off, ant_payload_off, total_seqno_off, sub_seqno_off, schemeHead_off, firstMetrics_off;
	/**
	 * Byte length of the "topic:proto:key:" prefix of the current record, written into that
	 * record's metrics head.
	 */
	int topic_proto_dim_len;

	SchemaSerialize(SchemaDataTree scheme, PackageCollection packColl) {
		this.scheme = scheme;
		this.packColl = packColl;
		temp = new byte[MaxTempBufAllocSz];
		ser1 = new SerImpl(this);
		
		attrs = scheme.attrs.toList();
		procAttrs = packColl.procAttrs;
	}

	/**
	 * Each bundle's data is destroyed after serializing and its reference is cleared in finally,
	 * so a failing bundle is logged, does not stop the rest and is not serialized again.
	 */
	public void serialize(SchemaDataTree.DimKv dimkv) {
		dimKv = dimkv;
		
		for(Bundle<? extends MetricsValue> b : dimkv.kv.values()) {
			if(b == null || b.val == null || b.data == null) continue;
			try {
				serialize(b);
				b.val.destroy(b.data);
			} catch(Throwable ex) {
				InternalLog.get().error1(new StringBuilder("serialize ex:").append(ex.getClass().getName())
				.append(":").append(ex.getMessage()).toString());
			} finally {
				b.data = null;
			}
		}
	}

	/**
	 * Record order in temp: key prefix, then the value's own data, then the attributes appended by
	 * writeMetricsValue; an exception abandons only this record.
	 */
	public void serialize(Bundle<? extends MetricsValue> b) {
		try {
		  beginMetrics();
      
      SerImplBase ser = getMetricsSerialize();
	    writeMetricsKey(ser, b.tp, b.key);
	    b.data.serialize(ser);		
	    writeMetricsValue(ser, b.attrs);
		} catch(Throwable ex) {
      InternalLog.get().error1(new StringBuilder("serialize metrics ex:").append(ex.getClass().getName())
          .append(":").append(ex.getMessage()).toString());
		}
	}

	short getMetricsType(SerImplBase ser) {
		// A value of 0 marks an uncomputed type; the looked-up value is cached on the DimKv for
		// later records.
		if (dimKv.metricsType == 0)
			dimKv.metricsType = MetricsType.get(ser.getStructName(), ser.getStructSysId());
		return dimKv.metricsType;
	}
	
	SerImplBase getMetricsSerialize() {
    // A known fingerprint selects SerImpl2, created once and then reset and rebound for each
    // record; otherwise SerImpl is used, and writeMetricsValue registers the fingerprint it
    // produces.
    if (dimKv.fp != null) {
      if (ser2 == null)
        ser2 = new SerImpl2(this, dimKv.fp);
      else {
				ser2.reset(this);
				ser2.setFingerPrint(dimKv.fp);
			}
        ser = ser2;
      } else {
        ser1.reset(this);
        ser = ser1;
      }
      return ser;
	}

	public byte[] getBuf() {
		return temp;
	}

	public int getOffset() {
		return tempWPos;
	}

	public int getWPos() {
		return tempWPos;
	}

	public int getBufSize() {
		// Reports MaxTempBufSz while temp holds 8 spare bytes past the reported size.
		return MaxTempBufSz;
	}

	public int getBufIndexMark() {
		return MaxTempBufIndexMark;
	}

	public void advance(int len) {
		// Commits len bytes by moving off forward; endPackage takes off as the package length.
		off += len;
	}

	protected void addField(String name, int id, TType type) {
	}

	protected void addField(String name, int id, TType type, TType keyType, TType valType) {
	}

	protected void onReset() {
	}

	public boolean increment(int off, int wpos, int incLen) {
		return false;
	}

	public void beginMetrics() {
		tempWPos = 0;
		topic_proto_dim_len = 0;
	}

	public void firstPackage() {
		// Works only while no package is open: it writes both headers, commits them up to
		// firstMetrics_off and records the length of the message header alone.
		if (pack == null) {
			Package p = packColl.newPackage();
			reset(p);
			int len = writeMessageHeader(bbuf, wpos);
			writeSchemeHeader(bbuf, wpos);
			advance(firstMetrics_off);
			p.setMsgHeadLen(len);
			pack = p;
		}
	}

	public void shiftPackage() {
		Package p = packColl.newPackage();
		// len and off capture any bytes written after the last commit in the old package, before
		// reset rebinds this serializer to the new one.
		int len = getLength(), off = this.off;
		reset(p);
		// The new package reuses the old package's headers byte for byte; its length and sequence
		// fields are rewritten by the next endPackage.
		nse_writeBytes(pack.getBuf(), 0, firstMetrics_off);
		advance(firstMetrics_off);
		nse_writeBytes(pack.getBuf(), off, len);
		p.setMsgHeadLen(pack.getMsgHeadLen());
		pack = p;
	}

	public void endPackage() {
		if (pack != null) {
			// The fields before ant_payload_off take 4+4+2+8+2+8 = 28 bytes and the field itself
			// takes 2, so the payload length is packLen minus 30; the scheme length leaves out its
			// own two 2-byte length fields, hence the minus 4.
			int packLen = off;
			_rewriteI32(msgHead_off, packLen);
			_rewriteI16(ant_payload_off, (short) (packLen - 30));
			_rewriteI16(sub_seqno_off, packSeq++);
			_rewriteI16(schemeHead_off, (short) (packLen - schemeHead_off - 4));

			pack.setAntPayloadOff(ant_payload_off);
			pack.setTotalSeqnoOff(total_seqno_off);
			pack.setSubSeqnoOff(sub_seqno_off);
			pack.advance(packLen);
			// msgLen counts only the bytes after the message header, summed across packages.
			msgLen += pack.off;
			msgLen -= pack.getMsgHeadLen();
		}
		// This runs even when no package was opened, so the collection is still called for the
		// scheme with pack null.
		packColl.addPackage(tail, pack, scheme.schemeName, metricsNum, msgLen);
		tail = pack;
	}

	int writeMessageHeader(byte[] bbuf, int off) {
		// Length, sequence and attribute-length fields are written as zeros here and their
		// positions kept for later rewrites; the returned length is counted from the off argument.
		msgHead_off = wpos;
		Config conf = packColl.conf;

		// total_len
		_writeI32(0);
		// magic_num
		_writeI32(768011);
		// message_type
		_writeI16((short) 200);
		// ack_version, seq_num
		_writeI64(packColl.conf.uplink.isUseTcp() ? LOGID : LOGID1);

		// message_attribute
		_writeI16((short) 0);

		// req_id
		_writeI64(packColl.tmo.scheduled * 1000);

		// start header

		// ant_payload_off
		ant_payload_off = wpos;
		_writeI16((short) 0);

		// version, timestamp
		_writeI32((int) (packColl.tmo.scheduled / 1000));

		// total_seqno_off
		total_seqno_off = wpos;
		_writeI32(0);

		// sub_req_id fixed value
		_writeByte((byte) 0x78);

		// sub_seqno_off
		sub_seqno_off = wpos;
		_writeI16((short) 0);

		// sub_req_id end
		_writeByte((byte) 'j');
		_writeI32(conf.sdk_version);
		_writeI32(conf.server_id);
		_writeI32(conf.idc_id);
		_writeI32(conf.pri_group_id);
		_writeI32(pid);
		_writeI32(conf.area_id);
		// scheduled is split into scheduled/1000 above and its remainder here; for 1234567 that
		// gives 1234 and 567.
		_writeI32((int) (packColl.tmo.scheduled % 1000));

		
		writeAppNameVer(conf);
		// write message_attr len
		int msg_attr_len_off = wpos;
		// This 2-byte placeholder is backfilled with the number of bytes written after it, not
		// counting itself.
		_writeI16((short) 0);
		beforeWriteAttribte();
		writeAttrs(this, procAttrs);
		afterWriteAttribte();
		_rewriteI16(msg_attr_len_off, (short) (wpos - msg_attr_len_off - 2));

		return wpos - off;
	}

	void writeAppNameVer(Config conf) {
		// Prefers the configured app name, then the process executable name and version; when both
		// are empty it writes the configured values as they are.
		if (conf.appName != null && conf.appName.length() > 0) {
			_writeString(conf.appName);
			_writeString(conf.appVer);
		} else {
			String name = SchemaDataTree.procAttrs.exe_canonical_name;
			if (name != null && name.length() > 0) {
				_writeString(name);
				_writeString(SchemaDataTree.procAttrs.exe_version);
			} else {
				_writeString(conf.appName);
				_writeString(conf.appVer);
			}
		}		
	}
	
	String getAppName(Config conf) {
		if (conf.appName != null && conf.appName.length() > 0)
			return conf.appName;
		else {
			String name = SchemaDataTree.procAttrs.exe_canonical_name;
			if (name != null && name.length() > 0) 
				return name;
		}
		return "";
	}

	void writeAttrs(SerImplBase ser, List<Attribute> attrs) {
		// Layout: a count byte, a 2-byte total name length, one length byte per attribute, each
		// name followed by ':', then every attribute's data. Names "ip" and "host" give 2, 8,
		// [2,4], "ip:host:". The lengths are written as zeros first and backfilled once the names
		// are measured. An empty or null list writes a single 0.
		if (attrs != null && attrs.size() > 0) {
			// write attr size
			ser.nse_writeByte((byte) attrs.size());

			// writer attr name len
			int attr_name_len_off = ser.getWpos();
			ser.nse_writeI16((short) 0);
			
			// each attr_name_len 
			int each_attr_name_len_off = ser.getWpos();
			byte []bb = new byte[attrs.size()];
			ser.nse_writeBytes(bb);
			
			// writer attr name
			int attr_name_len = 0;
			for(int i = 0, sz = attrs.size(); i < sz; i++) {
			  Attribute attr = attrs.get(i);
			  if (attr != null && attr.getName() != null) {
			  	byte []bs = attr.getName().getBytes();
			  	// each attribute name len
			  	bb[i] = (byte)bs.length;
			  	
				  // write attribute name
					ser.nse_writeBytes(bs);
					
			    // write ':'
					ser.nse_writeByte((byte) ':');
					
			    attr_name_len += bs.length;
			    attr_name_len += 1;
			  } else {
			  	// A null attribute or name adds only the separator and a length of 0.
			  	bb[i] = 0;
			    // write ':'
					ser.nse_writeByte((byte) ':');
			    attr_name_len += 1;
			  }
			}
			ser._rewriteI16(attr_name_len_off, (short)attr_name_len);
			ser._rewriteBytes(each_attr_name_len_off, bb);
      
			// write attribute data
			for (Attribute attr : attrs) {
				attr.serialize(ser);
			}
		} else 
			ser.nse_writeByte((byte) 0);
	}

	int writeSchemeHeader(byte[] bbuf, int off) {
		// Two 2-byte placeholders: the scheme length without these 4 bytes, and the length of the
		// attribute block that starts at scheme_attr_len_off.
		schemeHead_off = wpos;
	
		_writeI16((short) 0);
		// attr len
		_writeI16((short) 0);

		// scheme name & version
		_writeString(scheme.schemeName);
		_writeString(scheme.attrs.service_version);

		int scheme_attr_len_off = wpos;
		beforeWriteAttribte();
		writeAttrs(this, attrs);
		afterWriteAttribte();
		_rewriteI16(schemeHead_off, (short) (wpos - schemeHead_off - 4));
		_rewriteI16(schemeHead_off + 2, (short) (wpos - scheme_attr_len_off));

		firstMetrics_off = wpos;

		return wpos - off;
	}

	// =======metrics serialize =====
	void writeMetricsHead(int len, int attr_offset, int dimension_name_len, int measure_name_len) {
		// Five 2-byte fields; together with the 8 fixed bytes of writeMetricsMeta they make the 18
		// bytes counted in writeMetricsValue.
		_writeI16((short) len);

		_writeI16((short) attr_offset);
		_writeI16((short) dimension_name_len);
		_writeI16((short) measure_name_len);
		_writeI16((short) topic_proto_dim_len);
	}

	public void writeMetricsValue(SerImplBase ser, List<Attribute> attrs) {
		// A corrupt record is traced and dropped, and so is a record whose new fingerprint the
		// scheme refuses; the code below reads dimKv.fp for the measure names.
		if (ser.isCorrupt()) {
			scheme.tracer.trace(TrCode.MsgCorrupt);
			return;
		}

		if (dimKv.fp == null) {
			if (!scheme.putFingerPrint(dimKv, ser.getFingerPrint())) {
				return;
			}
		}

		// data_len covers the key and value bytes in temp, so attr_offset points past head, meta,
		// key and value to the attributes.
		int data_len = ser.getLength();

		ser.beforeWriteAttribte();
		writeAttrs(ser, attrs);
		ser.afterWriteAttribte();

		if (ser.isCorrupt())
			return;

		// attr length + dimension len + meta
		int data_attr_len = ser.getLength();
		// Head size is 18 fixed bytes, one byte per dimension, the dimension description plus ':',
		// and the measure string; with 2 dimensions, description "a:b" and measures "cnt" it is
		// 18+2+4+3 = 27.
		int head_meta_len = 18;
		head_meta_len += dimKv.eachDimLen.length;
		byte[] dimension_name = dimKv.tp.getDimDescription().getBytes();
		// remember write dimension split string ':'
		int dim_name_len = dimension_name.length + 1;
		head_meta_len += dim_name_len;
		byte[] measure_name = dimKv.fp.getMeasureStr().getBytes();
		head_meta_len += measure_name.length;

		if (pack == null) {
			firstPackage();
			ensureCapacity(head_meta_len + data_attr_len);
		}

		// schema_len is the scheme section length if this record were added; past the buffer size
		// or above 32767, the largest value the 2-byte scheme length can hold, the package is
		// closed and the headers move to a new one.
		int schema_len = off - schemeHead_off + head_meta_len + data_attr_len;
		if ((wpos + head_meta_len + data_attr_len > bufsize) || (schema_len > 32767)) {
			endPackage();
			shiftPackage();
			ensureCapacity(head_meta_len + data_attr_len);
		}

		writeMetricsHead(head_meta_len + data_attr_len, head_meta_len + data_len, dim_name_len, measure_name.length);
		// metrics_id
		writeMetricsMeta(getMetricsType(ser), dimKv.fp.getFieldnum(), dimension_name, measure_name);

		// attribute & data
		nse_writeBytes(temp, 0, data_attr_len);
		// advance offset
		advance(getLength());
		// advance commits the head, the meta and the copied record together.
		metricsNum++;
	}

	/**
	 * The dimension count and measure count are written as single bytes, and the dimension lengths
	 * filled by writeMetricsKey come before the names.
	 */
	void writeMetricsMeta(short metricsType, int measures, byte[] dimension_name, byte[] measure_name) {
		// metrics id
		_writeI16(metricsType);
		// period
		_writeI16((short) packColl.tmo.period);
		// proto
		_writeI16(dimKv.tp.getProto().typeid);

		// dimension len
		_writeByte((byte) dimKv.eachDimLen.length);
		// measures number 
		_writeByte((byte) measures);
		
		_writeBytes(dimKv.eachDimLen);
		// dimension name
		_writeBytes(dimension_name);
		// write ':' measure pos split
		_writeByte((byte) ':');
		_writeBytes(measure_name);
	}

	void writeMetricsKey(SerImplBase ser, TopicProtocol tp, String key) {
		// Each ':'-separated key segment sets one dimension length, kept to 7 bits; extra segments
		// are ignored and missing ones get 0, so key "GET:200" with three dimensions gives
		// [3,3,0]. These lengths count chars, while topic_proto_dim_len counts encoded bytes.
		String s = String.format("%s:%s:%s:", tp.getTopic(), tp.getProto().name, key);
		String[] se = key.split(":");
		int len = dimKv.eachDimLen.length > se.length ? se.length : dimKv.eachDimLen.length;
		int i;
		for(i = 0; i < len; i++) {
			dimKv.eachDimLen[i] = (byte)(0x7f & se[i].length());
		}
		
		for(; i < dimKv.eachDimLen.length; i++) {
			dimKv.eachDimLen[i] = 0;
		}
		
		byte[] bs = s.getBytes();
		topic_proto_dim_len = bs.length;
		ser.nse_writeBytes(bs);
	}

	@Override
	public FingerPrint getFingerPrint() {
		return null;
	}
}
