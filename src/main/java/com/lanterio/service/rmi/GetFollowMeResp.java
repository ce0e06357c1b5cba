package com.lanterio.service.rmi;

/**
 * Both flags are held as strings, not booleans, and default to empty strings until set.
 */
public class GetFollowMeResp
{
	private String followMeSmsFlag="";
	private String followMeVoiceFlag="";

	@Override
	public String toString() {
		return "followMeSmsFlag:"+followMeSmsFlag +";followMeVoiceFlag:"+followMeVoiceFlag;
	}
	/**
	 * @return the followMeSmsFlag
	 */
	public String getFollowMeSmsFlag() {
		return followMeSmsFlag;
	}
	/**
	 * @param followMeSmsFlag the followMeSmsFlag to set
	 */
	public void setFollowMeSmsFlag(String followMeSmsFlag) {
		this.followMeSmsFlag = followMeSmsFlag;
	}
	/**
	 * @return the followMeVoiceFlag
	 */
	public String getFollowMeVoiceFlag() {
		return followMeVoiceFlag;
	}
	/**
	 * @param followMeVoiceFlag the followMeVoiceFlag to set
	 */
	public void setFollowMeVoiceFlag(String followMeVoiceFlag) {
		this.followMeVoiceFlag = followMeVoiceFlag;
	}

}
