/*
 * Tracks per-packet send and receive timestamps for sequence numbers 1 to iteration and turns them
 * into a smoothed interarrival jitter series. Callers reset it, record packets and the previous
 * sequence number as they arrive, and poll isAllRecieved. They then call calculate, which fills
 * the transit-difference and jitter arrays in sequence order. From the jitter series it derives
 * loss, min, max, mean and standard deviation. A zero receive time means the packet was not
 * received.
 */
package com.u2.data.quality.test.impl;

import com.u2.data.quality.test.TestResult;

import java.util.Arrays;

public class JitterResult extends TestResult {	
	private long[] packetTimestampList = null;
	private long[] packetRecvTimestampList = null;
	private long[] packetDiffTransitTimeList = null;
	private double[] packetJitterList = null;
	private short previousSeqNum = 0;
	
	public JitterResult(final int iteration){
		super();
		this.iteration=iteration;
		packetTimestampList = new long[iteration+1];
		packetRecvTimestampList = new long[iteration+1];
		packetDiffTransitTimeList = new long[iteration+1];
		packetJitterList = new double[iteration+1];
		Arrays.fill(packetDiffTransitTimeList, 0);
		Arrays.fill(packetTimestampList, 0);
		Arrays.fill(packetDiffTransitTimeList, 0);
		Arrays.fill(packetJitterList, 0);
	}

	public void setPreviousSeqNum(short previousSeqNum) {
		this.previousSeqNum = previousSeqNum;
	}
	public void increaseNumOutOfOrder(){
		this.packetOutOfOrder++;
	}
	public short getPreviousSeqNum() {
		return previousSeqNum;
	}

	public void setPacketTimestamp(final int sequenceNum, final long sendTimestamp){
		if(sequenceNum >= 0 && sequenceNum < packetTimestampList.length)
			packetTimestampList[sequenceNum] = sendTimestamp;
	}

	public void setPacketRecvTimestamp(final int sequenceNum, final long recvTimestamp) {
		if(sequenceNum >= 0 && sequenceNum < packetRecvTimestampList.length)
			packetRecvTimestampList[sequenceNum] = recvTimestamp;
	}

	public void reset(){
		Arrays.fill(packetRecvTimestampList, 0);
		Arrays.fill(packetTimestampList, 0);
		Arrays.fill(packetDiffTransitTimeList, 0);
		Arrays.fill(packetJitterList, 0);
		previousSeqNum=0;
		super.reset();
	}
	
	public boolean isAllRecieved(){
		for (int i = 1; i <= iteration; i++){
			if (packetRecvTimestampList[i] == 0)
				return false;
		}
		return true;
	}

	/**
	 * packetLost is cleared first, so repeated calls give the same count. Slot 1 has no
	 * predecessor, so calculate never rewrites its jitter; that slot only counts toward loss.
	 */
	public void calculate(){
		packetLost = 0;
		double sumJitter = packetJitterList[1];
		if (packetRecvTimestampList[1] == 0)
			packetLost++;

		for (int i = 2; i <= iteration; i++) {
			// count lost packets
			if (packetRecvTimestampList[i] == 0)
				packetLost++;
			if (packetRecvTimestampList[i] == 0 || packetRecvTimestampList[i - 1] == 0) {
				// No transit difference without both packets; carry the estimate forward.
				packetDiffTransitTimeList[i] = 0;
				packetJitterList[i] = packetJitterList[i - 1];
			} else {
			// The transit difference is the receive gap minus the send gap, and each step moves
			// the estimate one sixteenth of the way toward its absolute value. Example: previous
			// jitter 0, receive gap 30 and send gap 20 give a difference of 10 and a jitter of
			// 0.625.
			packetDiffTransitTimeList[i] = (packetRecvTimestampList[i]
					- packetRecvTimestampList[i - 1])
					- (packetTimestampList[i] - packetTimestampList[i - 1]);
			packetJitterList[i] = packetJitterList[i - 1]
					+ (Math.abs(packetDiffTransitTimeList[i]) - packetJitterList[i - 1]) / 16.0;
			}
			// min and max are seeded from slot 2, so with iteration below 2 this method never sets
			// them.
			if (i == 2) {
				min = max = packetJitterList[i];
			}
			sumJitter += packetJitterList[i];
			if (packetJitterList[i] < min ) 
				min = packetJitterList[i];
			if (packetJitterList[i] > max) 
				max = packetJitterList[i];
		} 

		// The mean divides the sum over slots 1 to iteration by iteration-1, while the deviation
		// below divides by iteration.
		avg = sumJitter / (iteration-1);
		double sumJitterMinusAvg = 0;
		for(int i = 1; i <= iteration; i++){
			sumJitterMinusAvg += Math.pow((packetJitterList[i] - avg), 2);
		}
		
		stdDeviation = Math.sqrt(sumJitterMinusAvg/iteration);
	}
	public String toString(){
		StringBuilder sb = new StringBuilder();
		for(int i = 1; i <= iteration; i++){
			sb.append("{");
			sb.append(packetTimestampList[i]);
			sb.append(",");
			sb.append(packetRecvTimestampList[i]);
			sb.append(",");
			sb.append(packetDiffTransitTimeList[i]);
			sb.append(",");
			sb.append(packetJitterList[i]);
			sb.append("},");
		}
		
		sb.append("minJitter:");
		sb.append(min);
		sb.append(";");
		sb.append("maxJitter:");
		sb.append(max);
		sb.append(";");
		sb.append("avgJitter:");
		sb.append(avg);
		sb.append(";");
		sb.append("sdJitter:");
		sb.append(stdDeviation);
		
		return sb.toString();
	}
}
