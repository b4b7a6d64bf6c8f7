/*
 * Holds per-schema attributes alongside a static ProcAttributes shared by all schemas. The service
 * version is stored here, while app name and version go to the shared process attributes.
 */
package com.duowan.sysop.hawk.metrics.client2;

import com.duowan.sysop.hawk.metrics.client2.attribute.StringAttribute;

public class SchemaAttributes extends AttributeCollection {

    /**
     * A null version counts as empty. The field and changed flag are updated only after both
     * Restriction and add accept the value, so a rejected one leaves service_version as it was.
     */
    public boolean setServiceVersion(String version) {
        if (version == null)
            version = "";
        if (!Restriction.checkServiceVer(version, Tracer.gt))
            return false;
        if (add(new StringAttribute("service_version", SERVICE_VERSION, version), false)) {
            service_version = version;
            this.setChanged();
            return true;
        }
        return false;
    }

    /**
     * Writes to the static process attributes, so a call through any schema affects all of them.
     */
    public boolean setAppName(String name) {
        return procAttrs.setAppName(name);
    }

    public boolean setAppVersion(String ver) {
        return procAttrs.setAppVersion(ver);
    }

    String service_version;
    static ProcAttributes procAttrs = new ProcAttributes();
}
