/*
 * Carries one error message in a default and a second language together with the code of each
 * language, as a plain mutable bean whose string fields start empty rather than null. Its toString
 * prints every field in a fixed order for logging.
 */
package com.u2.dataquality.bean;

public class ErrorMsgResp {
	
	/**
	 * Taken from the runtime class, so a subclass prints its own simple name in toString.
	 */
	private final String beanName = getClass().getSimpleName();
	
	private String defaultLang = "";
	private String secondLang = "";
	
	private String defaultLangCode = "";
	private String secondLangCode = "";
	
	public String getDefaultLang() {
		return this.defaultLang;
	}
	
	public String getSecondLang() {
		return this.secondLang;
	}
	
	public void setDefaultLang(String str) {
		this.defaultLang = str;
	}
	
	public void setSecondLang(String str) {
		this.secondLang = str;
	}
	
	public String getDefaultLangCode() {
		return this.defaultLangCode;
	}
	
	public void setDefaultLangCode(String str) {
		this.defaultLangCode = str;
	}
	
	public String getSecondLangCode() {
		return this.secondLangCode;
	}
	
	public void setSecondLangCode(String str) {
		this.secondLangCode = str;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(this.beanName).append(":{");
		
		sb.append("defaultLang:");
		sb.append(this.defaultLang);
		
		sb.append(";secondLang:").append(this.secondLang);
		
		sb.append(";defaultLangCode:").append(this.defaultLangCode);
		sb.append(";secondLangCode:").append(this.secondLangCode);
		
		return sb.append("}").toString();
	}

}
