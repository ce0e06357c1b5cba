package com.u2.data.quality.test;

/**
 * Outcome of one data quality test: packet counts and the measured value with its spread. The
 * subclasses fill it from per-packet timestamps; a result read back from the test server arrives
 * already filled.
 */
public class TestResult {
	protected String testType = "";
	protected int iteration = 0;
	protected int packetLost = 0;
	protected int packetOutOfOrder = 0;
	protected double resultVal = 0;
	protected double min = 0;
	protected double max = 0;
	protected double avg = 0;
	protected double stdDeviation = 0;

	public TestResult() {
	}

	/**
	 * Clears the counts and the computed values; the test type and iteration stay.
	 */
	public void reset() {
		packetLost = 0;
		packetOutOfOrder = 0;
		resultVal = 0;
		min = 0;
		max = 0;
		avg = 0;
		stdDeviation = 0;
	}

	public String getTestType() {
		return testType;
	}

	public void setTestType(String testType) {
		this.testType = testType;
	}

	public int getIteration() {
		return iteration;
	}

	public void setIteration(int iteration) {
		this.iteration = iteration;
	}

	public int getPacketLost() {
		return packetLost;
	}

	public void setPacketLost(int packetLost) {
		this.packetLost = packetLost;
	}

	public int getPacketOutOfOrder() {
		return packetOutOfOrder;
	}

	public void setPacketOutOfOrder(int packetOutOfOrder) {
		this.packetOutOfOrder = packetOutOfOrder;
	}

	public double getResultVal() {
		return resultVal;
	}

	public void setResultVal(double resultVal) {
		this.resultVal = resultVal;
	}

	public double getMin() {
		return min;
	}

	public void setMin(double min) {
		this.min = min;
	}

	public double getMax() {
		return max;
	}

	public void setMax(double max) {
		this.max = max;
	}

	public double getAvg() {
		return avg;
	}

	public void setAvg(double avg) {
		this.avg = avg;
	}

	public double getStdDeviation() {
		return stdDeviation;
	}

	public void setStdDeviation(double stdDeviation) {
		this.stdDeviation = stdDeviation;
	}
}
