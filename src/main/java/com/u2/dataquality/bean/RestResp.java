package com.u2.dataquality.bean;

/**
 * Answer of a test server request that only reports whether it was accepted: result 1 means
 * accepted, anything else refused.
 */
public class RestResp {
	
	private int result = 0;
	
	public int getResult() {
		return this.result;
	}
	
	public void setResult(int result) {
		this.result = result;
	}
	
	@Override
	public String toString() {
		return this.getClass().getSimpleName() + ":{result:" + this.result + "}";
	}
}
