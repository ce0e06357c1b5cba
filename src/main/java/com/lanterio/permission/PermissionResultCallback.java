package com.lanterio.permission;

import java.util.ArrayList;

/**
 * Outcome of PermissionUtils.check_permission, with the request code it was asked with.
 */
public interface PermissionResultCallback {

	void PermissionGranted(int request_code);

	void PartialPermissionGranted(int request_code, ArrayList<String> granted_permissions);

	void PermissionDenied(int request_code);

	void NeverAskAgain(int request_code);
}
