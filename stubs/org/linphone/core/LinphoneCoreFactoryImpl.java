/*
 * Stand-in for the SIP library's org.linphone.core.LinphoneCoreFactoryImpl: only the flag that
 * AppDataMgr reads. isCosstcLoaded tells whether the vendor build with the tunnel is loaded; the
 * stand-in has no tunnel, so it stays false.
 */
package org.linphone.core;

public class LinphoneCoreFactoryImpl {
	public static boolean isCosstcLoaded = false;
}
