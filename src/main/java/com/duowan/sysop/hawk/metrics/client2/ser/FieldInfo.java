/*
 * Describes one recorded field by id, name and type, plus the element types of a container.
 * isValid accepts ids 1 to 127, a non-blank name, and containers whose element types are set and
 * are neither maps nor lists.
 */
package com.duowan.sysop.hawk.metrics.client2.ser;

final class FieldInfo {
	int id;
	String name;
	TType type;
	TType keyType;
	TType valType;
	TType elemType;
	
	boolean isMap() {
		if (type == TType.MAP) 
			return true;
		else 
			return false;
	}
	
	boolean isList() {
		if (type == TType.LIST)
			return true;
		else
			return false;
	}

	boolean isValid() {
		if (id <= 0 || id > 127)
			return false;
		
		if (name == null || name.trim().isEmpty())
			return false;
		
		if (type == null)
			return false;
		
		if (type == TType.MAP) {
			TType k = keyType;
			TType v = valType;
			if (k == null || k==TType.MAP || k==TType.LIST)
				return false;
			if (v==null || v==TType.MAP || v==TType.LIST)
				return false;
		}
		
		if (type == TType.LIST) {
			// A list's element type is read from keyType, and its valType must be null.
			TType e = keyType;
			TType v = valType;
			if (e == null || e==TType.MAP || e==TType.LIST)
				return false;
			if (v != null)
				return false;
		}
		
		return true;
	}
}
