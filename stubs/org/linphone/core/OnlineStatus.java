/*
 * Stand-in for org.linphone.core.OnlineStatus of the Linphone Java API: the presence states the
 * app publishes.
 */
package org.linphone.core;

public enum OnlineStatus {
	Online
}
