/*
 * Holds one decoded metrics message: fixed header fields, executable name and version, process
 * attributes and scheme sections, filled in by the deserializer in wire order. toString renders it
 * as an indented multi-line dump, one field per line, with nested attributes and schemes formatted
 * by their own toString(StringBuilder, String) methods.
 */
package com.duowan.sysop.hawk.metrics.client2;

import java.util.ArrayList;
import java.util.List;

class MetricsMessage {
	int yy_len;
	int uri;
	short code;
	long logid;
	short logtype;
	long timestamp;
	int ant_payload_len;
	int time;
	int total_seqno;
	char payload_encode_type;
	short sub_seqno;
	char sdk_language;
	int sdk_version;
	int server_id;
	int idc_id;
	int pri_group_id;
	int pid;
	int area_id;
	int reserve;
	
	String exe_canonical_name;
	String exe_version;
	short attr_len;
	MetricsMessageAttributes procAttrs = new MetricsMessageAttributes();
	
	List<MetricsMessageScheme> scheme = new ArrayList<MetricsMessageScheme>();
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder(2048);
		String lf;
		// iden starts each new line with two spaces of indentation; lf ends the closing bracket
		// and brace lines.
		String iden = (lf = System.getProperty("line.separator")) + "  ";
		sb.append("{").append(iden);
		sb.append("yy_len=").append(yy_len).append(iden);
		sb.append("uri=").append(uri).append(iden);
		sb.append("code=").append(code).append(iden);
		sb.append("logid=").append(logid).append(iden);
		sb.append("logtype=").append(logtype).append(iden);
		sb.append("timestamp=").append(timestamp).append(iden);
		sb.append("ant_payload_len=").append(ant_payload_len).append(iden);
		sb.append("time=").append(time).append(iden);
		sb.append("total_seqno=").append(total_seqno).append(iden);
		sb.append("payload_encode_type=").append(payload_encode_type).append(iden);
		// sub_seqno is shown split: its top 4 bits in binary, then its low 12 bits in decimal, so
		// 0x3005 prints as 11 5.
		sb.append("sub_seqno=").append(Integer.toBinaryString((sub_seqno>> 12) & 0xf)).append(" ").append(sub_seqno & 0xfff).append(iden);
		sb.append("sdk_language=").append("'").append(sdk_language).append("'").append(iden);
		sb.append("sdk_version=").append(sdk_version).append(iden);
		sb.append("server_id=").append(server_id).append(iden);
		sb.append("icdid=").append(idc_id).append(iden);
		sb.append("pri_group_id=").append(pri_group_id).append(iden);
		sb.append("pid=").append(pid).append(iden);
		sb.append("area_id=").append(area_id).append(iden);
		sb.append("reserve=").append(reserve).append(iden);
		
		sb.append("exe_canonical_name=").append('"').append(exe_canonical_name).append('"').append(iden);
		sb.append("exe_version=").append('"').append(exe_version).append('"').append(iden);
		sb.append("attr_len=").append(attr_len).append(iden);
		
		sb.append("procAttrs=");
		procAttrs.toString(sb,iden).append(iden);
		
		sb.append("scheme=[");
		int j = 0;
		for(MetricsMessageScheme scheme : this.scheme){
			if(j > 0)
				sb.append(',');
			// Each scheme gets two more spaces and is passed that prefix so its nested lines align
			// beneath it.
			sb.append(iden + "  ");
			scheme.toString(sb,iden + "  ");
			j++;
		}
		sb.append(iden);
		sb.append("]").append(lf);
		sb.append("}").append(lf);
		return sb.toString();
	}
}
