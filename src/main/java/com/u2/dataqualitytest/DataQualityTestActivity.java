/*
 * Runs a network data quality test from a single button and shows its progress and score. onCreate
 * reads the server address, port, account and token from stored app info and shows the current
 * network type. Each click builds the two REST URLs, creates a new DataQualityTestSvc and starts
 * every test type. The service reports each phase through the listener methods here. Those methods
 * post their UI changes to a Handler, which advances a quarter-step progress image and finally
 * shows a colour-coded score or a failure message.
 */
package com.u2.dataqualitytest;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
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

public class DataQualityTestActivity extends Activity implements View.OnClickListener, DataQualityTestUIListener {
	
	/**
	 * Filled once in onCreate from the stored app info and handed to each new test service on
	 * click; appHostUrl is also the prefix of both REST URLs.
	 */
	private String appHostUrl = null;
	private int appHostPort = 0;
	private String appOperatorId = null;
	private String appUsername = null;
	private String appAccessToken = null;

	private View testButton;
	private ImageView testProgressImage;
	private ImageView testProgressBackground;
	private TextView testProgressText1;
	private TextView testProgressText2;
	private ViewGroup noConnectionLayout;
	private TextView connectionTypeText;
	private TextView serverLocationText;
	/**
	 * Blue is used for progress and failure text, and white for a scored result drawn over a
	 * coloured result image.
	 */
	private int colorBlue;
	private int colorWhite;
	/**
	 * Created together with the activity, so Runnables posted from service callbacks run on the UI
	 * thread rather than on the thread that made the callback.
	 */
	private Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_other_data_quality_test_layout);
		
		this.colorBlue = this.getResources().getColor(R.color.color_blue);
		this.colorWhite = this.getResources().getColor(R.color.color_white);
		this.noConnectionLayout = (ViewGroup) this.findViewById(R.id.main_other_data_quality_test_no_connection_layout);
		this.connectionTypeText = (TextView) this.findViewById(R.id.main_other_data_quality_test_connection);
		this.serverLocationText = (TextView) this.findViewById(R.id.main_other_data_quality_test_server_location);
		this.testButton = this.findViewById(R.id.main_other_data_quality_test_button);
		this.testProgressImage = (ImageView) this.findViewById(R.id.main_other_data_quality_test_image);
		this.testProgressBackground = (ImageView) this.findViewById(R.id.main_other_data_quality_test_background);
		this.testProgressText1 = (TextView) this.findViewById(R.id.main_other_data_quality_test_text1);
		this.testProgressText2 = (TextView) this.findViewById(R.id.main_other_data_quality_test_text2);
		
		AppInfo appInfo = AppDataMgr.getAppInfo(this);
		this.appHostUrl = AppDataMgr.getStar21SvcRmiEndPoint1(appInfo);
		this.appHostPort = appInfo.getApiServerPort();
		this.appOperatorId = "dsip_belremex_hk";
		this.appUsername = appInfo.getAccountId();
		this.appAccessToken = appInfo.getAccessToken();
		
		// Called here only to show the network type or the no-connection panel at start; the
		// returned code is discarded.
		this.getConnectionType();
		this.testButton.setOnClickListener(this);

	}
	
	public void onClick(View view) {

		if (view.getId() == R.id.main_other_data_quality_test_button) {
			
			// Resets the display to the 0% blue start state, so a rerun does not keep the previous
			// score, colours or failure text.
			this.noConnectionLayout.setVisibility(View.GONE);
			this.testProgressText1.setText("0%");
			this.testProgressText1.setTextColor(this.colorBlue);
			this.testProgressText2.setTextColor(this.colorBlue);
			this.testProgressText2.setVisibility(View.GONE);
			this.testProgressImage.setImageResource(R.drawable.data_quality_test_progress_0pc);
			this.testProgressBackground.setImageResource(R.drawable.data_quality_test_start_button);
			
			// Both URLs are rebuilt on every click from appHostUrl, and the operator ID is
			// substituted into the path template.
			String getServerProfUrl = this.appHostUrl + "/data-quality-api/DataQualitytestServerProf/{operatorID}".replace("{operatorID}", this.appOperatorId) 
					+ "?api_key=YOUR_API_KEY";
			String insertDataQualityTestUrl = this.appHostUrl + "/data-quality-api/InsertDataQualityResult?api_key=YOUR_API_KEY";
			// A new service is created for each run, so no test state carries over from an earlier
			// run.
			DataQualityTestSvc dataQualityTestSvc = new DataQualityTestSvc(this, this.appHostUrl, this.appHostPort, this.appOperatorId, this.appUsername);
			dataQualityTestSvc.setListener(this);
			// getConnectionType runs again here, so the no-connection panel hidden above reappears
			// if the device is offline, and the service receives WF, MD or NA.
			dataQualityTestSvc.setConnectionType(this.getConnectionType());
			dataQualityTestSvc.setGetServerProfUrl(getServerProfUrl);
			dataQualityTestSvc.setInsertDataQualityTestUrl(insertDataQualityTestUrl);
			dataQualityTestSvc.setAccessToken(this.appAccessToken);
			// 31 = all test type flags combined
			dataQualityTestSvc.startTest(31);
			// Removing the listener blocks a second run while one is in progress; onTestComplete
			// and onTestFailed attach it again.
			this.testButton.setOnClickListener(null);
		}
	}

	/**
	 * Maps the current network state to a two-letter code and updates the label and the
	 * no-connection panel as a side effect. For any state other than Wi-Fi or mobile, the label
	 * keeps its old text and NA is returned.
	 */
	private String getConnectionType() {
		WaviUtils.ConnectState connState = WaviUtils.haveNetworkConnectionGetState(this);
		switch (connState) {
		case WIFI_CONNECTED:
			this.noConnectionLayout.setVisibility(View.GONE);
			this.connectionTypeText.setText(R.string.Wifi);
			return "WF";
		case MOBILE_CONNECTED:
			this.noConnectionLayout.setVisibility(View.GONE);
			this.connectionTypeText.setText(R.string.MobileData);
			return "MD";
		default:
			this.noConnectionLayout.setVisibility(View.VISIBLE);
			break;
		}
		return "NA";
	}

	@Override
	public void onUDPDelayTestStart() {
	}

	@Override
	public void onUDPDelayTestComplete(TestResult measureResult) {
		
		// Progress advances in quarters on four phase completions: UDP delay gives 25%, jitter
		// down 50%, bandwidth up 75% and bandwidth down 100%. Jitter up and all start callbacks
		// leave the display unchanged.
		handler.post(new Runnable() {
			@Override
			public void run() {
				testProgressText1.setText("25%");
				testProgressImage.setImageResource(R.drawable.data_quality_test_progress_25pc);
			}
		});
	}

	@Override
	public void onJitterDownStart() {
	}

	@Override
	public void onJitterDownComplete(TestResult jitterDownResult) {
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				testProgressText1.setText("50%");
				testProgressImage.setImageResource(R.drawable.data_quality_test_progress_50pc);
			}
		});
	}

	@Override
	public void onJitterUpStart() {
	}

	@Override
	public void onJitterUpComplete(TestResult jitterUpResult) {
	}

	@Override
	public void onBandwidthUpStart() {
	}

	@Override
	public void onBandwidthUpComplete(TestResult bandwidthUpResult) {
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				testProgressText1.setText("75%");
				testProgressImage.setImageResource(R.drawable.data_quality_test_progress_75pc);
			}
		});
	}

	@Override
	public void onBandwidthDownStart() {
	}

	@Override
	public void onBandwidthDownComplete(TestResult bandwidthDownResult) {
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				testProgressText1.setText("100%");
				testProgressImage.setImageResource(R.drawable.data_quality_test_progress_100pc);
			}
		});
	}

	@Override
	public void onTestStart() {
	}

	@Override
	public void onTestComplete() {
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Attaching the listener again re-enables the button that onClick detached.
				testButton.setOnClickListener(DataQualityTestActivity.this);
				testProgressText2.setVisibility(View.VISIBLE);
				testProgressImage.setImageResource(R.drawable.data_quality_test_progress_100pc);
			}
		});
	}

	@Override
	public void onTestFailed() {
		// Shows the failure string in place of the percentage and restores the start-button
		// background. onObtainServerLocationError also reaches this method.
		handler.post(new Runnable() {
			@Override
			public void run() {
				testButton.setOnClickListener(DataQualityTestActivity.this);
				testProgressText1.setText(R.string.string_others_data_test_fail);
				testProgressText2.setVisibility(View.VISIBLE);
				testProgressImage.setImageResource(R.drawable.data_quality_test_progress_100pc);
				testProgressBackground.setImageResource(R.drawable.data_quality_test_start_button);
			}
		});
	}

	@Override
	public void onObtainPrivateIP(String privateIP) {
	}

	@Override
	public void onObtainPublicIP(String publicIP) {
	}

	@Override
	public void onObtainServerLocation(final String serverLocation) {
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				serverLocationText.setText(serverLocation);
				// Progress is reset to 0% once the server is known, before any phase reports.
				testProgressText1.setText("0%");
				testProgressImage.setImageResource(R.drawable.data_quality_test_progress_0pc);
			}
		});
	}

	@Override
	public void onObtainServerLocationError(String errorMsg) {
		this.onTestFailed();
	}

	@Override
	public void onSubmitResultComplete(final ScoreResultResp scoreResult) {
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				displayResult(scoreResult);
			}
		});
	}

	/**
	 * Chooses text, colour and background from the overall score. A null response, -1 or 5 gives
	 * the failure text in blue on the start-button image. A score of 4 gives green, 3 gives
	 * yellow, and any other value gives red, each in white with the app name formatted into the
	 * string. For example, a score of 3 gives the H2 text, white, and the yellow image.
	 */
	private void displayResult(ScoreResultResp scoreResult) {

		int testResultImage = 0;
		int testResultColor = this.colorBlue;
		String testResultText = null;
		if (scoreResult == null || scoreResult.getOverallScore() == -1 || scoreResult.getOverallScore() == 5) {
			testResultText = this.getString(R.string.string_others_data_test_OverallScore_fail);
			testResultColor = this.colorBlue;
			testResultImage = R.drawable.data_quality_test_start_button;
		}
		else {
			switch(scoreResult.getOverallScore()) {
			case 4:
				testResultText = String.format(this.getString(R.string.string_others_data_test_OverallScore_H1), this.getString(R.string.string_app_name));
				testResultColor = this.colorWhite;
				testResultImage = R.drawable.data_quality_green_result;
				break;
			case 3:
				testResultText = String.format(this.getString(R.string.string_others_data_test_OverallScore_H2), this.getString(R.string.string_app_name));
				testResultColor = this.colorWhite;
				testResultImage = R.drawable.data_quality_yellow_result;
				break;
			default:
				testResultText = String.format(this.getString(R.string.string_others_data_test_OverallScore_H3), this.getString(R.string.string_app_name));
				testResultColor = this.colorWhite;
				testResultImage = R.drawable.data_quality_red_result;
				break;
			}
		}
		
		final String finalResult = testResultText;
		final int finalColor = testResultColor;
		final int finalImage = testResultImage;

		// The result is applied in one more posted Runnable, so it runs after any progress updates
		// already queued on the handler.
		handler.post(new Runnable() {
			@Override
			public void run() {
				testProgressText1.setText(finalResult);
				testProgressText1.setTextColor(finalColor);
				testProgressText2.setTextColor(finalColor);
				testProgressText2.setVisibility(View.VISIBLE);
				testProgressBackground.setImageResource(finalImage);
			}
		});
	}

	@Override
	public void log(String logMessage) {
	}

	@Override
	public void logException(String tag, Exception ex) {
	}

}
