/*
 * Declares the typed writes for booleans, integers, doubles and strings that SerImpl and SerImpl2
 * provide.
 */
package com.duowan.sysop.hawk.metrics.client2.ser;

public interface PrimarySerialize {

	public void writeBool(boolean b) ;

	public void writeByte(byte b) ;

	public void writeI16(short i16) ;

	public void writeI32(int i32) ;

	public void writeI64(long i64) ;

	public void writeDouble(double dub);
	
	public void writeString(String str) ;
	
}
