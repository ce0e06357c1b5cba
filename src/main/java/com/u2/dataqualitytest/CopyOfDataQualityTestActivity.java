/*
 * Runs a network data quality test screen: it detects whether the device is on Wi-Fi or mobile
 * data, starts a DataQualityTestSvc when either button is pressed, and receives progress through
 * the DataQualityTestUIListener callbacks it implements. Three layouts (start, result, no
 * connection) are swapped by visibility, and inside the result layout the rows start hidden and
 * are revealed as the service reports the server location, each completed stage and finally the
 * scores. Every callback that touches views posts its work to a Handler owned by the activity, and
 * the buttons stay disabled from the click until onTestComplete or onTestFailed runs.
 */
package com.u2.dataqualitytest;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.u2.data.quality.test.TestResult;
import com.u2.dataquality.bean.ScoreResultResp;
import com.u2.dataqualitytest.listener.DataQualityTestUIListener;
import com.u2.dataqualitytest.service.DataQualityTestSvc;
import com.lanterio.WaviUtils;
import com.lanterio.service.data.AppDataMgr;
import com.lanterio.service.data.model.AppInfo;

import hk.belremex.dialer.R;

public class CopyOfDataQualityTestActivity extends Activity implements View.OnClickListener, DataQualityTestUIListener {
	
	private ViewGroup startLayout;
	private ViewGroup resultLayout;
	private ViewGroup noConnectionLayout;
	private Button startButton;
	private Button restartButton;
	private ViewGroup connectionTypeRow;
	private TextView connectionTypeText;
	private TextView dataRemarkText;
	private ViewGroup serverLocationRow;
	private TextView serverLocationText;
	private ViewGroup progressHeaderRow;
	private ViewGroup progressRow;
	private TextView progressText;
	private ViewGroup resultHeaderRow;
	private ViewGroup resultRow;
	private ImageView resultBarImage;
	private ImageView resultLightImage;
	private TextView resultText;
	private TextView remarkText;
	
	/**
	 * Connection details passed to each new DataQualityTestSvc; filled once in onCreate from the
	 * stored app info.
	 */
	private String appHostUrl = null;
	private int appHostPort = 0;
	private String appOperatorId = null;
	private String appUsername = null;
	
