/*
 * Pairs a consistency group name with the IP and id of its system. All three strings are set once
 * by the package-private constructor and are only read afterwards through getters.
 */
package com.obtaren.msms.rest.base.resources.xcgs;

class SystemAndNamePair {
    private String cgName = null;
    private String systemIp = null;
    private String systemId = null;
    
    SystemAndNamePair(String systemIp, String systemId, String cgName) {
        this.systemIp = systemIp;
        this.cgName = cgName;
        this.systemId = systemId;
    }

    public String getCgName() {
        return cgName;
    }

    
    public String getSystemIp() {
        return systemIp;
    }

    public String getSystemId() {
        return systemId;
    }   
}
