/*
 * Writes typed fields and single-level lists and maps into a growable byte buffer, tracking enough
 * state to tell afterwards whether the output matches what was declared. Each field write reserves
 * space, records the field through the subclass's addField, then writes a type byte, the id and
 * the value. A list or map opens with writeListBegin or writeMapBegin, takes its elements through
 * the plain write methods, and must close with the matching end call. Errors set the sticky
 * corrupt flag rather than throwing, except for bad begin arguments and a buffer that cannot grow;
 * reset clears everything for reuse.
 */
package com.duowan.sysop.hawk.metrics.client2.ser;

import java.io.UnsupportedEncodingException;
import java.nio.BufferOverflowException;

/**
 * 序列化接口的基础实现，直接在缓冲区上按位置写入
 */
public abstract class SerImplBase extends PrimarySerNoCheck implements Serialize, ListSerialize, MapSerialize,
        Constant {

    /**
     * map或list中元素类型的位图，下标0记录键（偶数位置），下标1记录值（奇数位置）
     * 
     */
    int typeMark[] = new int[2];
    /**
     * 写入的字段超过1024防止溢出; 列表或映射元素个数超过1024或约定值
     * 
     */
    int tooMuchEntry;

    /**
     * map或list写入字段计数
     * 
     */
    int wr;
    /**
     * listEnd,映射Map End之后的状态
     * 
     */
    boolean listMapEnded;

    /**
     * 数据表示可以是MAP,LIST
     * 
     */
    TType cType_;
    /**
     * Element type of the open list, or key and value types of the open map, compared against
     * typeMark when the container ends; null when none is open.
     */
    TType elemType_;
    TType keyType_;
    TType valType_;

    /**
     * Declared element count of the open container, compared with wr at the end.
     */
    int size;

    /**
     * 序列化缓冲区的分配器
     * 
     */
    BufferAllocator bufAlloc;
    /**
     * Sticky error flag: it is only ever OR-ed, so once true it stays true until reset.
     */
    boolean corrupt;

    String structName;

    int structSysId;

    /**
     * Set and cleared by beforeWriteAttribte and afterWriteAttribte; not read in this class.
     */
    protected boolean writingAttr;

    /**
     * With no allocator, the buffer comes from a later reset call.
     */
    protected SerImplBase() {
        reset(null);
    }

    protected SerImplBase(BufferAllocator bufAlloc) {
        reset(bufAlloc);
    }

    @Override
    public void setStructNameId(String name, int id) {
        structName = name;
        structSysId = id;
    }

    @Override
    public MapSerialize writeMapBegin(String name, int id, TType keyType, TType valType, int size) {

        // Nested containers are refused, so at most one container is open at a time.
        if (keyType == null || valType == null || size < 0 || size > MaxMapEntry || keyType == TType.MAP
                || keyType == TType.LIST || valType == TType.MAP || valType == TType.LIST)
            throw new IllegalArgumentException("illegal arg for writeMapBegin");
        // Reserves the fixed header plus each pair's estimated size, e.g. an I32 to STRING map of
        // 3 entries reserves 7 + (4 + 2) * 3 = 25 bytes.
        ensureCapacity(7, keyType, valType, size);
        addField(name, id, TType.MAP, keyType, valType);
        _writeByte(TType.MAP.typeid);
        _writeId(id);
        _writeByte(keyType.typeid);
        _writeByte(valType.typeid);
        _writeSize(size);

        cType_ = TType.MAP;
        listMapEnded = false;
        keyType_ = keyType;
        valType_ = valType;
        this.size = size;

        return this;
    }

    @Override
    public void writeMapEnd() {
        // Ending a map while none is open, or while a list is open, marks corrupt and leaves the
        // container state as it is.
        if (listMapEnded || cType_ != TType.MAP) {
            corrupt |= true;
            return;
        }
        // Map: wr= 2*size;
        corrupt |= isCorrupt(this.keyType_, this.valType_, 2 * size, -2048);
        resetCollectionType();
    }

    @Override
    public ListSerialize writeListBegin(String name, int id, TType elemType, int size) {
        if (elemType == null || size < 0 || size > MaxListElem || elemType == TType.MAP || elemType == TType.LIST)
            throw new IllegalArgumentException("illegal arg for writeListBegin");
        ensureCapacity(6, elemType, size);
        addField(name, id, TType.LIST, elemType, null);
        _writeByte(TType.LIST.typeid);
        _writeId(id);
        _writeByte(elemType.typeid);
        _writeSize(size);
        cType_ = TType.LIST;
        listMapEnded = false;
        elemType_ = elemType;
        this.size = size;
        return this;
    }

    @Override
    public void writeListEnd() {
        if (listMapEnded || cType_ != TType.LIST) {
            corrupt |= true;
            return;
        }
        // List elements fall into both typeMark slots alternately, so both are checked against the
        // one element type.
        corrupt |= isCorrupt(this.elemType_, this.elemType_, size, -1024);
        resetCollectionType();
    }

    @Override
    public void writeBoolField(String name, int id, boolean b) {
        ensureCapacity(4);
        addField(name, id, TType.BOOL);
        _writeByte(TType.BOOL.typeid);
        _writeId(id);
        _writeBool(b);
    }

    @Override
    public void writeByteField(String name, int id, byte b) {
        ensureCapacity(4);
        addField(name, id, TType.BYTE);
        _writeByte(TType.BYTE.typeid);
        _writeId(id);
        _writeByte(b);
    }

    @Override
    public void writeI16Field(String name, int id, short i16) {
        ensureCapacity(5);
        addField(name, id, TType.I16);
        _writeByte(TType.I16.typeid);
        _writeId(id);
        _writeI16(i16);
    }

    @Override
    public void writeI32Field(String name, int id, int i32) {
        ensureCapacity(7);
        addField(name, id, TType.I32);
        _writeByte(TType.I32.typeid);
        _writeId(id);
        _writeI32(i32);
    }

    @Override
    public void writeI64Field(String name, int id, long i64) {
        ensureCapacity(11);
        addField(name, id, TType.I64);
        _writeByte(TType.I64.typeid);
        _writeId(id);
        _writeI64(i64);
    }

    @Override
    public void writeDoubleField(String name, int id, double dub) {
        ensureCapacity(11);
        addField(name, id, TType.DOUBLE);
        _writeByte(TType.DOUBLE.typeid);
        _writeId(id);
        _writeI64(Double.doubleToLongBits(dub));
    }

    @Override
    public void writeStringField(String name, int id, String str) {
        // The reservation counts characters; _writeString reserves again from the UTF-8 byte
        // length.
        ensureCapacity(5 + (str == null ? 0 : str.length()));
        addField(name, id, TType.STRING);
        _writeByte(TType.STRING.typeid);
        _writeId(id);
        _writeString(str);
    }

    /**
     * 检查容器中写入的元素数量、键值类型以及写入位置是否与声明一致
     */
    boolean isCorrupt(TType keyType, TType valType, int size, int sizeMark) {
        // Any mismatch means corrupt: the element count differs from the declared count, a slot
        // holds more than one type (the bitmap is not a single bit), the count passed the limit,
        // or the write position is before the start offset. An empty container skips the type
        // checks, and a one-element list has nothing in the second slot.
        if (keyType == null || valType == null || wr != size || (size > 0 && typeMark[0] != (1 << keyType.typeid))
                || (size > 1 && typeMark[1] != (1 << valType.typeid)) || ((tooMuchEntry & sizeMark) != 0)
                || wpos < off)
            return true;
        else
            return false;

    }

    /**
     * 检查序列化是否写错误
     */
    public boolean isCorrupt() {
        // A container that was begun but never ended also counts as corrupt; after reset no
        // container is open, so this adds nothing.
        corrupt |= (!listMapEnded);
        return corrupt;
    }

    public boolean isStringTruncated() {
        return stringTruncated;
    }

    /**
     * 获取字段的记录，该记录用于同名异构字段的检查
     */
    public abstract FingerPrint getFingerPrint();

    /**
     * 容器元素写入，记录元素类型与写入次数，用于容器结束时的检查
     * 
     * @param b
     */
    @Override
    public void writeBool(boolean b) {
        ensureCapacity(1);
        // An element written while no container is open marks corrupt.
        corrupt |= listMapEnded;
        // tooMuchEntry collects the bits of every count seen, e.g. a 1025th list element is
        // written with wr = 1024, so the -1024 mask in writeListEnd catches it.
        tooMuchEntry |= wr;
        // Even writes mark slot 0 and odd writes slot 1 with the type's bit, e.g. an I32 sets bit
        // 8.
        typeMark[(wr++) & 0x1] |= 1 << TType.BOOL.typeid;
        _writeBool(b);
    }

    /**
     * 容器元素写入，记录元素类型与写入次数，用于容器结束时的检查
     * 
     * @param b
     */
    @Override
    public void writeByte(byte b) {
        ensureCapacity(1);
        corrupt |= listMapEnded;
        tooMuchEntry |= wr;
        typeMark[(wr++) & 0x1] |= 1 << TType.BYTE.typeid;
        _writeByte(b);
    }

    /**
     * 容器元素写入，记录元素类型与写入次数，用于容器结束时的检查
     * 
     * @param i16
     */
    @Override
    public void writeI16(short i16) {
        ensureCapacity(2);
        corrupt |= listMapEnded;
        tooMuchEntry |= wr;
        typeMark[(wr++) & 0x1] |= 1 << TType.I16.typeid;
        _writeI16(i16);
    }

    /**
     * 容器元素写入，记录元素类型与写入次数，用于容器结束时的检查
     * 
     * @param i32
     */
    @Override
    public void writeI32(int i32) {
        ensureCapacity(4);
        corrupt |= listMapEnded;
        tooMuchEntry |= wr;
        typeMark[(wr++) & 0x1] |= 1 << TType.I32.typeid;
        _writeI32(i32);
    }

    /**
     * 容器元素写入，记录元素类型与写入次数，用于容器结束时的检查
     * 
     * @param i64
     */
    @Override
    public void writeI64(long i64) {
        ensureCapacity(8);
        corrupt |= listMapEnded;
        tooMuchEntry |= wr;
        typeMark[(wr++) & 0x1] |= 1 << TType.I64.typeid;
        _writeI64(i64);
    }

    /**
     * 容器元素写入，记录元素类型与写入次数，用于容器结束时的检查
     * 
     * @param dub
     */
    @Override
    public void writeDouble(double dub) {
        ensureCapacity(8);
        corrupt |= listMapEnded;
        tooMuchEntry |= wr;
        typeMark[(wr++) & 0x1] |= 1 << TType.DOUBLE.typeid;
        _writeI64(Double.doubleToLongBits(dub));
    }

    /**
     * 容器元素写入，记录元素类型与写入次数，用于容器结束时的检查
     * 
     * @param str
     */
    @Override
    public void writeString(String str) {
        corrupt |= listMapEnded;
        tooMuchEntry |= wr;
        typeMark[(wr++) & 0x1] |= 1 << TType.STRING.typeid;
        _writeString(str);
    }

    @Override
    public void _writeString(String str) {
        try {
            // A null string is written as a zero-length string.
            if (str == null)
                str = "";
            byte dat[] = str.getBytes("UTF-8");
            int length = dat.length;
            if (length > MaxStringLen) {
                length = MaxStringLen;
                stringTruncated = true; // 过长的string被截断
            }
            ensureCapacity(2 + length);
            // 缓冲区剩余空间不足时，长度要受到调节。
            if (wpos + length > bufsize) {
                length = bufsize - wpos;
                stringTruncated = true; // 主动设置截取警告。
            }
            // The byte length goes first so a reader knows how many bytes follow.
            _writeSize(length);
            System.arraycopy(dat, 0, bbuf, wpos, length);

            wpos += length;
        } catch (UnsupportedEncodingException uex) {
            throw new RuntimeException("JVM DOES NOT SUPPORT UTF-8");
        }

    }

    /**
     * 非强检查模式写入
     * 
     * @param b
     */
    public void nse_writeBool(boolean b) {
        ensureCapacity(1);
        _writeBool(b);
    }

    /**
     * 非强检查模式写入
     * 
     * @param b
     */
    public void nse_writeByte(byte b) {
        ensureCapacity(1);
        _writeByte(b);
    }

    /**
     * 非强检查模式写入
     * 
     * @param i16
     */
    public void nse_writeI16(short i16) {
        ensureCapacity(2);
        _writeI16(i16);
    }

    /**
     * 非强检查模式写入
     * 
     * @param i32
     */
    public void nse_writeI32(int i32) {
        ensureCapacity(4);
        _writeI32(i32);
    }

    /**
     * 非强检查模式写入
     * 
     * @param i64
     */
    public void nse_writeI64(long i64) {
        ensureCapacity(8);
        _writeI64(i64);
    }

    /**
     * 非强检查模式写入
     * 
     * @param dub
     */
    public void nse_writeDouble(double dub) {
        ensureCapacity(8);

        _writeI64(Double.doubleToLongBits(dub));
    }

    /**
     * 非强检查模式写入， 但是String还是会检查最大长度
     * 
     * @param str
     */
    public void nse_writeString(String str) {
        // 按UTF-8编码后的字节长度计算，最长1024字节
        try {
            byte dat[] = str.getBytes("UTF-8");
            int length = dat.length;
            if (length > MaxStringLen) {
                length = MaxStringLen;
                stringTruncated = true; // 过长的string被截断

            }
            ensureCapacity(2 + length);
            // 缓冲区剩余空间不足时，长度要受到调节。
            if (wpos + length > bufsize) {
                length = bufsize - wpos;
                stringTruncated = true; // 主动设置截取警告。
            }
            _writeSize(length);
            System.arraycopy(dat, 0, bbuf, wpos, length);
            wpos += length;
        } catch (UnsupportedEncodingException uex) {
            throw new RuntimeException("JVM DOES NOT SUPPORT UTF-8");
        }
    }

    /**
     * 非强检查模式写入
     * 
     * @param dat
     * @param offset
     * @param length
     */
    public void nse_writeBytes(byte dat[], int offset, int length) {
        ensureCapacity(length);
        _writeBytes(dat, offset, length);
    }

    /**
     * 非强检查模式写入
     * 
     * @param dat
     */
    public void nse_writeBytes(byte dat[]) {
        ensureCapacity(dat.length);
        _writeBytes(dat);
    }

    public int getLength() {
        // wpos before off means the write position is out of place, so no length can be given.
        if (wpos < 0 || wpos < off)
            throw new BufferOverflowException();
        return wpos - off; // 距离offset的实际已经写入的字节数
    }

    /**
     * 重置容器写入状态，清空类型位图和计数
     */
    public void resetCollectionType() {
        // Marks the container as closed, so further element writes count as corrupt until the next
        // begin.
        listMapEnded = true;
        typeMark[0] = 0;
        typeMark[1] = 0;
        wr = 0; // 把写入的数据点标示数字值清零。
        tooMuchEntry = 0; // 清空记录，重新计数
        size = 0;
        cType_ = null;
        elemType_ = null;
        keyType_ = null;
        valType_ = null;
    }

    public void beforeWriteAttribte() {
        writingAttr = true;
    }

    public void afterWriteAttribte() {
        writingAttr = false;
    }

    protected abstract void addField(String name, int id, TType type, TType keyType, TType valType);

    protected abstract void addField(String name, int id, TType type);

    protected abstract void onReset();

    /**
     * Grows only when the request would pass bufsize; if the allocator cannot grow from off and
     * wpos by len, the state is marked corrupt and BufferOverflowException is thrown, otherwise
     * the fields are refreshed from the allocator's new buffer.
     */
    protected void ensureCapacity(int len) {

        if (wpos + len > bufsize) {
            if (!bufAlloc.increment(off, wpos, len)) {
                corrupt |= true;
                throw new BufferOverflowException();
            }
            updateBuffer(bufAlloc);
        }
    }

    /**
     * Adds the element type's estimated size times the count to the header length.
     */
    void ensureCapacity(int len, TType elemType, int size) {
        int num = elemType.size;
        len += num * size;
        ensureCapacity(len);
    }

    void ensureCapacity(int len, TType keyType, TType valType, int size) {
        int num = keyType.size;
        num += valType.size;
        len += (num * size);
        ensureCapacity(len);
    }

    /**
     * Packs the value type id into bits 16 and up, the key type id into bits 8 to 15 and the field
     * type id into the low byte, with 0 for an absent key or value, e.g. MAP with I32 keys and
     * STRING values gives (11 << 16) | (8 << 8) | 13 = 722957.
     */
    static final int merge2Int(TType type, TType keyType, TType valType) {
        int x = type.typeid;
        int y = keyType != null ? keyType.typeid : 0;
        int z = valType != null ? valType.typeid : 0;
        return ((z << 16) | (y << 8) | x);
    }

    static final int merge2Int(TType type) {
        return type.typeid;
    }

    /**
     * 整体重置
     */
    public void reset(BufferAllocator bufAlloc) {
        // The buffer is taken from the new allocator before any state is cleared, and onReset lets
        // the subclass clear its own records.
        this.bufAlloc = bufAlloc;
        updateBuffer(bufAlloc);
        resetCollectionType();
        onReset();
        structName = null;
        structSysId = 0;
        stringTruncated = false;
        overflow = 0;
        corrupt = false;
    }

    public String getStructName() {
        return structName;
    }

    public int getStructSysId() {
        return structSysId;
    }

}
