/*
 * Writes values little-endian into a byte ring of bufsize bytes that updateBuffer loads. Each
 * write stores its bytes from wpos upward, ORs the index of its last byte into overflow, then
 * wraps wpos with bufIndexMark. A write that ran past the end therefore leaves a bit above the
 * mask set in overflow.
 */
package com.duowan.sysop.hawk.metrics.client2.ser;

import java.io.UnsupportedEncodingException;

public class PrimarySer implements Constant {

	protected byte[] bbuf;
	protected int off;
	protected int bufsize;
	protected int wpos;
	/**
	 * Only bits above bufIndexMark matter. With bufsize 4096, an I16 started at 4095 puts its
	 * second byte at 4096 in the slack, sets bit 4096 here, and wpos wraps to 1.
	 */
	protected int overflow;
	protected boolean stringTruncated;
	protected int bufIndexMark;
	
	public void _writeId(int id) {
		_writeI16((short) (0xffff & id) );
	}

	public void _writeSize(int size) {
		_writeI16((short) (0xffff & size) );
	}

	public void _writeBool(boolean b) {
		bbuf[wpos] = (b ? (byte)1 : (byte)0);
		overflow |= wpos;
		wpos++;
		wpos &= bufIndexMark;//wrap
	}

	public void _writeByte(byte b) {
		bbuf[wpos] = b; 
		overflow |= wpos;
		wpos ++;
		wpos &= bufIndexMark;
	}

	public void _writeI16(short i16) {
		bbuf[wpos++] = (byte)(0xff & (i16 >> 0));
		bbuf[wpos] = (byte)(0xff & (i16 >> 8));
		overflow |= wpos; 
		wpos ++;
		wpos &= bufIndexMark;
	}
	
	public void _writeI32(int i32) {
		bbuf[wpos++] = (byte)(0xff & (i32 >> 0));
		bbuf[wpos++] = (byte)(0xff & (i32 >> 8));
		bbuf[wpos++] = (byte)(0xff & (i32 >> 16));
		bbuf[wpos] = (byte)(0xff & (i32 >> 24));
		overflow |= wpos;
		wpos ++;
		wpos &= bufIndexMark;
	}

	public void _writeI64(long i64) {
		bbuf[wpos++] = (byte)(0xff & (i64 >> 0));
		bbuf[wpos++] = (byte)(0xff & (i64 >> 8));
		bbuf[wpos++] = (byte)(0xff & (i64 >> 16));
		bbuf[wpos++] = (byte)(0xff & (i64 >> 24));
		bbuf[wpos++] = (byte)(0xff & (i64 >> 32));
		bbuf[wpos++] = (byte)(0xff & (i64 >> 40));
		bbuf[wpos++] = (byte)(0xff & (i64 >> 48));
		bbuf[wpos] = (byte)(0xff & (i64 >> 56));
		overflow |= wpos;
		wpos ++;
		wpos &= bufIndexMark;
	}

	public void _writeString(String str) {
		try {
			byte[] dat = str.getBytes("UTF-8");
			int length = dat.length;
			// A string over MaxStringLen bytes keeps its first 1024. One that would pass bufsize
			// is cut to bufsize-wpos bytes, and bufsize+1 is ORed into overflow, whose bufsize bit
			// lies above the mask.
			if (length > MaxStringLen) {
				length = MaxStringLen;
				stringTruncated = true;
			}
			if (wpos+length > bufsize) {
				length = bufsize-wpos;
				overflow |= (bufsize+1);
				stringTruncated = true;
			}
			
			_writeSize(length);
			System.arraycopy(dat, 0, bbuf, wpos, length);
			wpos += length;
			overflow |= (wpos-1);
			wpos &= bufIndexMark;
		} catch (UnsupportedEncodingException uex) {
			//pass
		}
	}

	public void _writeBytes(byte[] bs, int off, int len) {
		System.arraycopy(bs, off, bbuf, wpos, len);
		wpos += len;
		// An empty copy is skipped, since at position 0 the value wpos-1 would be -1 and set every
		// overflow bit.
		if (len > 0)
			overflow |= (wpos-1);
		wpos &= bufIndexMark;
	}

	public void _writeBytes(byte[] bs) {
		_writeBytes(bs, 0, bs.length);
	}

	public void _rewriteI16(int off, short i16) {
		// Patches an earlier slot at an absolute index without moving wpos or touching overflow.
		bbuf[off++] = (byte)(0xff & (i16 >> 0));
		bbuf[off++] = (byte)(0xff & (i16 >> 8));
	}

	public void _rewriteBytes(int off, byte[] bs) {
		System.arraycopy(bs, 0, bbuf, off, bs.length);
	}

	//bbuf.length>=sz+8
	public void updateBuffer(BufferAllocator bufAlloc) {
		bbuf = bufAlloc.getBuf();
		off = bufAlloc.getOffset();
		wpos = bufAlloc.getWPos();
		bufsize = bufAlloc.getBufSize();
		bufIndexMark = bufAlloc.getBufIndexMark();
		// Requires a positive size, 8 spare array bytes, 0 <= off <= wpos < bufsize and a mask of
		// bufsize-1. Overflow and stringTruncated are left as they were.
		if (bufsize <= 0 || bbuf.length<bufsize+8 || off < 0 || off > wpos || wpos>=bufsize || bufsize!=bufIndexMark+1)
			throw new IllegalArgumentException();
	}
	
	/**
	 * Writes little-endian at index i of any array, with no wrap or tracking.
	 */
	public static void writeI32(byte[] bbuf, int i, int i32) {
		bbuf[i++] = (byte)(0xff & (i32 >> 0));
		bbuf[i++] = (byte)(0xff & (i32 >> 8));
		bbuf[i++] = (byte)(0xff & (i32 >> 16));
		bbuf[i] = (byte)(0xff & (i32 >> 24));
	}
	
	public static void writeI64(byte[] bbuf, int i, long i64) {
		bbuf[i++] = (byte)(0xff & (i64 >> 0));
		bbuf[i++] = (byte)(0xff & (i64 >> 8));
		bbuf[i++] = (byte)(0xff & (i64 >> 16));
		bbuf[i++] = (byte)(0xff & (i64 >> 24));
		bbuf[i++] = (byte)(0xff & (i64 >> 32));
		bbuf[i++] = (byte)(0xff & (i64 >> 40));
		bbuf[i++] = (byte)(0xff & (i64 >> 48));
		bbuf[i] = (byte)(0xff & (i64 >> 56));
	}
}
