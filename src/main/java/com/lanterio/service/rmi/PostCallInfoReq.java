package com.lanterio.service.rmi;

/**
 * Per-call quality report. The string fields default to empty, the rate, jitter, delay and score
 * fields to 0 as float, and accumLatePackets to 0 as long.
 */
public class PostCallInfoReq
{
	private String username="";
	private String callSignallingId="";
	private String mediaType="";
	private float senderLostRate=0;
	private float receiverLostRate=0;
	private float senderIAJitter=0;
	private float receiverIAJitter=0;
	/**
	 * The getter is getRTDelay(). Under JavaBeans rules, a name whose first two letters are
	 * capitals keeps its case, so the property name is RTDelay, not rTDelay.
	 */
	private float rTDelay=0;
	/**
	 * accumLatePackets is the only long metric. The rest are float, which keeps about seven
	 * significant digits.
	 */
	private long accumLatePackets=0;
	private float callScore=0;
	private String serviceName="";
	private String operatorId="";

	@Override
	public String toString() {
		// Floats print in Float.toString form, so an unset rate shows as senderLostRate:0.0, while
		// the long shows as accumLatePackets:0.
		return "username:"+username + ";callSignallingId:"+callSignallingId + ";mediaType:"+mediaType + ";senderLostRate:"+senderLostRate+ ";receiverLostRate:"+receiverLostRate+ ";senderIAJitter:"+senderIAJitter +";receiverIAJitter:"+receiverIAJitter +";rTDelay:"+rTDelay+";accumLatePackets:"+accumLatePackets +";callScore:"+callScore +";serviceName:"+serviceName + ";operatorId:"+operatorId;
	}
	
	/**
	 * @return the serviceName
	 */
	public String getServiceName() {
		return serviceName;
	}
	/**
	 * @param serviceName the serviceName to set
	 */
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	/**
	 * @return the operatorId
	 */
	public String getOperatorId() {
		return operatorId;
	}
	/**
	 * @param operatorId the operatorId to set
	 */
	public void setOperatorId(String operatorId) {
		this.operatorId = operatorId;
	}
	
	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @param username the username to set
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * @return the callSignallingId
	 */
	public String getCallSignallingId() {
		return callSignallingId;
	}

	/**
	 * @param callSignallingId the callSignallingId to set
	 */
	public void setCallSignallingId(String callSignallingId) {
		this.callSignallingId = callSignallingId;
	}

	/**
	 * @return the mediaType
	 */
	public String getMediaType() {
		return mediaType;
	}

	/**
	 * @param mediaType the mediaType to set
	 */
	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	/**
	 * @return the senderLostRate
	 */
	public float getSenderLostRate() {
		return senderLostRate;
	}

	/**
	 * @param senderLostRate the senderLostRate to set
	 */
	public void setSenderLostRate(float senderLostRate) {
		this.senderLostRate = senderLostRate;
	}

	/**
	 * @return the receiverLostRate
	 */
	public float getReceiverLostRate() {
		return receiverLostRate;
	}

	/**
	 * @param receiverLostRate the receiverLostRate to set
	 */
	public void setReceiverLostRate(float receiverLostRate) {
		this.receiverLostRate = receiverLostRate;
	}

	/**
	 * @return the senderIAJitter
	 */
	public float getSenderIAJitter() {
		return senderIAJitter;
	}

	/**
	 * @param senderIAJitter the senderIAJitter to set
	 */
	public void setSenderIAJitter(float senderIAJitter) {
		this.senderIAJitter = senderIAJitter;
	}

	/**
	 * @return the receiverIAJitter
	 */
	public float getReceiverIAJitter() {
		return receiverIAJitter;
	}

	/**
	 * @param receiverIAJitter the receiverIAJitter to set
	 */
	public void setReceiverIAJitter(float receiverIAJitter) {
		this.receiverIAJitter = receiverIAJitter;
	}

	/**
	 * @return the rTDelay
	 */
	public float getRTDelay() {
		return rTDelay;
	}

	/**
	 * @param rTDelay the rTDelay to set
	 */
	public void setRTDelay(float rTDelay) {
		this.rTDelay = rTDelay;
	}

	/**
	 * @return the accumLatePackets
	 */
	public long getAccumLatePackets() {
		return accumLatePackets;
	}

	/**
	 * @param accumLatePackets the accumLatePackets to set
	 */
	public void setAccumLatePackets(long accumLatePackets) {
		this.accumLatePackets = accumLatePackets;
	}

	/**
	 * @return the callScore
	 */
	public float getCallScore() {
		return callScore;
	}

	/**
	 * @param callScore the callScore to set
	 */
	public void setCallScore(float callScore) {
		this.callScore = callScore;
	}

}
