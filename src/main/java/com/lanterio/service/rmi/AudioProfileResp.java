/*
 * Holds twelve numeric settings, eleven ints and one float, as a mutable bean. Setters store any
 * value, negatives included, with no range checks, and toString writes all twelve as
 * semicolon-separated name:value pairs.
 */
package com.lanterio.service.rmi;

public class AudioProfileResp
{
	private int audioSource = 0;
	private int micGainDefault = 0;
	private int micGainUnit = 0;
	private int playbackGainDefault = 0;
	private int playbackGainUnit = 0;
	private int ecDelay = 0;
	private int ecTailLen = 0;
	private int echolimiter = 0;
	private int elForce = 0;
	private int elSustain = 0;
	/**
	 * This is the one float field; at its default toString prints it as 0.0, while the int fields
	 * print as 0.
	 */
	private float elThres = 0;
	/**
	 * echoCancelInitStatus is an int, not a boolean, so whoever reads it decides what values other
	 * than 0 mean.
	 */
	private int echoCancelInitStatus = 0;
	
	public String toString() 
    {
        // Unlike the other beans, the text starts with a leading semicolon, so splitting it on
        // semicolons gives an empty first piece. echoCancelInitStatus is printed right after
        // playbackGainUnit rather than in declaration order.
        return ";audioSource:" + audioSource + ";micGainDefault:" + micGainDefault + ";micGainUnit:" + micGainUnit 
                + ";playbackGainDefault:" + playbackGainDefault + ";playbackGainUnit:" + playbackGainUnit
                + ";echoCancelInitStatus:" + echoCancelInitStatus 
                + ";ecDelay:" + ecDelay + ";ecTailLen:" + ecTailLen + ";echolimiter:" + echolimiter 
                + ";elForce:" + elForce + ";elSustain:" + elSustain + ";elThres:" + elThres;
    }
    
	public int getAudioSource() {
		return audioSource;
	}
	public void setAudioSource(int audioSource) {
		this.audioSource = audioSource;
	}
	public int getMicGainDefault() {
		return micGainDefault;
	}
	public void setMicGainDefault(int micGainDefault) {
		this.micGainDefault = micGainDefault;
	}
	public int getMicGainUnit() {
		return micGainUnit;
	}
	public void setMicGainUnit(int micGainUnit) {
		this.micGainUnit = micGainUnit;
	}
	public int getPlaybackGainDefault() {
		return playbackGainDefault;
	}
	public void setPlaybackGainDefault(int playbackGainDefault) {
		this.playbackGainDefault = playbackGainDefault;
	}

	public int getEchoCancelInitStatus() {
		return echoCancelInitStatus;
	}

	public void setEchoCancelInitStatus(int echoCancelInitStatus) {
		this.echoCancelInitStatus = echoCancelInitStatus;
	}
	
	public int getEcDelay() {
		return ecDelay;
	}

	public void setEcDelay(int ecDelay) {
		this.ecDelay = ecDelay;
	}

	public int getEcTailLen() {
		return ecTailLen;
	}

	public void setEcTailLen(int ecTailLen) {
		this.ecTailLen = ecTailLen;
	}

	public int getEcholimiter() {
		return echolimiter;
	}

	public void setEcholimiter(int echolimiter) {
		this.echolimiter = echolimiter;
	}

	public int getElForce() {
		return elForce;
	}

	public void setElForce(int elForce) {
		this.elForce = elForce;
	}

	public int getElSustain() {
		return elSustain;
	}

	public void setElSustain(int elSustain) {
		this.elSustain = elSustain;
	}

	public float getElThres() {
		return elThres;
	}

	public void setElThres(float elThres) {
		this.elThres = elThres;
	}

	public int getPlaybackGainUnit() {
		return playbackGainUnit;
	}

	public void setPlaybackGainUnit(int playbackGainUnit) {
		this.playbackGainUnit = playbackGainUnit;
	}
	
}
