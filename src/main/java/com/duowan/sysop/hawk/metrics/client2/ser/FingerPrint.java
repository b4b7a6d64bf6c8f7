/*
 * Captures a message layout as parallel arrays of packed field types, ids and names, capped at
 * MaxField fields. SerImpl builds one from its recorded fields, and SerImpl2 checks later messages
 * against its typeStack and idInfo. equals and hashCode compare every array, so equal layouts hash
 * and compare alike.
 */
package com.duowan.sysop.hawk.metrics.client2.ser;

import java.util.Arrays;

public class FingerPrint implements Constant {
	
	final int[] typeStack;
	/**
	 * 存放的是int型id.
	 */
	final int[] idInfo;
	final String[] names;
	final int fieldnum;

	String nameStr;
	
	FingerPrint(int[] types, int[] ids, String[] names, int num) {
		// A count above 32 is cut to 32. Each array keeps one slot past fieldnum left as 0 or
		// null, which SerImpl2 reads when a message has one field too many.
		this.fieldnum = (num > MaxField) ? MaxField : num;
		this.typeStack = new int[fieldnum+1];
		this.idInfo = new int[fieldnum+1];
		this.names = new String[fieldnum+1];
		System.arraycopy(types, 0, typeStack, 0, this.fieldnum);
		System.arraycopy(ids, 0, this.idInfo, 0, this.fieldnum);
		System.arraycopy(names, 0, this.names, 0, this.fieldnum);
	}
	
	public int getFieldnum() {
		return fieldnum;
	}
	
	public String getMeasureStr() {
		// The string is built once and cached; names a and b give "a:b:", with a trailing colon.
		if (nameStr != null)
			return nameStr;
		
		StringBuilder bd = new StringBuilder(128);
		for(int i = 0; i < fieldnum; i++) {
			String nm = names[i];
			bd.append(nm).append(':');
		}
		
		nameStr = bd.toString();
		return nameStr;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + fieldnum;
		result = prime * result + Arrays.hashCode(idInfo);
		result = prime * result + Arrays.hashCode(names);
		result = prime * result + Arrays.hashCode(typeStack);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FingerPrint other = (FingerPrint) obj;
		if (fieldnum != other.fieldnum)
			return false;
		if (!Arrays.equals(idInfo, other.idInfo))
			return false;
		if (!Arrays.equals(names, other.names))
			return false;
		if (!Arrays.equals(typeStack, other.typeStack))
			return false;
		return true;
	}
	
}
