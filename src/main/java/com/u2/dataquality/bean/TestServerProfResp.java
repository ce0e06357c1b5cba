/*
 * Describes the quality test server profile: the server name in a default and a second language,
 * the matching language codes, and a list of server locations. The name and code strings start
 * empty, while the location list starts null and is stored and returned as the same reference
 * given to the setter, so callers share it.
 */
package com.u2.dataquality.bean;

import java.util.List;

public class TestServerProfResp {
	
	private final String beanName = getClass().getSimpleName();
	
	private String defaultQualityServerName = "";
	private String secondQualityServerName = "";
	
	private String defaultLangCode = "";
	private String secondLangCode = "";
	
	/**
	 * Null until set; toString checks for null and leaves the list out entirely in that case.
	 */
	private List<String> serverLocationList = null;
	
	public String getDefaultQualityServerName() {
		return defaultQualityServerName;
	}

	public void setDefaultQualityServerName(String defaultQualityServerName) {
		this.defaultQualityServerName = defaultQualityServerName;
	}

	public String getSecondQualityServerName() {
		return secondQualityServerName;
	}

	public void setSecondQualityServerName(String secondQualityServerName) {
		this.secondQualityServerName = secondQualityServerName;
	}

	public String getDefaultLangCode() {
		return defaultLangCode;
	}

	public void setDefaultLangCode(String defaultLangCode) {
		this.defaultLangCode = defaultLangCode;
	}

	public String getSecondLangCode() {
		return secondLangCode;
	}

	public void setSecondLangCode(String secondLangCode) {
		this.secondLangCode = secondLangCode;
	}

	public List<String> getServerLocationList() {
		return serverLocationList;
	}

	public void setServerLocationList(List<String> serverLocationList) {
		this.serverLocationList = serverLocationList;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(this.beanName).append(":{");
		
		sb.append("defaultQualityServerName:");
		sb.append(this.defaultQualityServerName);
		
		sb.append(";secondQualityServerName:").append(this.secondQualityServerName);
		
		sb.append(";defaultLangCode:").append(this.defaultLangCode);
		sb.append(";secondLangCode:").append(this.secondLangCode);
		
		// Without a list the output ends at secondLangCode, giving text like
		// TestServerProfResp:{...;secondLangCode:xx}.
		if(this.serverLocationList != null) {
			sb.append(";ServerLocationList:").append(this.serverLocationList);
		}
		
		return sb.append("}").toString();
	}
}
