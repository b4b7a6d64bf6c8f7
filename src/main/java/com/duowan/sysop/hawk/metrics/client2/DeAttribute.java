/*
 * Holds one decoded attribute: a short code, a type id and a value kept in the field matching that
 * type, with one constructor per value kind. toString uses the TType ids to pick which field to
 * print, indenting with the line break it is given. Integral kinds share the long val and are
 * narrowed when printed, and list values can grow through add. No constructor here sets name.
 */
package com.duowan.sysop.hawk.metrics.client2;

import com.duowan.sysop.hawk.metrics.client2.ser.TType;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("hiding")
class DeAttribute<T> {
	 short code;
	 String name;
	 byte type;

	boolean b;
	long val;
	double dub;
	String sval;
	List<T> lval;
	Map<?, ?> mval;

	DeAttribute(short code, byte type, boolean b) {
		this.code = code;
		this.type = type;
		this.b = b;
	}

	DeAttribute(short code, byte type, long v) {
		this.code = code;
		this.type = type;
		this.val = v;
	}

	DeAttribute(short code, byte type, double dub) {
		this.code = code;
		this.type = type;
		this.dub = dub;
	}

	DeAttribute(short code, byte type, String s) {
		this.code = code;
		this.type = type;
		this.sval = s;
	}

	DeAttribute(short code, byte type, List<T> list) {
		this.code = code;
		this.type = type;
		this.lval = list;
	}

	DeAttribute(short code, byte type, Map<?, ?> mval) {
		this.code = code;
		this.type = type;
		this.mval = mval;
	}

	/**
	 * Valid only on an instance built with a list; otherwise lval is null.
	 */
	void add(T v) {
		lval.add(v);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(128);
		toString(sb, System.getProperty("line.separator"));
		return sb.toString();
	}

	/**
	 * iden is the line break plus the indent so far: fields print after it plus two spaces, and
	 * the closing brace after the original. Example: with "\n", fields follow "\n  " and "}"
	 * follows "\n".
	 */
	public void toString(StringBuilder sb, String iden) {
		String lf = iden;
		iden = new StringBuilder(String.valueOf(iden)).append("  ").toString();
		sb.append("{").append(iden);
		sb.append("code=").append(this.code).append(iden);
		sb.append("type=").append(this.type).append(iden);
		if (type == TType.BOOL.typeid) {
			sb.append("val=").append(this.b);
		} else if (type == TType.BYTE.typeid) {
			// Masks then casts, so a val of 0x1FF prints as byte -1.
			sb.append("val=").append((byte) (this.val & 0xff));
		} else if (type == TType.I16.typeid) {
			sb.append("val=").append((short) (this.val & 0xffff));
		} else if (type == TType.I32.typeid) {
			// The int literal mask widens to all ones as a long, so the narrowing comes from the
			// int cast alone; a val of 0x100000005 prints 5.
			sb.append("val=").append((int) (this.val & 0xffffffff));
		} else if (type == TType.I64.typeid) {
			sb.append("val=").append(this.val);
		} else if (type == TType.DOUBLE.typeid) {
			sb.append("val=").append(this.dub);
		} else if (type == TType.STRING.typeid) {
			sb.append("val=").append(this.sval);
		} else if (type == TType.LIST.typeid) {
			sb.append("val=[");
			// lval must be non-null for a LIST type.
			for (int j = 0; j < this.lval.size(); j++) {
				if (j > 0)
					sb.append(',');
				sb.append(lval.get(j));
			}
			sb.append(']');
		} else if (type == TType.MAP.typeid) {
			sb.append("val=[");
			// mval must be non-null for a MAP type.
			Map<Object, Object> m = (Map<Object, Object>) this.mval;
			int j = 0;
			for (Iterator<Map.Entry<Object, Object>> it = m.entrySet().iterator(); it.hasNext(); j++) {
				if (j > 0)
					sb.append(',');
				Map.Entry<?, ?> e = it.next();
				sb.append('[');
				sb.append(e.getKey());
				sb.append(',');
				sb.append(e.getValue());
				sb.append(']');
			}
			sb.append(']');
		}
		// A type matching none of the ids prints only code and type.
		sb.append(lf);
		sb.append("}");
	}
}