	/**
	 * Created while the activity is constructed, so it is bound to that thread's looper (the main
	 * thread for an activity) and every posted Runnable runs where views may be changed.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view must be set before any findViewById call, since each lookup searches
		// this layout.
		this.setContentView(R.layout.data_quality_test_layout);
		
		this.startLayout = (ViewGroup) this.findViewById(R.id.main_other_data_quality_test_start_layout);
		this.resultLayout = (ViewGroup) this.findViewById(R.id.main_other_data_quality_test_result_layout);
		this.noConnectionLayout = (ViewGroup) this.findViewById(R.id.main_other_data_quality_test_no_connection_layout);
		
		this.startButton = (Button) this.findViewById(R.id.main_other_data_quality_test_start_button);
		this.restartButton = (Button) this.findViewById(R.id.main_other_data_quality_test_restart_button);
		
		this.connectionTypeRow = (ViewGroup) this.findViewById(R.id.main_other_data_quality_test_connection_type_row);
		this.connectionTypeText = (TextView) this.findViewById(R.id.main_other_data_quality_test_connection);
		
		this.dataRemarkText = (TextView) this.findViewById(R.id.main_other_data_quality_data_remark);
		
		this.serverLocationRow = (ViewGroup) this.findViewById(R.id.main_other_data_quality_test_server_location_row);
		this.serverLocationText = (TextView) this.findViewById(R.id.main_other_data_quality_test_server_location);
		
		this.progressHeaderRow = (ViewGroup) this.findViewById(R.id.main_other_data_quality_test_progress_header_row);
		this.progressRow = (ViewGroup) this.findViewById(R.id.main_other_data_quality_test_progress_row);
		this.progressText = (TextView) this.findViewById(R.id.main_other_data_quality_test_progress);
		
		this.resultHeaderRow = (ViewGroup) this.findViewById(R.id.main_other_data_quality_test_result_header_row);
		this.resultRow = (ViewGroup) this.findViewById(R.id.main_other_data_quality_test_result_row);
		this.resultBarImage = (ImageView) this.findViewById(R.id.main_other_data_quality_test_result_bar_image);
		this.resultLightImage = (ImageView) this.findViewById(R.id.main_other_data_quality_test_result_light_image);
		this.resultText = (TextView) this.findViewById(R.id.main_other_data_quality_test_result);
		this.remarkText = (TextView) this.findViewById(R.id.main_other_data_quality_test_remark);
		
		AppInfo appInfo = AppDataMgr.getAppInfo(this);
		// The service URL is the first configured endpoint with a fixed path appended; the port
		// comes separately from the app info.
		this.appHostUrl = AppDataMgr.getStar21SvcRmiEndPoint1(appInfo) + "/HGCwavi/Service";
		this.appHostPort = appInfo.getApiServerPort();
		
		this.appOperatorId = "dsip_belremex_hk";
		this.appUsername = appInfo.getUsername();
		
		// The start screen is shown first and getConnectionType runs afterward, so with no
		// connection its default branch overrides this and the no-connection layout wins; its
		// return value is not needed here.
		this.startLayout.setVisibility(View.VISIBLE);
		this.noConnectionLayout.setVisibility(View.GONE);
		this.resultLayout.setVisibility(View.GONE);
		
		this.getConnectionType();
		
		this.startButton.setOnClickListener(this);
		this.restartButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		// Start and restart share one path: each click builds a fresh service instance and runs a
		// full test.
		switch (id) {
		case R.id.main_other_data_quality_test_start_button:
		case R.id.main_other_data_quality_test_restart_button:
			this.startLayout.setVisibility(View.GONE);
			this.noConnectionLayout.setVisibility(View.GONE);
			this.resultLayout.setVisibility(View.VISIBLE);
			
			// INVISIBLE rather than GONE keeps every row's space reserved, so the layout does not
			// shift as the callbacks reveal rows one by one.
			this.restartButton.setVisibility(View.INVISIBLE);
			this.connectionTypeRow.setVisibility(View.INVISIBLE);
			this.serverLocationRow.setVisibility(View.INVISIBLE);
			this.dataRemarkText.setVisibility(View.INVISIBLE);
			this.progressHeaderRow.setVisibility(View.INVISIBLE);
			this.progressRow.setVisibility(View.INVISIBLE);
			this.resultHeaderRow.setVisibility(View.INVISIBLE);
			this.resultRow.setVisibility(View.INVISIBLE);
			this.remarkText.setVisibility(View.INVISIBLE);
			
			// Both buttons are disabled so a second test cannot be started over a running one;
			// only onTestComplete and onTestFailed enable them again.
			this.startButton.setEnabled(false);
			this.restartButton.setEnabled(false);
			
			DataQualityTestSvc svc = new DataQualityTestSvc(this, 
					this.appHostUrl, this.appHostPort, this.appOperatorId, this.appUsername);
			svc.setListener(this);
			// The vendor id passed to startTest is the same fixed value for every run.
			int vendorId = 31;
			// Re-read at click time so the code sent to the service matches the current network;
			// this also refreshes the connection row or, with no network, switches to the
			// no-connection layout.
			String connectionType = this.getConnectionType();
			svc.setConnectionType(connectionType);
			svc.startTest(vendorId);
			break;
		default:
			break;
		}
	}

	/**
	 * Maps the current network state to a short code, WF for Wi-Fi, MD for mobile data and NA
	 * otherwise, and updates the views to match as a side effect; any state other than the two
	 * connected ones is treated as no connection.
	 */
	private String getConnectionType() {
		String retVal = null;
		WaviUtils.ConnectState connectState = WaviUtils.haveNetworkConnectionGetState(this);
		switch(connectState)
		{
			case WIFI_CONNECTED:
				retVal = "WF";
				this.connectionTypeRow.setVisibility(View.VISIBLE);
				this.connectionTypeText.setText(R.string.Wifi);
				break;
			case MOBILE_CONNECTED:
				retVal = "MD";
				this.connectionTypeRow.setVisibility(View.VISIBLE);
				this.connectionTypeText.setText(R.string.MobileData);
				break;
			default:
				retVal = "NA";
				this.startLayout.setVisibility(View.GONE);
				this.resultLayout.setVisibility(View.GONE);
				this.noConnectionLayout.setVisibility(View.VISIBLE);
				break;
		}
		return retVal;
	}

