/*
 * Checks each written field against a fixed FingerPrint instead of recording it. The nth field
 * must carry idInfo[n] and packed type typeStack[n], or corrupt is set. Attribute writes are
 * skipped, and onReset starts the next message at field 0.
 */
package com.duowan.sysop.hawk.metrics.client2.ser;

public class SerImpl2 extends SerImplBase implements Serialize, ListSerialize, MapSerialize {

	FingerPrint fp;
	int[] typeStack;
	int[] idInfo;
	int fieldIndex;
	int idInfoIndex;
	
	public SerImpl2(BufferAllocator bufAlloc, FingerPrint fp) {
		super(bufAlloc);
		setFingerPrint(fp);
	}

	protected void addField(String name, int id, TType type, TType keyType, TType valType) {
		if (!writingAttr) {
			int idx = fieldIndex++;
			corrupt |= !listMapEnded; //dump的子容器在msgend之前没有recover
			corrupt |= !(idInfo[idx]==id);
			
			int theType = merge2Int(type, keyType, valType); 
			corrupt |= (typeStack[idx] != theType);
			
			// With fieldnum 2, a third field reads spare slot 2, sets corrupt, and the index is
			// held at 2.
			if (fieldIndex > fp.fieldnum) {
				corrupt |= true;
				fieldIndex = fp.fieldnum;
			}
		}
	}
	
	protected void addField(String name, int id, TType type) {
		if (!writingAttr) {
			int idx = fieldIndex++;
			corrupt |= !listMapEnded; //dump的子容器在msgend之前没有recover
			corrupt |= !(idInfo[idx]==id);
			
			corrupt |= (typeStack[idx] != type.typeid);
			
			if (fieldIndex > fp.fieldnum) {
				corrupt |= true;
				fieldIndex = fp.fieldnum;
			}
		}
	}

	@Override
	public FingerPrint getFingerPrint() {
		return fp;
	}

	@Override
	protected void onReset() {
		fieldIndex = 0;
		idInfoIndex = 0;
	}

	/**
	 * The fingerprint's arrays are shared, not copied.
	 */
	public void setFingerPrint(FingerPrint fp) {
		this.fp = fp;
		this.typeStack = fp.typeStack;
		this.idInfo = fp.idInfo;
	}
}
