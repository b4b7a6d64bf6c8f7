/*
 * Wire types: each constant carries the type id written to the buffer and a byte size used to
 * estimate space before writing.
 */
package com.duowan.sysop.hawk.metrics.client2.ser;

public enum TType {
    BOOL(2,1),
    BYTE(3,1),
    DOUBLE(4,8),
    I16(6,2),
    I32(8,4),
    I64(10,8),
    STRING(11,2),
    MAP(13,4),
    LIST(15,3); 
	
   
    static final byte VOID = 1;
    
    static final byte STOP = 0;
    
    static final byte MAX = 16;
    
    public final byte typeid;
    
    public final int size;

    private TType(int tid,int size){        
       typeid = (byte)tid;
       this.size = size;
    }
}
