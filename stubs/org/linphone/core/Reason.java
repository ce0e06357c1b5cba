/*
 * Stand-in for org.linphone.core.Reason of the Linphone Java API: why a call ended.
 */
package org.linphone.core;

public enum Reason {
	None, Busy, Declined, NotFound
}
