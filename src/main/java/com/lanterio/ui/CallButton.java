/*
 * A dial button. A click answers a pending incoming call, recalls the last called number into an
 * empty address field, handles short codes built from the user's own number, or places an outgoing
 * call to the typed address. setAddressWidget must supply the AddressText before the first click.
 * The check code also runs testUploadFile, which sends the log file on a background thread and
 * reports progress to the main activity.
 */
package com.lanterio.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanterio.LinphoneManager;
import com.lanterio.Log;
import com.lanterio.WaviUtils;
import com.lanterio.main.R;
import com.lanterio.service.data.AppDataMgr;
import com.lanterio.service.data.model.AppInfo;

import hk.belremex.dialer.activity.MainActivityNew;

import java.io.File;

import org.linphone.core.LinphoneCoreException;

public class CallButton extends ImageView implements View.OnClickListener, AddressAware {

    private AddressText mAddress;
    private String phoneNumber = null;
    /**
     * Static monitor shared by every CallButton, so concurrent testUploadFile threads upload one
     * at a time.
     */
    private static Object[] uploadDebugLogLock = new Object[0];
    private static final String LOG_ENABLE_PREFIX = "**";
    private static final String LOG_DISABLE_PREFIX = "##";
    private static final String LOG_CHECK_PREFIX = "*#";
    private boolean isBlock = false;

    public CallButton(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	setOnClickListener(this);
    }

    public CallButton(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	setOnClickListener(this);
    }
    
    public CallButton(Context context) {
    	super(context);
    	setOnClickListener(this);
    }

    public boolean isBlock() {
        return isBlock;
    }

    public void setBlock(boolean isBlock) {
        this.isBlock = isBlock;
    }

	public void setAddressWidget(AddressText address) {
		mAddress = address;
	}

    /**
     * Replaces this button as its own listener, so onClick below stops running until
     * resetClickListener restores it.
     */
    public void setExternalClickListener(OnClickListener l) {
        setOnClickListener(l);
    }

    public void resetClickListener() {
       setOnClickListener(this); 
    } 

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

	/**
	 * Adds a fixed account, marks it syncable with automatic contact sync, and requests an
	 * immediate contacts sync. It returns true whatever those calls do.
	 */
	public boolean testContact(Context context){
		Account dummy = new Account("Belremex", "hk.belremex.dialer");
		ContentResolver.setIsSyncable(dummy, ContactsContract.AUTHORITY, 1);
		ContentResolver.setSyncAutomatically(dummy,ContactsContract.AUTHORITY,true);
		AccountManager.get(context).addAccountExplicitly(dummy, null, null);
		ContentResolver.requestSync(dummy, ContactsContract.AUTHORITY, new Bundle());
		return true;
	}

