package com.lanterio.service.rest;

/**
 * Outcome of a WaviService call for a screen: a result code (its meaning depends on the call) and
 * the server's error message, if any, in ASCII and in UTF-8 form.
 */
public class RmiResult {
	private int result = 0;
	private String asciiErrorMsg = "";
	private String utf8ErrorMsg = "";

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getAsciiErrorMsg() {
		return asciiErrorMsg;
	}

	public void setAsciiErrorMsg(String asciiErrorMsg) {
		this.asciiErrorMsg = asciiErrorMsg;
	}

	public String getUtf8ErrorMsg() {
		return utf8ErrorMsg;
	}

	public void setUtf8ErrorMsg(String utf8ErrorMsg) {
		this.utf8ErrorMsg = utf8ErrorMsg;
	}

	@Override
	public String toString() {
		return "result:" + result + ";asciiErrorMsg:" + asciiErrorMsg + ";utf8ErrorMsg:" + utf8ErrorMsg;
	}
}
