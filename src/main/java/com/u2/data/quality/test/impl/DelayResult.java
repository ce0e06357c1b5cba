/*
 * Records a send and a receive timestamp for each sequence number from 1 to iteration and derives
 * one-way delay statistics from them. Each recorded receive time immediately stores its delay
 * against the send time already held, so setSendTimeStamp must come first for a slot. calculate
 * then treats zero receive times as lost and computes min, max, mean and population standard
 * deviation over the rest.
 */
package com.u2.data.quality.test.impl;

import com.u2.data.quality.test.TestResult;

import java.util.Arrays;

public class DelayResult extends TestResult {

	private long[] sendTimeStamp = null;
	private long[] recvTimeStamp = null;
	private long[] delay = null;

	public DelayResult(final int iteration){		
		super();
		this.iteration=iteration;
		sendTimeStamp = new long[iteration+1];
		recvTimeStamp = new long[iteration+1];
		delay = new long[iteration+1];
		Arrays.fill(sendTimeStamp, 0);
		Arrays.fill(recvTimeStamp, 0);
		Arrays.fill(delay, 0);
	}
	
	public boolean isRecv(final int sequenceNum){
		if(sequenceNum <= iteration && sequenceNum >0){
			if(recvTimeStamp[sequenceNum] > 0){
				return true;
			}			
		}
		return false;
	}
	
	public String toString(){
		StringBuilder sb = new StringBuilder();
		for(int i = 1; i < iteration+1; i++){
			sb.append("{");
			sb.append(sendTimeStamp[i]);
			sb.append("|");
			sb.append(recvTimeStamp[i]);
			sb.append("|");
			sb.append(delay[i]);
			sb.append("},");
		}

		sb.append("minDelay:");
		sb.append(min);
		sb.append(";");
		sb.append("maxDelay:");
		sb.append(max);
		sb.append(";");
		sb.append("avgDelay:");
		sb.append(avg);
		sb.append(";");
		sb.append("sdDelay:");
		sb.append(stdDeviation);
		
		return sb.toString();	
		
		
	}
	

	public void setSendTimeStamp(final int sequenceNum, final long sendTimestamp){
		if(sequenceNum <= iteration && sequenceNum >0){
			sendTimeStamp[sequenceNum] = sendTimestamp;
		}
	}
	
	/**
	 * Numbers outside 1 to iteration, including 0, are ignored; if no send time was set, the delay
	 * equals the raw receive time.
	 */
	public void setRecvTimeStamp(final int sequenceNum, final long recvTimestamp){
		if(sequenceNum <= iteration && sequenceNum >0){
			recvTimeStamp[sequenceNum] = recvTimestamp;
			delay[sequenceNum] = recvTimestamp - sendTimeStamp[sequenceNum];
		}
	}
	/**
	 * Delays 10, 20 and 30 give avg 20 and stdDeviation sqrt(200/3), about 8.16; with nothing
	 * received, count stays 0 and avg comes out NaN.
	 */
	public void calculate(){
		min=delay[1];
		max=delay[1];
		int count = 0;
		long sum = 0;

		for (int i = 1; i <= iteration; i++){
			if (recvTimeStamp[i] != 0){
				count++;
				sum+=delay[i];
				if (count == 1) {
					min = delay[i];
					max = delay[i];
				}
				
				if (delay[i] < min) {
					min = delay[i];
				} 
				if (delay[i] > max) {
					max = delay[i];
				} 
			}else{
				this.packetLost++;
			} 		
		}
		avg=(double)sum/count;
		double sumMinus=0;
		
		for (int i = 1; i <= iteration; i++) {
	
			if (recvTimeStamp[i] != 0) {
				sumMinus+=Math.pow(avg-delay[i], 2);
			}
		}
			
		stdDeviation=Math.sqrt(sumMinus/count);
	}

}
