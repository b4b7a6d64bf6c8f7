/*
 * Field-by-field writing contract for one struct: scalar fields are written by name and index,
 * while lists and maps are opened with a declared type and count, filled through the returned
 * object, then closed.
 */
package com.duowan.sysop.hawk.metrics.client2.ser;

public interface Serialize {


	public abstract void setStructNameId(String structName, int structId);
    
    
    
    /**
     * Returns the writer for the map's entries; writeMapEnd must follow once all entries are
     * written.
     */
    public abstract MapSerialize writeMapBegin(String fieldName,int fieldIndex,
			TType keyType,TType valType,int ccount); 
    
	public abstract void writeMapEnd();
	
	public abstract ListSerialize writeListBegin(String fieldName,int fieldIndex,TType elemType,int ccount);
	
	public abstract void writeListEnd();

	public abstract void writeBoolField(String fieldName,int fieldIndex,boolean b);
	
	public abstract void writeByteField(String fieldName,int fieldIndex,byte b);
	
	public abstract void writeI16Field(String fieldName,int fieldIndex,short s16);
	
	public abstract void writeI32Field(String fieldName,int fieldIndex,int i32);	
	
	public abstract void writeI64Field(String fieldName,int fieldIndex,long i64);	
	
	public abstract void writeDoubleField(String fieldName,int fieldIndex,double dbl);
		
	public abstract void writeStringField(String fieldName, int fieldIndex,String str);


}
