package com.duowan.sysop.hawk.metrics.client2.ser;

import java.util.HashMap;
import java.util.Map;

/**
 * Records each field's name, id and type as it is written, so a FingerPrint of the layout can be
 * built from the first message.
 */
public class SerImpl extends SerImplBase implements Serialize, ListSerialize, MapSerialize {

	FieldInfo[] fieldInfo;
	int fieldIdx;
	/**
	 * bits above FieldIndexMark mark too many fields.
	 */
	int tooMuchField;
	
	public SerImpl(BufferAllocator bufAlloc) {
		super(bufAlloc);
		fieldInfo = new FieldInfo[MaxField];
		for(int i = 0; i < fieldInfo.length; i++) 
			fieldInfo[i] = new FieldInfo();
	}

	/**
	 * The field index wraps at MaxField; the unmasked count is ORed into tooMuchField so a wrap is
	 * still detected, e.g. 32 sets bit 0x20. Attribute writes take no field slot.
	 */
	protected void addField(String name, int id, TType type, TType keyType, TType valType) {
		if (writingAttr)
			return;
		addField(fieldIdx, name, id, type, keyType, valType);
		fieldIdx += 1;
		tooMuchField |= fieldIdx;
		fieldIdx &= FieldIndexMark;
	}
	
	protected void addField(String name, int id, TType type) {
		addField(name, id, type, null, null);
	}
	
	/**
	 * Records one field in slot idx; attribute writes never get here.
	 */
	void addField(int idx, String name, int id, TType type, TType keyType, TType valType) {
		corrupt |= !listMapEnded; //dump的子容器在msgend之前没有recover
		FieldInfo obj = fieldInfo[idx];
		obj.id = id;
		obj.name = name;
		obj.type = type;
		obj.keyType = keyType;
		obj.valType = valType;
	}
	
	/**
	 * Corruption is sticky: once set, the per-field checks are skipped, and only onReset clears
	 * fieldIdx and tooMuchField.
	 */
	public boolean isCorrupt() {
		corrupt |= super.isCorrupt();
		corrupt |= ((tooMuchField&~FieldIndexMark) != 0);
		
		// Rejects invalid fields as well as duplicate ids or names among the recorded fields.
		if (!corrupt) {
			Map<Integer, TType> id2typeMap = new HashMap<Integer, TType>();
			Map<String, Integer> name2typeMap = new HashMap<String, Integer>();
			for(int i = 0; i < fieldIdx; i++) {
				FieldInfo obj = fieldInfo[i];
				boolean isValid = (obj != null) && obj.isValid();
				corrupt |= !isValid;
				int id = obj.id;
				String name = obj.name;
				if (id2typeMap.containsKey(id))
					corrupt |= true;
				if (name2typeMap.containsKey(name))
					corrupt |= true;
				id2typeMap.put(id, obj.type);
				name2typeMap.put(name, id);
			}
		}
		
		return corrupt;
	}

	@Override
	public FingerPrint getFingerPrint() {
		if (!corrupt) {
			int num = fieldIdx;
			final int[] types = new int[num];
			final int[] ids = new int[num];
			final String[] names = new String[num];
			for(int i = 0; i < num; i++) {
				FieldInfo obj = fieldInfo[i];
				if (obj == null || obj.type == null) {
					types[i] = 0;
					ids[i] = (obj==null? -1 : obj.id);
					names[i] = ((obj==null || obj.name==null)? "" : obj.name);
					continue;
				}
				// Container fields pack their element types into one int through merge2Int (a
				// list's element type is recorded as keyType); scalar fields use their type alone.
				int typeTriple = 0;
				if (obj.isMap()) {
					typeTriple = merge2Int(TType.MAP, obj.keyType, obj.valType);
				} else if (obj.isList()) {
					typeTriple = merge2Int(TType.LIST, obj.keyType, null);
				} else {
					typeTriple = merge2Int(obj.type);
				}
				ids[i] = obj.id;
				names[i] = obj.name;
				types[i] = typeTriple;
			}
			
			return new FingerPrint(types, ids, names, num);
		} else {
			return null;
		}
	}

	@Override
	protected void onReset() {
		fieldIdx = 0;
		tooMuchField = 0;
	}

}
