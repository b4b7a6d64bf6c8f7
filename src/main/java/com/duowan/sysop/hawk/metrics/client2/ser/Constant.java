/*
 * Holds the size limits, index masks and encoded byte widths shared by the serializers. Each Max
 * value that has a Mark is a power of two, so the Mark, one less, wraps an index with a bitwise
 * AND.
 */
package com.duowan.sysop.hawk.metrics.client2.ser;

public interface Constant {

	public final static int MaxBufSz = 0x10000;
	public final static int BufIndexMark = MaxBufSz-1; //0xffff
	/**
	 * The 8 spare bytes let a multi-byte write that starts just below the mark run past it before
	 * the write position wraps. updateBuffer rejects arrays with less slack.
	 */
	public final static int BufAllocSz = MaxBufSz+8;
	
	public final static int MaxUdpBufSz = 0x1000;
	public final static int UdpBufIndexMark = MaxUdpBufSz-1; //0xfff
	public final static int UdpBufAllocSz = MaxUdpBufSz+8;
	
	public final static int MaxTempBufSz = 2048;
	public final static int MaxTempBufIndexMark = MaxTempBufSz-1; //0x7ff
	public final static int MaxTempBufAllocSz = MaxTempBufSz+8;
	
	public final static int MaxField = 32;
	public final static int FieldIndexMark = MaxField-1; //0x1f
	public final static int MaxListElem = 1024;
	public final static int ListSizeMark = MaxListElem-1;
	public final static int MaxMapEntry = 1024;
	public final static int MapKVSizeMark = MaxMapEntry-1;
	public final static int MaxStringLen = 1024;
	
	/**
	 * Ids and sizes take 16 bits, as _writeId and _writeSize emit them.
	 */
	public final static int TYPE_SIZE = 1;
	public final static int ID_SIZE = 2;
	public final static int SZ_SIZE = 2;
	public final static int BOOL_SIZE = 1;
	public final static int BYTE_SIZE = 1;
	public final static int I16_SIZE = 2;
	public final static int I32_SIZE = 4;
	public final static int I64_SIZE = 8;
	public final static int DOUBLE_SIZE = 8;
	
	
	public final static char MSG_VER = 'x'; 
	public final static long LOGID = 180004;
	public final static long LOGID1 = 180003;
}
