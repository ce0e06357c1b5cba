/*
 * Callback contract for handing a picked contact to the dialer and calling.
 */
package hk.belremex.dialer.activity;

import android.net.Uri;

interface ContactPicked {
    void setAddresGoToDialerAndCall(String phoneNumber, String name, Uri photo);

    void goToDialer();
}
