/*
 * Holds one attribute block as read off the wire and renders it as indented text, letting each
 * DeAttribute format its own value.
 */
package com.duowan.sysop.hawk.metrics.client2;

import java.util.ArrayList;
import java.util.List;

class MetricsMessageAttributes {
	byte attr_num;
	short attr_name_len;
	byte[] each_attr_name_len;
	String attr_name;
	List<DeAttribute<?>> attrs = new ArrayList<DeAttribute<?>>();
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder(128);
		return toString(sb,System.getProperty("line.separator")).toString();
	}
	
	/**
	 * iden is the caller's line prefix: inner lines get two more spaces and the closing brace
	 * returns to the caller's level. A count that is not positive prints only attr_num; otherwise
	 * each_attr_name_len must be set.
	 */
	public StringBuilder toString(StringBuilder sb,String iden){
		String lf = iden;
		iden = iden + "  ";
		sb.append("{").append(iden);
		sb.append("attr_num=").append(attr_num);
		if(attr_num > 0){
		sb.append(iden);
		sb.append("attr_name_len=").append(attr_name_len).append(iden);
		sb.append("each_attr_name_len=[");
		for(int j = 0; j < each_attr_name_len.length; j ++){
			if(j > 0)
				sb.append(','); 
			sb.append(iden);
			sb.append(each_attr_name_len[j]);
		}
		sb.append(iden);
		sb.append("]").append(iden);
		
		sb.append("attr_name=").append(attr_name).append(iden);
		sb.append("attrs=[");
		for(DeAttribute<?> attr : attrs){
			sb.append(iden);
			attr.toString(sb, iden);
		}
		sb.append(iden);
		sb.append("]");
		}
		sb.append(lf);
		sb.append("}");
		return sb;
	}
}
