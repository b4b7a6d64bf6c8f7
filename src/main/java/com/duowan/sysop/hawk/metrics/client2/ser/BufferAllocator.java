/*
 * Supplies the array, start offset, write position, size and wrap mask that the serializers'
 * updateBuffer copies and checks.
 */
package com.duowan.sysop.hawk.metrics.client2.ser;

public interface BufferAllocator {

	public byte[] getBuf();
	
	public int getOffset();
	
	public int getWPos();
	
	public boolean increment(int off, int wpos, int incLen);
	
	public void advance(int len);
	
	public int getBufSize();
	
	public int getBufIndexMark();
}
