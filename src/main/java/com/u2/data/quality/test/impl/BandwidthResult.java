/*
 * Collects per-packet send and receive timestamps for a run of sequence-numbered packets and turns
 * them into a throughput figure. Callers reset it and record each arriving packet through the
 * timestamp setters and the previous-sequence counter. They poll isAllRecieved to learn when every
 * slot from 1 to iteration is filled, then call calculate. calculate derives loss and bits per
 * second from the receive-time span. A receive timestamp of zero marks a packet as not yet
 * received.
 */
package com.u2.data.quality.test.impl;

import com.u2.data.quality.test.TestResult;

import java.util.Arrays;

public class BandwidthResult extends TestResult {	
	private long[] packetTimeStampArray;
	private long[] packetRecvTimeStampArray;
	private int payloadSize;
	private short previousSeqNum = 0;
	
	/**
	 * Arrays get iteration+1 slots so sequence numbers map straight to indices; the setters accept
	 * slot 0, but no loop reads it.
	 */
	public BandwidthResult(final int iteration, final int payloadSize) {
		this.payloadSize = payloadSize;
		packetTimeStampArray = new long[iteration+1];
		packetRecvTimeStampArray = new long[iteration+1];
		this.iteration = iteration;
	}
	
	public void increaseNumOutOfOrder(){
		this.packetOutOfOrder++;
	}
	
	public short getPreviousSeqNum() {
		return previousSeqNum;
	}
	public void setPreviousSeqNum(short previousSeqNum) {
		this.previousSeqNum = previousSeqNum;
	}

	public void reset(){
		Arrays.fill(packetTimeStampArray, 0);
		Arrays.fill(packetRecvTimeStampArray, 0);
		previousSeqNum=0;
		super.reset();
	}
	
	public void setPacketTimestamp(final int sequenceNum, final long timestamp){
		if (sequenceNum >= 0 && sequenceNum < packetTimeStampArray.length)
			packetTimeStampArray[sequenceNum] = timestamp;
	}
	
	public void setPacketRecvTimestamp(final int sequenceNum, final long recvTimestamp) {
		if (sequenceNum >= 0 && sequenceNum < packetRecvTimeStampArray.length)
			packetRecvTimeStampArray[sequenceNum] = recvTimestamp;
	}

	public boolean isAllRecieved(){
		for (int i = 1; i <= iteration; i++){
			if (packetRecvTimeStampArray[i] == 0)
				return false;
		}
		return true;
	}
	
	/**
	 * Zero receive slots are added to packetLost, which this method does not clear first. Example:
	 * 3 received, payloadSize 120 and a 500 ms span give 3*200*8 bits / 0.5 s = 9600.
	 */
	public void calculate(){
		if (packetRecvTimeStampArray != null && packetRecvTimeStampArray.length>0){
			//check number of packet recieved
			for (int i = 1; i <= iteration; i++){
				if (packetRecvTimeStampArray[i] == 0)
					packetLost++;
			}
			if(iteration-packetLost==0)
				resultVal = 0;
			else if (getTimeToReceiveAllMillis() > 0)
				resultVal = (((double)(iteration-packetLost) * (payloadSize+80) * 8)/((double)getTimeToReceiveAllMillis()/1000));
			else 
				resultVal = 0;
			
			if (resultVal == Double.NaN)
				resultVal = 0;
		}
	}
	
	/**
	 * Returns the span between the earliest and latest nonzero receive times, skipping zero slots;
	 * if slot 1 is zero, the first nonzero time seeds the minimum. Receive times 1000, 1200 and
	 * 1500 give 500.
	 */
	public long getTimeToReceiveAllMillis(){
		long minTime = 0;
		long maxTime = packetRecvTimeStampArray[1];
		minTime = maxTime;
		
		for (int i = 1; i <= iteration; i++){
			if (packetRecvTimeStampArray[i] > 0 && (minTime == 0 || packetRecvTimeStampArray[i] < minTime)) {
				minTime = packetRecvTimeStampArray[i];
			}
			if (packetRecvTimeStampArray[i] > 0 && packetRecvTimeStampArray[i] > maxTime) {
				maxTime = packetRecvTimeStampArray[i];
			}			
		}
		return maxTime-minTime;
	}

	public String toString(){
		StringBuilder sb = new StringBuilder();
		for(int i = 1; i <= iteration; i++){
			sb.append("{");
			sb.append(packetTimeStampArray[i]);
			sb.append(",");
			sb.append(packetRecvTimeStampArray[i]);
			sb.append("},");
		}
		sb.append("numPacketLoss:");
		sb.append(packetLost);
		sb.append(",");
		sb.append("numOutOfOrder:");
		sb.append(packetOutOfOrder);		
		sb.append(",");		
		sb.append("result:");
		sb.append(resultVal);
		
		return sb.toString();
	}
	
}
