/*
 * Holds the scores returned for a data quality test: an overall score plus separate scores for
 * packet loss, ordering, latency, jitter and bandwidth, with jitter and bandwidth each also split
 * into up and down. All fields are plain ints that start at 0 and are read and written only
 * through the accessors, and toString renders them for logging.
 */
package com.u2.dataquality.bean;

public class ScoreResultResp {
	
	private int overallScore = 0;
	private int packetLossScore = 0;
	private int outOfOrderScore = 0;
	private int latencyScore = 0;
	private int jitterScore = 0;
	private int jitterUpScore = 0;
	private int jitterDownScore = 0;
	private int bwScore = 0;
	private int bwUpScore = 0;
	private int bwDownScore = 0;
	
	public ScoreResultResp() {
		
	}
	
	/**
	 * Fills all ten scores with one value, so for example new ScoreResultResp(-1) yields -1 for
	 * every score; the activity's displayResult reads only the overall score and treats -1 as a
	 * failed test.
	 */
	public ScoreResultResp(int score) {
		this.overallScore = score;
		this.packetLossScore = score;
		this.outOfOrderScore = score;
		this.latencyScore = score;
		this.jitterScore = score;
		this.bwScore = score;
		this.jitterUpScore = score;
		this.jitterDownScore = score;
		this.bwUpScore = score;
		this.bwDownScore = score;
	}
	
	/**
	 * Produces text such as ScoreResultResp{overallScore:4;packetLossScore:3;...}, with the class
	 * name followed directly by a brace and the fields separated by semicolons in the order
	 * written below.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(this.getClass().getSimpleName()).append("{");
		
		sb.append("overallScore:");
		sb.append(this.overallScore);
		
		sb.append(";packetLossScore:").append(this.packetLossScore);
		sb.append(";outOfOrderScore:").append(this.outOfOrderScore);
		sb.append(";latencyScore:").append(this.latencyScore);
		sb.append(";jitterScore:").append(this.jitterScore);
		sb.append(";jitterUpScore:").append(this.jitterUpScore);
		sb.append(";jitterDownScore:").append(this.jitterDownScore);
		sb.append(";bwScore:").append(this.bwScore);
		sb.append(";bwUpScore:").append(this.bwUpScore);
		sb.append(";bwDownScore:").append(this.bwDownScore);
		
		return sb.append("}").toString();
	}
	
	public int getOverallScore() {
		return this.overallScore;
	}
	
	public void setOverallScore(int score) {
		this.overallScore = score;
	}

	public int getPacketLossScore() {
		return this.packetLossScore;
	}
	
	public void setPacketLossScore(int score) {
		this.packetLossScore = score;
	}
	
	public int getOutOfOrderScore() {
		return this.outOfOrderScore;
	}
	
	public void setOutOfOrderScore(int score) {
		this.outOfOrderScore = score;
	}
	
	public int getLatencyScore() {
		return this.latencyScore;
	}
	
	public void setLatencyScore(int score) {
		this.latencyScore = score;
	}
	
	public int getJitterScore() {
		return this.jitterScore;
	}
	
	public void setJitterScore(int score) {
		this.jitterScore = score;
	}
	
	public int getBwScore() {
		return this.bwScore;
	}
	
	public void setBwScore(int score) {
		this.bwScore = score;
	}
	
	public int getJitterUpScore() {
		return this.jitterUpScore;
	}
	
	public void setJitterUpScore(int score) {
		this.jitterUpScore = score;
	}
	
	public int getJitterDownScore() {
		return this.jitterDownScore;
	}
	
	public void setJitterDownScore(int score) {
		this.jitterDownScore = score;
	}
	
	public int getBwUpScore() {
		return this.bwUpScore;
	}
	
	public void setBwUpScore(int score) {
		this.bwUpScore = score;
	}
	
	public int getBwDownScore() {
		return this.bwDownScore;
	}
	
	public void setBwDownScore(int score) {
		this.bwDownScore = score;
	}
}