	@Override
	public synchronized void onClick(View v) {
		// Vibrates for 100 ms when the vibrate preference is on, falling back to its resource
		// default when unset. Any failure is ignored, and vibration happens even when isBlock is
		// set.
		if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(getContext().getResources().getString(R.string.pref_vibrate_key), getContext().getResources().getBoolean(R.bool.pref_vibrate_default))) {
			try {
				Vibrator systemService = (Vibrator) getContext().getSystemService("vibrator");
				systemService.vibrate(100);
			} catch (Exception e) {
			}
		}
    	if (isBlock) 
    		return;
		try {
        			// An incoming call waiting to be answered takes priority, and accepting it
        			// ends the click.
        			if (LinphoneManager.getInstance().acceptCallIfIncomingPending()) {
        				return;
        			} else {
            			// An empty field is filled with the last called number from preferences,
            			// with the cursor at the end, or stays empty if none is stored. No call is
            			// made in this case.
            			if (mAddress.getText().length() <= 0) {
		                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		                String lastLogged = preferences.getString(getContext().getString(R.string.pref_last_call_key), "");
           				mAddress.setText(lastLogged);
           				mAddress.setSelection(lastLogged.length());
           				return;
            			}
                    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            			// Looked up only once. Later clicks reuse the cached value, so a changed
            			// account id is not picked up unless setPhoneNumber is called.
            			if (phoneNumber == null) {
 		                    phoneNumber = AppDataMgr.getAppInfo(v.getContext()).getAccountId();
            			}

				// Internal builds dump logcat when "123456" is dialled
				if (!getContext().getString(hk.belremex.dialer.R.string.string_internal_version_name).endsWith(".00")) {
	            			// If tailLogcat throws, the trace is printed and the click goes on to
	            			// the code checks, then tries to call 123456.
	            			if (mAddress.getText().toString().equals("123456")) {
				                try{
				                    Log.tailLogcat(getContext(), "logcat", "logcat");
				                    return;
				                }catch(Exception e) {
				                    e.printStackTrace();
				                }
               		 	}
               		}
                    	// Prefix plus the own number: check, enable or disable debug logging
                    	if (mAddress.getText().toString().equals(LOG_CHECK_PREFIX + phoneNumber)) {
					// Shows whether debug logging is on and starts an upload with events reported.
					// It then resets the field to "+" plus the default country code, so 44 gives
					// "+44".
					boolean flag = preferences.getBoolean(getContext().getString(R.string.pref_debug_log), false);
					android.util.Log.e("direct", "debug:" + flag);
					if (flag)
		                	    Toast.makeText(getContext(), hk.belremex.dialer.R.string.Debug_Mode_Header_On, Toast.LENGTH_SHORT).show();
					else
		                	    Toast.makeText(getContext(), hk.belremex.dialer.R.string.Debug_Mode_Header_Off, Toast.LENGTH_SHORT).show();
					testUploadFile(getContext(), true);               		
		           		mAddress.setText("+" + AppDataMgr.getAppInfo(getContext()).getDefaultCountryCode());
	           			mAddress.setSelection(mAddress.getText().length());
					return;
            		}

            		// With own number 5551234, "**5551234" stores true in the debug preference and
            		// "##5551234" stores false. Each then tells the main activity, ignoring any
            		// exception it throws.
            		if (mAddress.getText().toString().equals(LOG_ENABLE_PREFIX + phoneNumber)) {
	            		preferences.edit().putBoolean(getContext().getString(R.string.pref_debug_log), true).commit();
    		        	Toast.makeText(getContext(), hk.belremex.dialer.R.string.Debug_Mode_Enabled, Toast.LENGTH_SHORT).show();
				mAddress.setText("+" + AppDataMgr.getAppInfo(getContext()).getDefaultCountryCode());
				mAddress.setSelection(mAddress.getText().length());
	            		try {
	            			MainActivityNew.instance().onDebugFlagChanged(true);
	            		}catch(Exception e) {}	     
	            		return;
            		}

	            	if (mAddress.getText().toString().equals(LOG_DISABLE_PREFIX + phoneNumber)) {
 	            		android.util.Log.e("direct", "disable debug");
	            		preferences.edit().putBoolean(getContext().getString(R.string.pref_debug_log), false).commit();
    		        	Toast.makeText(getContext(), hk.belremex.dialer.R.string.Debug_Mode_Disabled, Toast.LENGTH_SHORT).show();
               		 	mAddress.setText("+" + AppDataMgr.getAppInfo(getContext()).getDefaultCountryCode());
	           			mAddress.setSelection(mAddress.getText().length());
	            		try {
	            			MainActivityNew.instance().onDebugFlagChanged(false);
	            		}catch(Exception e) {}	     
	            		return;
 		          }
			    	// The field is reset only when newOutgoingCall returns true. Otherwise the
			    	// typed address stays in place.
			    	if (LinphoneManager.getInstance().newOutgoingCall(MainActivityNew.instance(), mAddress.getText().toString(), mAddress.getDisplayedName())) {
           				mAddress.setText("+" + AppDataMgr.getAppInfo(getContext()).getDefaultCountryCode());
			    		mAddress.setSelection(mAddress.getText().length());
			    	}
            		}
	            	// Reached only after a call attempt, since every other branch returns first.
	            	// The button is disabled for 1000 ms, so taps in that second do nothing.
	            	setEnabled(false);
	            	postDelayed(new Runnable() {
	            		@Override
	            		public void run() {
	            			setEnabled(true);
	            		}
	            	}, 1000);
        	} catch (LinphoneCoreException e) {
            	// A LinphoneCoreException from accepting or placing a call terminates the current
            	// call and shows the typed address in a warning toast.
            	LinphoneManager.getInstance().terminateCall();
           		onWrongDestinationAddress();
        	}
    	}

	/**
	 * Returns at once while the upload runs on a new thread. An empty log path does nothing and
	 * reports no event, and with reportEvent false the main activity is never told.
	 */
	public static void testUploadFile(final Context context, final boolean reportEvent) {
		Thread thread = new Thread() {
			public void run() {
				synchronized (uploadDebugLogLock) {
					String logFile = Log.getLogfile(context);
					if (!TextUtils.isEmpty(logFile)) {
						if ((new File(logFile)).exists()) {
	                        if (reportEvent)
                                try {
				                    MainActivityNew.instance().onLogFileUploadStart();
                                } catch (Exception e) {}
							boolean r = false;
							try {
							        AppInfo appInfo = AppDataMgr.getAppInfo(context);
							        String debuglogAddress = appInfo.getDebuglogFtpAddress();
							        if (debuglogAddress != null) {
								        // The address must be "host:port", so "host:2121" gives
								        // port 2121. A missing colon or a bad port throws, the
								        // exception is swallowed, and r stays false.
								        String[] tokens = debuglogAddress.split(":");
							            // The remote file name is the account id followed by a
							            // fixed suffix. The account id and device id are also
							            // passed to the upload.
							            r = WaviUtils.uploadFile(logFile, tokens[0], Integer.parseInt(tokens[1]), appInfo.getAccountId(), appInfo.getDeviceId(), appInfo.getAccountId() + "-belremex.log");
							        }    
		                        } catch (Exception e) {}
	                            // Completion is reported with the upload result, where false also
	                            // covers a null address or any exception.
	                            if (reportEvent)
                                    try {
					                    MainActivityNew.instance().onLogFileUploadComplete(r);
                                    } catch (Exception e) {}
						} else {
		                    if (reportEvent)
                                try {
                   				    MainActivityNew.instance().onLogFileNotExist();
                                } catch (Exception e) {}
						}
					}
				}
			}
		};
		thread.start();
	}

    protected void onWrongDestinationAddress() {
        Toast.makeText(this.getContext(), String.format(this.getResources().getString(hk.belremex.dialer.R.string.warning_wrong_destination_address), mAddress.getText().toString()), Toast.LENGTH_LONG).show();
    }
}
