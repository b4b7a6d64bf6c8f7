/*
 * Fixed-size byte buffer for one outgoing message, filled by serialization code through the
 * BufferAllocator methods; advance moves off and keeps wpos at the furthest byte reached. Header
 * fields are patched in place at offsets the builder records with setTotalSeqnoOff,
 * setSubSeqnoOff, setAntPayloadOff and setMsgHeadLen, so those must be set before patching, or
 * writes land at offset 0. Multi-byte values are little-endian. In the sub-seqno's second byte,
 * the top two bits mark first, middle, last or sole within the whole batch, and the next two bits
 * do the same within a group.
 */
package com.duowan.sysop.hawk.metrics.client2;

import com.duowan.sysop.hawk.metrics.client2.ser.BufferAllocator;
import com.duowan.sysop.hawk.metrics.client2.ser.Constant;

import java.nio.ByteBuffer;

class Package implements BufferAllocator, Constant  {
	static final int SOLE_PACK_MARK = 0;
	/**
	 * Read as a 16-bit sub-seqno, 1 << 15 is bit 7 of its second byte, the bit setAsFirstPackage
	 * sets.
	 */
	static final int FIRST_PACK_MARK = (1 << 15);
	static final int LAST_PACK_MARK = (1 << 14);
	static final int MIDDLE_PACK_MARK = (FIRST_PACK_MARK | LAST_PACK_MARK);

	final byte[] bbuf;
	final int bsz;
	int off;
	int wpos;
	int msg_head_len;
	int ant_payload_off;
	int total_seqno_off;
	int sub_seqno_off;

	Package next;

	Package() {
		this.bbuf = new byte[BufAllocSz];
		this.bsz = MaxBufSz;
	}

	Package(int sz) {
		// 8 spare bytes are allocated past the reported size sz; getBufIndexMark reports sz - 1.
		this.bbuf = new byte[sz + 8];
		this.bsz = sz;
	}

	/**
	 * Little-endian: 0x01020304 at off is stored as 04 03 02 01.
	 */
	void writeInt(byte[] b, int off, int seq) {
		b[off + 0] = (byte) (0xff & (seq >> 0));
		b[off + 1] = (byte) (0xff & (seq >> 8));
		b[off + 2] = (byte) (0xff & (seq >> 16));
		b[off + 3] = (byte) (0xff & (seq >> 24));
	}

	void writeShort(byte[] b, int off, short seq) {
		b[off + 0] = (byte) (0xff & (seq >> 0));
		b[off + 1] = (byte) (0xff & (seq >> 8));
	}

	/**
	 * Writes the total length at off, then the inner payload length at ant_payload_off, which
	 * excludes everything up to and including that 2-byte field. For example, seq 100 with
	 * ant_payload_off 10 stores 88.
	 */
	void setMsgLen(byte[] b, int off, int seq) {
		writeInt(b, off, seq);

		writeShort(b, ant_payload_off + off, (short) (seq - (ant_payload_off + 2)));
	}

	/**
	 * The overloads taking an array and offset write these fields into another buffer, such as a
	 * header copy; the others patch this package's own buffer.
	 */
	void setTotalSeqNo(byte[] b, int off, int seq) {
		writeInt(b, total_seqno_off + off, seq);
	}

	void setSubSeqNo(byte[] b, int off, int seq) {
		writeShort(b, sub_seqno_off + off, (short) seq);
	}

	void setTotalSeqNo(int seq) {
		writeInt(bbuf, total_seqno_off, seq);
	}

	// sub seqno uses the low 12 bits, the high 4 bits hold the package marks
	void setSubSeqNo(short seq) {
		bbuf[sub_seqno_off] = (byte) (0xff & (seq >> 0));
		// Keeps the four high mark bits and replaces the low nibble with bits 8-11 of seq, so only
		// seq mod 4096 is stored.
		int b = bbuf[sub_seqno_off + 1] & 0b11110000;
		bbuf[sub_seqno_off + 1] = (byte) (b | (0b1111 & (seq >> 8)));
	}

	void setAsSolePackage() {
		// Sole means both batch mark bits are clear, matching SOLE_PACK_MARK = 0.
		int b = bbuf[sub_seqno_off + 1] & 0b00111111;// clear as sole package
		bbuf[sub_seqno_off + 1] = (byte) b;
	}

	void setAsSolePackageOfGroup() {
		// Group marks are bits 5 and 4; the mask 0b11001111 clears just those.
		int b = bbuf[sub_seqno_off + 1] & 0b11001111;// clear as sole group
		bbuf[sub_seqno_off + 1] = (byte) b;
	}

	void setAsFirstPackage() {
		int b = bbuf[sub_seqno_off + 1] & 0b00111111;
		b |= 0b10000000;
		bbuf[sub_seqno_off + 1] = (byte) b;
	}

	void setAsFirstPackageOfGroup() {
		int b = bbuf[sub_seqno_off + 1] & 0b11001111;

		b |= 0b00100000;
		bbuf[sub_seqno_off + 1] = (byte) b;
	}

	void setAsLastPackage() {
		int b = bbuf[sub_seqno_off + 1] & 0b00111111;
		b |= 0b01000000;
		bbuf[sub_seqno_off + 1] = (byte) b;
	}

	void setAsLastPackageOfGroup() {
		int b = bbuf[sub_seqno_off + 1] & 0b11001111;

		b |= 0b00010000;
		bbuf[sub_seqno_off + 1] = (byte) b;
	}

	void setAsMiddlePackage() {
		int b = bbuf[sub_seqno_off + 1] & 0b00111111;
		b |= 0b11000000;
		bbuf[sub_seqno_off + 1] = (byte) b;
	}

	void setAsMiddlePackageOfGroup() {
		int b = bbuf[sub_seqno_off + 1] & 0b11001111;

		b |= 0b00110000;
		bbuf[sub_seqno_off + 1] = (byte) b;
	}

	void setTotalSeqnoOff(int total_seqno_off) {
		this.total_seqno_off = total_seqno_off;
	}

	void setSubSeqnoOff(int sub_seqno_off) {
		this.sub_seqno_off = sub_seqno_off;
	}

	ByteBuffer toByteBuffer() {
		// Covers bytes 0 to off; wpos is not used.
		return ByteBuffer.wrap(bbuf, 0, off);
	}

	ByteBuffer toByteBuffer(int off) {
		// Covers the given offset up to the current off, e.g. the body after the header.
		return ByteBuffer.wrap(bbuf, off, this.off - off);
	}

	void setMsgHeadLen(int msgHeadLen) {
		msg_head_len = msgHeadLen;
	}

	int getMsgHeadLen() {
		return msg_head_len;
	}

	void setAntPayloadOff(int ant_payload_off) {
		this.ant_payload_off = ant_payload_off;
	}

	byte[] copyMsgHead() {
		byte[] h = new byte[msg_head_len];
		System.arraycopy(bbuf, 0, h, 0, msg_head_len);
		return h;
	}

	@Override
	public void advance(int len) {
		off += len;
		if (off > wpos)
			wpos = off;
	}

	@Override
	public int getBufSize() {
		return bsz;
	}

	@Override
	public boolean increment(int off, int wpos, int len) {
		// The buffer cannot grow, so a writer must fit within bsz.
		return false; // not dynamic growth
	}

	@Override
	public byte[] getBuf() {
		return bbuf;
	}

	@Override
	public int getOffset() {
		return off;
	}

	@Override
	public int getWPos() {
		return wpos;
	}

	@Override
	public int getBufIndexMark() {
		return bsz - 1;
	}

}
