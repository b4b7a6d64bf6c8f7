/*
 * Instrument kinds, each with a short numeric code and a text name. The codes skip 4, and GAUGE's
 * text name is spelled "guage".
 */
package com.duowan.sysop.hawk.metrics.client;

/**
 * 工具类型
 */
enum InstrumentTypeEnum {
	/**
	 * 频率工具
	 */
	METER((short)1, "meter"),
	/**
	 * 计数器
	 */
	COUNTER((short)2, "counter"),
	TIMER((short)3, "timer"),
    GAUGE((short)5, "guage"),
    HISTOGRAM((short)6, "histogram");

	private short type;
	private String strType;
	public short getType(){
		return type;
	}

	public String getStrType() { return strType; }

	InstrumentTypeEnum(short type, String strType){
		this.type = type;
		this.strType = strType;
	}
}
