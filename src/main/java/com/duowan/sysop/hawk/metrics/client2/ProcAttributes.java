/*
 * Holds process attributes, validating the app name and version through Restriction before adding
 * each one, then passing the pair to InternalLog and flagging a change.
 */
package com.duowan.sysop.hawk.metrics.client2;

import com.duowan.sysop.hawk.metrics.client2.attribute.StringAttribute;

public class ProcAttributes extends  AttributeCollection {
	String exe_canonical_name;
	String exe_version;

	public boolean setAppName(String name) {
		// A null name becomes "", which checkAppName rejects, so the call returns false.
		if (name == null)
			name = "";
		boolean succ = false;
		if(!Restriction.checkAppName(name, Tracer.gt))
			return  false;
		if (add(new StringAttribute("exe_canonical_name", EXE_CANONICAL_NAME, name) ,false)) {
			// The field keeps the first accepted name, so later names are added as attributes but
			// InternalLog still receives the first.
			if(exe_canonical_name==null)
				exe_canonical_name = name; // save first
			InternalLog.setAppNameVer(exe_canonical_name, exe_version);
			setChanged();
			succ = true;
		}
		return succ;
	}

	public boolean setAppVersion(String ver) {
		if (ver == null)
			ver = "";
		boolean succ = false;
		if(!Restriction.checkAppVer(ver, Tracer.gt))
			return  false;
		if (add(new StringAttribute("exe_version", EXE_VERSION, ver) ,false)) {
			if(exe_version==null)
				exe_version =ver;
			InternalLog.setAppNameVer(exe_canonical_name, exe_version);
			setChanged();
			succ = true;
		}
		return succ;
	}

	void updateISPList(String isp) {
		update(new StringAttribute("isp", ISP, isp));
	}

}
