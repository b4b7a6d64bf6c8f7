/*
 * Writes the same little-endian layout as PrimarySer but only advances wpos: there is no wrap, no
 * overflow tracking and no string cap. The caller must leave room, and a write past the array end
 * throws ArrayIndexOutOfBoundsException. updateBuffer loads the buffer state, or clears it when
 * given null.
 */
package com.duowan.sysop.hawk.metrics.client2.ser;

import java.io.UnsupportedEncodingException;

public class PrimarySerNoCheck implements Constant {

	protected byte[] bbuf;
	protected int off;
	protected int bufsize;
	protected int wpos;
	protected int bufIndexMark;
	protected int overflow;
	protected boolean stringTruncated;
	
	public void _writeId(int id) {
		_writeI16((short) (0xffff & id) );
	}

	public void _writeSize(int size) {
		_writeI16((short) (0xffff & size) );
	}

	public void _writeBool(boolean b) {
		bbuf[wpos++] = (b ? (byte)1 : (byte)0);
	}

	public void _writeByte(byte b) {
		bbuf[wpos++] = b; 
	}

	public void _writeI16(short i16) {
		bbuf[wpos++] = (byte)(0xff & (i16 >> 0));
		bbuf[wpos++] = (byte)(0xff & (i16 >> 8));
	}

	public void _writeI32(int i32) {
		bbuf[wpos++] = (byte)(0xff & (i32 >> 0));
		bbuf[wpos++] = (byte)(0xff & (i32 >> 8));
		bbuf[wpos++] = (byte)(0xff & (i32 >> 16));
		bbuf[wpos++] = (byte)(0xff & (i32 >> 24));
	}

	public void _writeI64(long i64) {
		bbuf[wpos++] = (byte)(0xff & (i64 >> 0));
		bbuf[wpos++] = (byte)(0xff & (i64 >> 8));
		bbuf[wpos++] = (byte)(0xff & (i64 >> 16));
		bbuf[wpos++] = (byte)(0xff & (i64 >> 24));
		bbuf[wpos++] = (byte)(0xff & (i64 >> 32));
		bbuf[wpos++] = (byte)(0xff & (i64 >> 40));
		bbuf[wpos++] = (byte)(0xff & (i64 >> 48));
		bbuf[wpos++] = (byte)(0xff & (i64 >> 56));
	}

	public void _writeDouble(double dub) {
		// Writes the raw IEEE 754 bits of the double as one I64.
		_writeI64(Double.doubleToLongBits(dub));
	}

	public void _writeString(String str) {
		try {
			// Writes the full UTF-8 length as a 16-bit prefix and then the bytes; unlike
			// PrimarySer, nothing is cut.
			byte[] dat = str.getBytes("UTF-8");
			int length = dat.length;
			_writeSize(length);
			System.arraycopy(dat, 0, bbuf, wpos, length);
			wpos += length;
		} catch (UnsupportedEncodingException uex) {
			throw new RuntimeException("JVM DOES NOT SUPPORT UTF-8");
		}
	}

	public void _writeBytes(byte[] bs, int off, int len) {
		System.arraycopy(bs, off, bbuf, wpos, len);
		wpos += len;
	}

	public void _writeBytes(byte[] bs) {
		System.arraycopy(bs, 0, bbuf, wpos, bs.length);
		wpos += bs.length;
	}

	public void _rewriteI32(int off, int i32) {
		// Patches four bytes at an absolute index and leaves wpos unchanged.
		bbuf[off++] = (byte)(0xff & (i32 >> 0));
		bbuf[off++] = (byte)(0xff & (i32 >> 8));
		bbuf[off++] = (byte)(0xff & (i32 >> 16));
		bbuf[off++] = (byte)(0xff & (i32 >> 24));
	}
	
	public void _rewriteI16(int off, short i16) {
		bbuf[off++] = (byte)(0xff & (i16 >> 0));
		bbuf[off++] = (byte)(0xff & (i16 >> 8));
	}
	
	public void _rewriteBytes(int off, byte[] bs) {
		System.arraycopy(bs, 0, bbuf, off, bs.length);
	}

	/**
	 * A null allocator clears the buffer state.
	 */
	//bbuf.length>=sz+8
	public void updateBuffer(BufferAllocator bufAlloc) {
		if (bufAlloc != null) {
			bbuf = bufAlloc.getBuf();
			off = bufAlloc.getOffset();
			wpos = bufAlloc.getWPos();
			bufsize = bufAlloc.getBufSize();
			bufIndexMark = bufAlloc.getBufIndexMark();
			// Applies the same checks as PrimarySer: positive size, 8 spare bytes, 0 <= off <=
			// wpos < bufsize and a mask of bufsize-1.
			if (bufsize <= 0 || bbuf.length<bufsize+8 || off < 0 || off > wpos || wpos>=bufsize || bufsize!=bufIndexMark+1)
				throw new IllegalArgumentException("illegal arg for updateBuffer");
		} else {
			// Clearing also resets overflow and stringTruncated, which a non-null allocator leaves
			// untouched.
			bbuf = null;
			off = 0;
			wpos = 0;
			bufsize = 0;
			bufIndexMark = 0;
			overflow = 0;
			stringTruncated = false;
		}
	}
	
	/**
	 * wpos is never wrapped here, so this gives the byte count past index 0 after the writes.
	 */
	public int getWpos() {
		return wpos;
	}
}
