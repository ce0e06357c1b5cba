/*
 * Callback interface whose one method asks an implementer to invalidate its contact.
 */
package com.lanterio.contact;

public interface ContactObserver {
	void invalidateContact();
}
