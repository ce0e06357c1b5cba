/*
 * Stand-in for org.linphone.core.LinphoneCoreException of the Linphone Java API: the checked
 * exception that the stand-in core throws when it cannot place or accept a call.
 */
package org.linphone.core;

public class LinphoneCoreException extends Exception {

	public LinphoneCoreException(String message) {
		super(message);
	}
}
