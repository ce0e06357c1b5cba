/*
 * Holds six values, five strings and one boolean, as a mutable bean with plain getters and setters
 * and defaults of empty text and false.
 */
package com.lanterio.service.rmi;

public class AudioProfileReq
{
	private String osVersion = "";
    private String deviceType = "";
    private String model = "";
	private String serviceName = "";
    private String operatorId = "";
    private boolean hasAec = false;
    
    public String toString() 
    {
        // Only four fields are written and serviceName and operatorId are left out, so two objects
        // differing only in those give identical text, for example
        // deviceType:;model:;osVersion:;hasAec:false when nothing is set.
        return "deviceType:" + deviceType + ";model:" + model + ";osVersion:" + osVersion + ";hasAec:" + hasAec;
    }
    
	public String getDeviceType() {
		return deviceType;
	}
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public String getOsVersion() {
		return osVersion;
	}
	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}
    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public boolean isHasAec() {
        return hasAec;
    }

    public void setHasAec(boolean hasAec) {
        this.hasAec = hasAec;
    }

}
