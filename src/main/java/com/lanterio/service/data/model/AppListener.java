package com.lanterio.service.data.model;

/**
 * Receives the outcome of WaviService.initializeApp. The calls come from the worker thread that
 * runs the check, so an implementation posts UI work itself. Every callback does nothing unless
 * overridden.
 */
public abstract class AppListener {

	public void connectionError() {
	}

	public void activationAbort() {
	}

	public void activationDone() {
	}

	public void forceUpdateVersion(String remoteVersion, String updateMessage) {
	}

	public void onOperatorInfoComplete() {
	}

	public void onOperatorInfoError(int responseCode, String msg, Exception e) {
	}

	public void onAppCheckComplete() {
	}

	public void onAppCheckError(int responseCode, String msg, Exception e) {
	}
}
