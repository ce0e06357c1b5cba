/*
 * Checks OtherWebActivity in two ways. Opened from the agree-terms text on the activation screen,
 * it must load a terms URL that starts with the expected prefix and lan parameter. Opened directly
 * with the INFO_SD type, it must finish at once. The test uses the ActivatedApp helpers instead of
 * CallsApp: it calls mobileData() and WaviService.initializeApp before building the activation
 * activity, and ActivatedApp.cleanUp() after the test.
 */
package com.lanterio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.lanterio.activation.ActivationMsisdnActivity;
import com.lanterio.service.WaviService;

import hk.belremex.dialer.R;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInRule;

/** The terms page from the activation screen; a page type without a page closes the screen. */
@RunWith(RobolectricTestRunner.class)
public class OtherWebActivityTest {
	@ClassRule
	public static final StandInRule standIn = new StandInRule();

	@After
	public void tearDown() {
		ActivatedApp.cleanUp();
	}

	@Test
	public void termsFromActivation_noPageCloses() throws Exception {
		ActivatedApp.mobileData();
		WaviService.initializeApp(RuntimeEnvironment.getApplication(), null);
		ActivationMsisdnActivity form = Robolectric.buildActivity(ActivationMsisdnActivity.class).setup().get();
		form.findViewById(R.id.activation_phone_agree_tnc_text).performClick();
		// started returns the intent that the click launched, and open builds OtherWebActivity
		// from that intent.
		OtherWebActivity terms = ActivatedApp.open(OtherWebActivity.class, ActivatedApp.started(OtherWebActivity.class));
		WebView page = terms.findViewById(R.id.webview_webview);
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://admin.vendor.example/cnAppTnc.php?lan="));

		// The extra's key comes from the com.lanterio.main R class, not the dialer's R.
		Intent sd = new Intent(form, OtherWebActivity.class).putExtra(
				form.getString(com.lanterio.main.R.string.argument_web_info_type_key), OtherWebActivity.InfoType.INFO_SD);
		assertTrue(ActivatedApp.open(OtherWebActivity.class, sd).isFinishing());
	}
}