	/**
	 * These callbacks perform no action, so logs, IP addresses and stage-start events are not
	 * shown on this screen.
	 */
	@Override
	public void log(String text) {

	}
	
	@Override
	public void logException(String text, Exception e) {
		
	}

	@Override
	public void onObtainPrivateIP(String ip) {
		
	}

	@Override
	public void onObtainPublicIP(String ip) {
		
	}

	@Override
	public void onTestStart() {

	}

	@Override
	public void onUDPDelayTestStart() {
		
	}
	
	@Override
	public void onUDPDelayTestComplete(TestResult result) {
		// Progress moves in fixed steps: 0% when the server location arrives, then 25%, 50%, 75%
		// and 100% as the UDP delay, jitter down, bandwidth up and bandwidth down stages complete;
		// completion of jitter up does not move it.
		handler.post(new Runnable() {
			@Override
			public void run() {
				CopyOfDataQualityTestActivity.this.progressText.setText("25%");
			}
	    });
	}
	
	@Override
	public void onJitterUpStart() {
		
	}

	@Override
	public void onJitterUpComplete(TestResult result) {
		
	}
	
	@Override
	public void onJitterDownStart() {
		
	}

	@Override
	public void onJitterDownComplete(TestResult result) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				CopyOfDataQualityTestActivity.this.progressText.setText("50%");
			}
	    });
	}
	
	@Override
	public void onBandwidthUpStart() {
		
	}

	@Override
	public void onBandwidthUpComplete(TestResult result) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				CopyOfDataQualityTestActivity.this.progressText.setText("75%");
			}
	    });
	}
	
	@Override
	public void onBandwidthDownStart() {
		
	}
	
	@Override
	public void onBandwidthDownComplete(TestResult result) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				CopyOfDataQualityTestActivity.this.progressText.setText("100%");
			}
	    });
	}
	
	@Override
	public void onTestComplete() {
		// Reveals the result rows and re-enables the buttons; the score text and images are set
		// separately by displayResult through onSubmitResultComplete.
		handler.post(new Runnable() {
			@Override
			public void run() {
				CopyOfDataQualityTestActivity.this.restartButton.setVisibility(View.VISIBLE);
				CopyOfDataQualityTestActivity.this.startButton.setEnabled(true);
				CopyOfDataQualityTestActivity.this.restartButton.setEnabled(true);
				
				CopyOfDataQualityTestActivity.this.progressText.setText(R.string.string_others_data_test_complete);
				
				CopyOfDataQualityTestActivity.this.resultHeaderRow.setVisibility(View.VISIBLE);
				CopyOfDataQualityTestActivity.this.resultRow.setVisibility(View.VISIBLE);
				CopyOfDataQualityTestActivity.this.remarkText.setVisibility(View.VISIBLE);
			}
	    });
	}
	
	@Override
	public void onTestFailed() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				CopyOfDataQualityTestActivity.this.restartButton.setVisibility(View.VISIBLE);
				CopyOfDataQualityTestActivity.this.startButton.setEnabled(true);
				CopyOfDataQualityTestActivity.this.restartButton.setEnabled(true);
				
				// Progress rows are shown here as well since a failure before the server location
				// arrives would otherwise leave them hidden, and the result rows are removed with
				// GONE so no stale score stays on screen.
				CopyOfDataQualityTestActivity.this.progressHeaderRow.setVisibility(View.VISIBLE);
		        CopyOfDataQualityTestActivity.this.progressRow.setVisibility(View.VISIBLE);
		        CopyOfDataQualityTestActivity.this.progressText.setText(R.string.string_others_data_test_fail);
		        
		        CopyOfDataQualityTestActivity.this.resultHeaderRow.setVisibility(View.GONE);
		        CopyOfDataQualityTestActivity.this.resultRow.setVisibility(View.GONE);
		        CopyOfDataQualityTestActivity.this.remarkText.setVisibility(View.GONE);
			}
	    });
	}
	
	@Override
	public void onObtainServerLocation(String location) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The first visible sign of a running test: shows the server location and the data
				// remark, then reveals the progress rows at 0%.
				CopyOfDataQualityTestActivity.this.serverLocationRow.setVisibility(View.VISIBLE);
				CopyOfDataQualityTestActivity.this.serverLocationText.setText(location);
				CopyOfDataQualityTestActivity.this.dataRemarkText.setVisibility(View.VISIBLE);
				
				CopyOfDataQualityTestActivity.this.progressHeaderRow.setVisibility(View.VISIBLE);
				CopyOfDataQualityTestActivity.this.progressRow.setVisibility(View.VISIBLE);
				
				CopyOfDataQualityTestActivity.this.progressText.setText("0%");
			}
	    });
	}

	@Override
	public void onObtainServerLocationError(String message) {
		// A failed location lookup ends the test the same way as any other failure; onTestFailed
		// does its own posting, so no Handler is needed here.
		onTestFailed();
	}

	@Override
	public void onSubmitResultComplete(final ScoreResultResp result) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				CopyOfDataQualityTestActivity.this.displayResult(result);
			}
	    });
	}
	
	/**
	 * Chooses message and colour from the overall score: null, -1 or 5 gives the failure text, 4
	 * good, 3 fair, and 1 or 2 poor, each formatted with the app name. For example a score of 3
	 * selects the H2 string, the fair colour and then the fair bar and light images. Any other
	 * value, such as 0, leaves the text empty while the colour stays at its poor default.
	 */
	private void displayResult(ScoreResultResp result) {
		int colour = R.color.data_quality_test_poor_color;
		StringBuffer sb = new StringBuffer();
		if((result == null) || (result.getOverallScore() == -1) || (result.getOverallScore() == 5)) {
			sb.append(this.getString(R.string.string_others_data_test_OverallScore_fail));
		} else {
			// Overall score: 1-2 poor, 3 fair, 4 good
			switch(result.getOverallScore()) {
				case 4:
					sb.append(String.format(this.getString(R.string.string_others_data_test_OverallScore_H1), 
							this.getString(R.string.string_app_name)));
					colour = R.color.data_quality_test_good_color;
					break;
				case 3:
					sb.append(String.format(this.getString(R.string.string_others_data_test_OverallScore_H2), 
							this.getString(R.string.string_app_name)));
					colour = R.color.data_quality_test_fair_color;
					break;
				case 1:
				case 2:
					sb.append(String.format(this.getString(R.string.string_others_data_test_OverallScore_H3), 
							this.getString(R.string.string_app_name)));
					colour = R.color.data_quality_test_poor_color;
					break;
				default:
					break;
			}
		}
		
		final int finalColour = colour;
		final String finalResult = sb.toString();
		// The colour resource id doubles as the key for choosing the bar and light images, so each
		// colour branch above needs a matching branch here; because the colour is always one of
		// the three, some image pair is always set.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(finalColour == R.color.data_quality_test_good_color) {
					CopyOfDataQualityTestActivity.this.resultBarImage.setImageResource(R.drawable.data_quality_test_result_good_bar);
					CopyOfDataQualityTestActivity.this.resultLightImage.setImageResource(R.drawable.data_quality_test_result_good_light);
				} else if(finalColour == R.color.data_quality_test_fair_color) {
					CopyOfDataQualityTestActivity.this.resultBarImage.setImageResource(R.drawable.data_quality_test_result_fair_bar);
					CopyOfDataQualityTestActivity.this.resultLightImage.setImageResource(R.drawable.data_quality_test_result_fair_light);
				} else if(finalColour == R.color.data_quality_test_poor_color) {
					CopyOfDataQualityTestActivity.this.resultBarImage.setImageResource(R.drawable.data_quality_test_result_poor_bar);
					CopyOfDataQualityTestActivity.this.resultLightImage.setImageResource(R.drawable.data_quality_test_result_poor_light);
				}
				
				CopyOfDataQualityTestActivity.this.resultText.setText(finalResult);
				// getColor resolves the resource id to an actual colour value before it is applied
				// to the text.
				CopyOfDataQualityTestActivity.this.resultText.setTextColor(CopyOfDataQualityTestActivity.this.getResources().getColor(finalColour));
			}
	    });
		
	}
}
