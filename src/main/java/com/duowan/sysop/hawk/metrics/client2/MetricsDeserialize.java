/*
 * Decodes a little-endian binary metrics protocol from NIO connections. onAccept gives each
 * connection its own instance. Its onRead appends received bytes to bbuf and reads the 4-byte
 * length prefix. Once a whole message is buffered, it calls des, prints the result, sends an ack
 * and shifts leftover bytes forward. des walks the message with the shared cursor rpos through the
 * read helpers, which refuse to read past parsedLen.
 */
package com.duowan.sysop.hawk.metrics.client2;

import com.duowan.sysop.hawk.metrics.client2.ser.Constant;
import com.duowan.sysop.hawk.metrics.client2.ser.PrimarySer;
import com.duowan.sysop.hawk.metrics.client2.ser.TType;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetricsDeserialize implements NIOAcceptAction, NIOReadWriteAction, Constant {

	/**
	 * Receive buffer; its first readLen bytes hold data not yet consumed, and onRead replaces it
	 * with a larger array when an incoming read would not fit.
	 */
	byte[] bbuf = new byte[BufAllocSz];
	int readLen;
	/**
	 * Length of the message being assembled, taken from its first 4 bytes; 0 means that prefix has
	 * not been read yet.
	 */
	int parsedLen;
	/**
	 * Read cursor into bbuf shared by every read helper, each of which advances it by the bytes it
	 * consumed.
	 */
	int rpos;
	
	MetricsDeserialize(){
		
	}
	
	
	@Override
	public void onAccept(NIOConnection conn) {
		// A fresh instance per connection keeps buffer, length and cursor state from mixing
		// between clients.
		conn.setReadWriteAction(new MetricsDeserialize());
	}

	@Override
	public void onException(NIOConnection conn, Exception ex) {
		conn.close();
	}

	@Override
	public void onConnected(NIOConnection conn) {
		
	}

	@Override
	public void onRead(NIOConnection conn, ByteBuffer in,boolean timeout) {
		// flip turns the filled buffer into a readable one, so remaining() counts the bytes just
		// received.
		in.flip();
		
		int len = in.remaining();
		// Grows to the needed size plus twice the old capacity, e.g. capacity 1024, 1000 bytes
		// held and 100 arriving gives 3148 bytes, with held bytes kept at the front.
		if(readLen + len > bbuf.length){
			byte[] tmp = new byte[readLen + len + 2 * bbuf.length];
			System.arraycopy(bbuf, 0, tmp, 0, readLen);
			bbuf = tmp;	
		}
		in.get(bbuf,readLen, len);
		readLen += len;
		
		// Loops so a read carrying several complete messages decodes all of them, stopping when
		// the next one is incomplete.
		for(;;){
			// no message length parsed yet
			if(parsedLen == 0 && readLen > 4){
				// The prefix always sits at offset 0 because handled messages are shifted out
				// below.
				rpos = 0;
				parsedLen = _readI32();
				// A declared length under 30 bytes closes the connection and stops processing this
				// read.
				if(parsedLen < 30){
					conn.close();
					return;
				}
			}
			
			// parsedLen includes the 4-byte prefix itself, so the message is complete once that
			// many bytes are held.
			if(parsedLen > 0 && readLen >= parsedLen){
				// des rereads the prefix from offset 0 and leaves rpos at the end of the message,
				// or throws on malformed content.
				MetricsMessage msg = des(bbuf);
				if(msg != null)
				System.out.println(msg);
				this.writeAck(bbuf,conn);
				
				// Drops the handled message and moves bytes of the next one, which start at rpos,
				// to the front; zeroing parsedLen makes the next pass read a new prefix.
				readLen -= parsedLen;
				parsedLen = 0;
				System.arraycopy(bbuf, rpos, bbuf, 0, readLen);
				rpos = 0;
			}
			else break;
		}
		
		return;
	}
	/**
	 * Replies with the first 28 bytes of the current message, its length field rewritten to 28, so
	 * at least 28 bytes must be in bbuf.
	 */
	public void writeAck(byte[] bbuf,NIOConnection conn){
		byte[] ack = new byte[28];
		System.arraycopy(bbuf, 0, ack, 0, ack.length);
		PrimarySer.writeI32(ack, 0, ack.length);
		conn.addOutput(ByteBuffer.wrap(ack), 5000);
	}
	

	@Override
	public ByteBuffer onWrite(NIOConnection conn, ByteBuffer out,boolean timeout) {
		return null;
	}

	@Override
	public void onException(NIOConnection conn, ByteBuffer in, ByteBuffer out,
			Exception ex) {
		
	}

	@Override
	public void onClosed(NIOConnection conn, ByteBuffer in, ByteBuffer out) {
		
	}

	/**
	 * Parses buff from offset 0 and also installs it as bbuf for all later reads. Layout: fixed
	 * header, executable name and version, optional process attributes, then scheme sections until
	 * rpos reaches the declared length.
	 */
	public MetricsMessage des(byte[] buff){
		MetricsMessage msg = new MetricsMessage();
		this.rpos = 0;
		this.bbuf = buff;
		parsedLen = _readI32();
		msg.yy_len = parsedLen;
		
		msg.uri = readI32();
		msg.code = readI16();
		msg.logid = readI64();
		msg.logtype = readI16();
		msg.timestamp = readI64();
		msg.ant_payload_len = readU16();
		msg.time = readI32();
		msg.total_seqno = readI32();
		msg.payload_encode_type = (char) readByte();
		msg.sub_seqno = readI16();
		msg.sdk_language = (char) readByte();
		msg.sdk_version = readI32();
		msg.server_id = readI32();
		msg.idc_id = readI32();
		msg.pri_group_id = readI32();
		msg.pid = readI32();
		msg.area_id = readI32();
		msg.reserve = readI32();
		
		msg.exe_canonical_name = readString();
		msg.exe_version = readString();
		msg.attr_len = readI16();
		
		// attr_len acts only as a presence flag; readAttrs reads its own counts.
		if(msg.attr_len > 0){
			readAttrs(msg.procAttrs);
		}
		
		while(rpos < msg.yy_len){
			MetricsMessageScheme scheme = new MetricsMessageScheme();
			scheme.section_len = readU16();
			scheme.attr_len = readU16();
			if(scheme.section_len == 0) continue;
			// section_len counts bytes after the two 16-bit fields just read, so the section ends
			// that far past the cursor.
			int endpos = rpos + scheme.section_len;
			scheme.service_name = readString();
			scheme.service_version = readString();
			
			if(scheme.attr_len > 0){
				readAttrs(scheme.schemeAttrs);
			}
			
			// Each record is a fixed head and meta part, dim_num length bytes, three strings sized
			// by the head, measure_num typed values, then its own attribute block.
			while(rpos < endpos){
				MetricsMessageMetrics metrics = new MetricsMessageMetrics();
				metrics.head.metrics_record_len = readU16();
				metrics.head.attr_offset = readU16();
				metrics.head.dimension_name_len = readI16();
				metrics.head.measure_name_len = readI16();
				metrics.head.topic_proto_dim_len = readI16();
				
				metrics.meta.metrics_type = readI16();
				metrics.meta.period = readI16();
				metrics.meta.protocol = readI16();
				metrics.meta.dim_num = readByte();
				metrics.meta.measure_num = readByte();
				metrics.meta.each_dim_len = readBytes(metrics.meta.dim_num);
				metrics.meta.dimension_name = readString(metrics.head.dimension_name_len);
				metrics.meta.measure_name = readString(metrics.head.measure_name_len);
				metrics.data.topic_proto_dim = readString(metrics.head.topic_proto_dim_len);
				
				for(int j = 0; j < metrics.meta.measure_num; j ++){
					readData(metrics.data.attrs);
				}
				readAttrs(metrics.attrs);
				
				scheme.metrics.add(metrics);
			}
			msg.scheme.add(scheme);
				
		}
		
		if(rpos != msg.yy_len) throw new RuntimeException("message corrupt");
		return msg;
	}
	
	/**
	 * Reads a signed count byte; only a positive count is followed by total name length, one
	 * length byte per attribute, the concatenated names and that many typed values.
	 */
	private void readAttrs(MetricsMessageAttributes attrs){
		attrs.attr_num = readByte();
		if(attrs.attr_num > 0){
			attrs.attr_name_len = readI16();
			attrs.each_attr_name_len = readBytes(attrs.attr_num);
			attrs.attr_name = readString(attrs.attr_name_len);
			readAttrsBody(attrs);
		}
	}
	
	private void readAttrsBody(MetricsMessageAttributes attrs){
		for(int i = 0; i < attrs.attr_num; i ++){
			this.readData(attrs.attrs);
		}
	}
	
	/**
	 * Reads a type byte, a 16-bit code and a payload chosen by type; lists add element type and
	 * 16-bit count, maps key type, value type and count. Unknown types throw
	 * TypeNotPresentException.
	 */
	private void readData(List<DeAttribute<?>> attrs){
		byte type = readByte();
		short code = readI16();
		if(type == TType.BOOL.typeid){
			attrs.add(new DeAttribute<Boolean>(code,type,readBool()));
		}
		else if(type == TType.BYTE.typeid){
			attrs.add(new DeAttribute<Byte>(code,type,readByte()));
		}
		else if(type == TType.I16.typeid){
			attrs.add(new DeAttribute<Short>(code,type,readI16()));
		}
		else if(type == TType.I32.typeid){
			attrs.add(new DeAttribute<Integer>(code,type,readI32()));
		}
		else if(type == TType.I64.typeid){
			attrs.add(new DeAttribute<Long>(code,type,readI64()));
		}
		else if(type == TType.DOUBLE.typeid){
			attrs.add(new DeAttribute<Double>(code,type,readDouble()));
		}
		else if(type == TType.STRING.typeid){
			attrs.add(new DeAttribute<String>(code,type,readString()));
		}
		else if(type == TType.LIST.typeid){
			byte elemType = readByte();
			short size = readI16();
			if(elemType == TType.BOOL.typeid){
				List<Boolean> elems = new ArrayList<Boolean>();
				DeAttribute<Boolean> list = new DeAttribute<Boolean>(code,type,elems);
				for(int j = 0; j < size;j ++)
					list.add(readBool());
				attrs.add(list);
			}
			else if(elemType == TType.BYTE.typeid){
				List<Byte> elems = new ArrayList<Byte>();
				DeAttribute<Byte> list = new DeAttribute<Byte>(code,type,elems);
				for(int j = 0; j < size;j ++)
					list.add(readByte());
				attrs.add(list);
			}
			else if(elemType == TType.I16.typeid){
				List<Short> elems = new ArrayList<Short>();
				DeAttribute<Short> list = new DeAttribute<Short>(code,type,elems);
				for(int j = 0; j < size;j ++)
					list.add(readI16());
				attrs.add(list);
			}
			else if(elemType == TType.I32.typeid){
				List<Integer> elems = new ArrayList<Integer>();
				DeAttribute<Integer> list = new DeAttribute<Integer>(code,type,elems);
				for(int j = 0; j < size;j ++)
					list.add(readI32());
				attrs.add(list);
			}
			else if(elemType == TType.I64.typeid){
				List<Long> elems = new ArrayList<Long>();
				DeAttribute<Long> list = new DeAttribute<Long>(code,type,elems);
				for(int j = 0; j < size;j ++)
					list.add(readI64());
				attrs.add(list);
			}
			else if(elemType == TType.DOUBLE.typeid){
				List<Double> elems = new ArrayList<Double>();
				DeAttribute<Double> list = new DeAttribute<Double>(code,type,elems);
				for(int j = 0; j < size;j ++)
					list.add(readDouble());
				attrs.add(list);
			}
			else if(elemType == TType.STRING.typeid){
				List<String> elems = new ArrayList<String>();
				DeAttribute<String> list = new DeAttribute<String>(code,type,elems);
				for(int j = 0; j < size;j ++)
					list.add(readString());
				attrs.add(list);
			}
			else
				throw new TypeNotPresentException(elemType + "",null);
		}
		else if(type == TType.MAP.typeid){
			byte keyType = readByte();
			byte valType = readByte();
			short size = readI16();
			// A repeated key keeps the last value read.
			Map<Object,Object> map = new HashMap<Object,Object>();
			for(int j = 0; j < size; j ++){
				Object k = readObject(keyType);
				Object v = readObject(valType);
				map.put(k, v);
			}
			DeAttribute<Map<Object,Object>> mapAttr = new DeAttribute<Map<Object,Object>>(code,type,map);
			attrs.add(mapAttr);
		}
		else
			throw new TypeNotPresentException(type + "",null);
	}
	
	/**
	 * Map entries use only scalar and string types here; list or map type ids throw.
	 */
	public Object readObject(byte type){
		if(type == TType.BOOL.typeid){
			return readBool();
		}
		else if(type == TType.BYTE.typeid){
			return readByte();
		}
		else if(type == TType.I16.typeid){
			return readI16();
		}
		else if(type == TType.I32.typeid){
			return readI32();
		}
		else if(type == TType.I64.typeid){
			return readI64();
		}
		else if(type == TType.DOUBLE.typeid){
			return readDouble();
		}
		else if(type == TType.STRING.typeid){
			return readString();
		}
		throw new TypeNotPresentException(type + "",null);
	}
		
	public boolean readBool(){
		if(rpos + 1 > parsedLen) throw new BufferUnderflowException();
		if(bbuf[rpos++] == 0x01)
			return true;
		return false;
	}
	
	public byte readByte(){
		if(rpos + 1 > parsedLen) throw new BufferUnderflowException();
		return bbuf[rpos++];
	}
	
	/**
	 * Little-endian unsigned value in 0..65535; bytes 0x34 0x12 give 4660.
	 */
	public int readU16(){
		if(rpos + 2 > parsedLen) throw new BufferUnderflowException();
		int u16 = ((bbuf[rpos + 0] & 0xFF) << 0) | ((bbuf[rpos + 1] & 0xFF) << 8);
		rpos += 2;
		return u16;
	}
	
	/**
	 * Same bytes as readU16 but narrowed to signed, so 0xFF 0xFF gives -1.
	 */
	public short readI16(){
		if(rpos + 2 >parsedLen) throw new BufferUnderflowException();
		int i16 = ((bbuf[rpos + 0] & 0xFF) << 0) | ((bbuf[rpos + 1] & 0xFF) << 8);
		rpos += 2;
		return (short) i16;
	}
	
	public int readI32(){
		if(rpos + 4 >parsedLen) throw new BufferUnderflowException();
		int va = ((bbuf[rpos + 0] & 0xFF) << 0) | ((bbuf[rpos + 1] & 0xFF) << 8) |
				 ((bbuf[rpos + 2] & 0xFF) << 16) | ((bbuf[rpos + 3] & 0xFF) << 24);
				  rpos += 4;
		return va;
	}
	
	/**
	 * Skips the parsedLen check because parsedLen is not known yet; the caller must have four
	 * bytes buffered.
	 */
	public int _readI32(){
		int va = ((bbuf[rpos + 0] & 0xFF) << 0) | ((bbuf[rpos + 1] & 0xFF) << 8) |
				 ((bbuf[rpos + 2] & 0xFF) << 16) | ((bbuf[rpos + 3] & 0xFF) << 24);
				  rpos += 4;
		return va;
	}
	
	/**
	 * The 0xFFL masks widen each byte to long so shifts past 31 bits keep their value.
	 */
	public long readI64(){
		if(rpos + 8 >parsedLen) throw new BufferUnderflowException();
		long va = ((bbuf[rpos + 0] & 0xFFL) << 0)  | ((bbuf[rpos + 1] & 0xFFL) << 8) |
				   ((bbuf[rpos + 2] & 0xFFL) << 16) | ((bbuf[rpos + 3] & 0xFFL) << 24) |
				   ((bbuf[rpos + 4] & 0xFFL) << 32) | ((bbuf[rpos + 5] & 0xFFL) << 40) |
				   ((bbuf[rpos + 6] & 0xFFL) << 48) | ((bbuf[rpos + 7] & 0xFFL) << 56) ;
		
		rpos += 8;
		return va; 
	}
	
	public double readDouble(){
		return Double.longBitsToDouble(this.readI64());
	}
	
	/**
	 * A little-endian unsigned 16-bit byte count followed by that many UTF-8 bytes, so at most
	 * 65535 bytes.
	 */
	public String readString(){
		try {
			int len = readU16();
			byte[] bs =  new byte[len];
			readBytes(bs);
			return new String(bs, 0, len, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			 throw new RuntimeException("JVM DOES NOT SUPPORT UTF-8");
		}	
	}
	
	public String readString(int len){
		try {
			return new String(readBytes(len),0,len,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			 System.out.println(e.getMessage());
		}
		return "";
	}
	
	public void readBytes(byte[] bs,int off,int len){
		if(rpos + len > parsedLen) throw new BufferUnderflowException();
		System.arraycopy(bbuf, rpos, bs, off, len);
		rpos += len;
	}
	
	public void readBytes(byte[] bs){
		if(rpos + bs.length > parsedLen) throw new BufferUnderflowException();
		System.arraycopy(bbuf, rpos, bs, 0, bs.length);
		rpos += bs.length;
	}
	
	public byte[] readBytes(int len){
		if(rpos + len > parsedLen) throw new BufferUnderflowException();
		byte[] bs = new byte[len];
		System.arraycopy(bbuf, rpos, bs, 0, len);
		rpos += bs.length;
		return bs;
	}
	
	/**
	 * Decode the same little-endian layout at any offset without moving rpos or checking bounds.
	 */
	public static int readI32(byte[] bbuf,int off){
		int va = ((bbuf[off + 0] & 0xFF) << 0) | ((bbuf[off + 1] & 0xFF) << 8) |
				 ((bbuf[off + 2] & 0xFF) << 16) | ((bbuf[off + 3] & 0xFF) << 24);
		return va;
	}
	
	public static long readI64(byte[] bbuf,int off){
		long va = ((bbuf[off + 0] & 0xFFL) << 0)  | ((bbuf[off + 1] & 0xFFL) << 8) |
				   ((bbuf[off + 2] & 0xFFL) << 16) | ((bbuf[off + 3] & 0xFFL) << 24) |
				   ((bbuf[off + 4] & 0xFFL) << 32) | ((bbuf[off + 5] & 0xFFL) << 40) |
				   ((bbuf[off + 6] & 0xFFL) << 48) | ((bbuf[off + 7] & 0xFFL) << 56) ;
		return va; 
	}

}
