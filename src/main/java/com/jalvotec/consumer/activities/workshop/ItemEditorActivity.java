/*
 * Runs the screen where one item of a workshop collection is scanned and its spectra are plotted.
 * The shared workshop model is read from the repository, prepareRecords splits its samples into
 * this item's records and everyone else's, and drawChart turns every record with a spectrum into a
 * chart line. A scan starts at the device button or the internal button, passes doScan's checks
 * into performScan, and the device handler posts the reading from a worker thread in addNewRecord.
 * Both an added record and a deleted one pass through handleChanged, which removes the
 * collection's server models before the local lists, the saved model and the chart are updated.
 * The reading strings, timings and errorType are fields written during one scan and read later for
 * the request body and analytics, and isWorking stops a second scan from starting while one is
 * running.
 */
package com.jalvotec.consumer.activities.workshop;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalvotec.android.common.model.BaseErrorModel;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.NetworkUtils;
import com.jalvotec.android.common.utils.Performance;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.scioconnection.protocol.commands.TemperatureResponseCommandHandler;
import com.jalvotec.android.scioconnection.utils.CalibrateStatus;
import com.jalvotec.android.sdk.callback.device.ScioDeviceScanHandler;
import com.jalvotec.android.sdk.config.ScioDevicePreferences;
import com.jalvotec.android.sdk.model.ScioReading;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.android.serverconnection.ServerAsyncTask;
import com.jalvotec.common.adapters.OnChartGestureListenerAdapter;
import com.jalvotec.common.exceptions.ServerApiException;
import com.jalvotec.common.model.CollectionAttributeModel;
import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.common.model.EnumItemModel;
import com.jalvotec.common.model.EnumModel;
import com.jalvotec.common.model.ModelsNameModel;
import com.jalvotec.common.model.RecordAttributeModel;
import com.jalvotec.common.model.RecordModel;
import com.jalvotec.common.model.RecordsModel;
import com.jalvotec.common.model.SampleModel;
import com.jalvotec.common.model.SpectrumHolderModel;
import com.jalvotec.common.model.WaveLengthModel;
import com.jalvotec.common.settings.ContextualSettingsItem;
import com.jalvotec.common.ui.ImageFetcher;
import com.jalvotec.common.utils.Pair;
import com.jalvotec.common.utils.ScioConnectionUtils;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.common.widgets.FadingTextView;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseScioAwareActivity;
import com.jalvotec.consumer.activities.HowToScanActivity;
import com.jalvotec.consumer.activities.sciosettings.CalibrateActivity;
import com.jalvotec.consumer.activities.sciosettings.SelectDeviceActivity;
import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;
import com.jalvotec.consumer.communication.CPAsyncTask;
import com.jalvotec.consumer.config.C;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.model.ErrorFacetModel;
import com.jalvotec.consumer.model.TooltipFacetModel;
import com.jalvotec.consumer.model.WorkshopModel;
import com.jalvotec.consumer.popups.GraphSelectPopup;
import com.jalvotec.consumer.popups.MessagePopup;
import com.jalvotec.consumer.popups.WorkshopWelcomePopup;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.services.LastLocationService;
import com.jalvotec.consumer.settings.ContextualSettingsFactory;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.utils.DateUtils;
import com.jalvotec.consumer.utils.ErrorUtils;
import com.jalvotec.consumer.utils.MathUtils;
import com.jalvotec.consumer.utils.Prefs;
import com.jalvotec.consumer.utils.SoundUtils;
import com.jalvotec.consumer.utils.Utils;
import com.jalvotec.consumer.widgets.TooltipFacetView;
import com.crashlytics.android.Crashlytics;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides the Scio-aware base activity's device callbacks (button press, connect, disconnect,
 * timeout) so that a button press starts a scan and connection changes swap the error banner in
 * additionalTop.
 */
public class ItemEditorActivity extends BaseScioAwareActivity {
	private static final Logger log = Logger.getLogger(ItemEditorActivity.class.getSimpleName());
	/**
	 * Colour of every spectrum that belongs to another item of the workshop.
	 */
	private static final int GRAPH_OTHERS_COLOR = Color.parseColor("#E1E1E1");
	/**
	 * Colour of the newest record, applied only when that record belongs to the current item.
	 */
	private static final int GRAPH_LAST_SCAN_COLOR = Color.parseColor("#000000");
	private static final int SPECTRUM_STEPS = 1;
	/**
	 * Factor applied to both y-axis bounds in drawChart; a minimum of -0.5 and a maximum of 2.0
	 * give bounds of -0.55 and 2.2.
	 */
	private static final float SPECTRUM_MIN_MAX_EXPAND = 1.1f;
	/**
	 * Above this many data sets drawChart switches the x animation off.
	 */
	private static final int MAX_SPECTRUMS_TO_ANIMATE = 100;
	/**
	 * Above this many spectra drawChart clears the chart instead of plotting.
	 */
	private static final int MAX_SPECTRUMS_TO_SHOW = 100000;
	/**
	 * Status texts shown one after another, two seconds apart, by changeProcessText while a scan
	 * runs.
	 */
	private static final int[] PROCESS_TEXT = new int[] {R.string.process_sampling, R.string.process_create_spectrum, R.string.process_analyze };
	/**
	 * Tooltip texts picked by setTooltipText from the number of this item's records: none gives
	 * the first, n between 1 and 7 gives entry n, and 8 or more gives the last.
	 */
	private int[] scanTexts = new int[] {R.string.workshop_tooltip_scan_1,R.string.workshop_tooltip_scan_2,R.string.workshop_tooltip_scan_3,
			R.string.workshop_tooltip_scan_4,R.string.workshop_tooltip_scan_5,R.string.workshop_tooltip_scan_6,R.string.workshop_tooltip_scan_7,
			R.string.workshop_tooltip_scan_8};

	/**
	 * Number of samples that come before this item's sample, counted in prepareRecords; it indexes
	 * C.Workshop.COLORS for the item background and for each new record, and is passed on to the
	 * item editor.
	 */
	private int colorIndex;
	private AnalyticsPrefs analyticsPrefs;
	/**
	 * Second-stage selection listener built in initChartView; the chart's own listener forwards to
	 * it after filtering and highlighting, and it opens the graph popup.
	 */
	private OnChartValueSelectedListener onChartValueSelectedListener;
	private LineChart chart;
	private ImageView itemImage;
	/**
	 * Graph-select popup for a tapped record; dismissPopup sets it back to null.
	 */
	private GraphSelectPopup popup;
	private TextView itemName;
	private TextView scanCount;
	private LinearLayout chartView;
	private View scanningView;
	private View btnDeleteLastScreen;
	private ImageView imgSpinner;
	private AnimationDrawable spinnerAnimation;
	private TextView txtProcessText;
	private FadingTextView tooltiText;
	/**
	 * Container where the Bluetooth, connection and location-permission banners are shown and
	 * cleared.
	 */
	private LinearLayout additionalTop;
	/**
	 * Set once the how-to-scan screen is opened and sent as instructions_viewed in the scan event.
	 */
	private boolean isViewedInstruction = false;
	/**
	 * Request id from the most recent newRecord response, reported with the scan event.
	 */
	private String xRequestId;
	/**
	 * Holds the start time before the upload call and the call's duration in milliseconds after
	 * it.
	 */
	private long serverTime;
	/**
	 * Holds the start time when performScan begins and the device round-trip duration once
	 * onSuccess fires.
	 */
	private long scanTime;
	private String sampleDateTime;
	/**
	 * Reset to none at the start of each upload and overwritten by showScanError; reported as
	 * error_type.
	 */
	private String errorType = "none";
	/**
	 * Error tooltip inserted at the top of the chart container; performScan removes it before the
	 * next scan.
	 */
	private TooltipFacetView errorTooltip;
	private int processTextIndex = 0;
	/**
	 * True from the moment performScan opens the calibration screen until that screen returns with
	 * request code 1001, so a second button press does not open it again.
	 */
	private boolean isCalibrating = false;
	/**
	 * Last error or message popup; it is closed when a new scan starts or the screen pauses.
	 */
	private MessagePopup messagePopup;
	/**
	 * Read from the launching intent; when true, the Done button opens the items editor before
	 * this screen closes.
	 */
	private boolean isNewCollection = false;

	private WorkshopModel workshopModel;

	/**
	 * Raw dark, sample and gradient strings from the last successful reading, written on the
	 * worker thread and read by prepareJson.
	 */
	private String sampleDark = null;
	private String sample = null;
	private String sampleGradient = null;
	/**
	 * All records to plot: other items' records first and this item's last, so that the newest of
	 * this item's records sits at the end, which drawChart paints black.
	 */
	private RecordsModel totalRecords = new RecordsModel();
	/**
	 * This item's records; their count drives the scan counter, the tooltip text and the
	 * delete-last button.
	 */
	private RecordsModel myRecords = new RecordsModel();
	private RecordsModel otherRecords = new RecordsModel();
	/**
	 * One holder per plotted record, rebuilt when drawChart reloads; changing a holder's width and
	 * redrawing without reload is how a line gets highlighted.
	 */
	private LinkedList<SpectrumHolderModel> spectrumHolderModels = new LinkedList<>();
	/**
	 * Wavelength range copied from the first record with a spectrum when the chart was last built.
	 */
	private WaveLengthModel waveLengths;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Back is disabled in the title bar, so leaving goes through Done, the system back key or
		// a result from a child screen.
		getTitleBarView().setBackEnabled(false);
		// Must run before the null check and prepareRecords, because it loads workshopModel from
		// the repository.
		setupIntentParameters();

		// Without a workshop model the screen closes before any layout is inflated, so no view
		// field is ever assigned.
		if(workshopModel ==null) {
			Crashlytics.logException(new Exception("Workshop model is null! BUG"));
			finish();
			return;
		}

		// Runs before initUI, which reads colorIndex and the record lists to colour the item and
		// fill the chart.
		prepareRecords();

		setContentView(R.layout.activity_item_editor);

		initUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The Bluetooth banner is checked again each time the screen returns, because the adapter
		// may have been switched off meanwhile.
		if(!hasBT()){
			ScioConnectionUtils.showNoBlueToothError(this,additionalTop,getPrefs().getBTDeviceName(), SelectDeviceActivity.class);
		}
		// Location permission matters only on API 23 and newer, and the banner appears only when
		// both fine and coarse location are denied.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ScioConnectionUtils.showNoLocationPermission(this,additionalTop);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes any message or graph popup so none is left attached to a window that is going
		// away.
		dismissPopup();
	}

	@Override
	protected void onDestroy() {
		if(chart!=null){
			chart=null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Result 1006 goes back to the caller whenever the user leaves with the back key.
		setResult(1006);
		super.onBackPressed();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancels pending scan timeouts and resets the status text so the next scan starts on the
		// first step.
		clearScioTimoutAll();
		txtProcessText.setText(PROCESS_TEXT[0]);
	}

	@Override
	public void onScioButton() {
		super.onScioButton();
		// Open popups are closed first so a scan result is not drawn under them.
		dismissPopup();
		doScan();
	}

	@Override
	protected void onScioTimeout(int timeout) {
		super.onScioTimeout(timeout);
		// A timeout ends the scanning state before the timeout message is shown.
		resetScreen();
		showScioTimeout();
	}

	@Override
	public void onScioConnected() {
		super.onScioConnected();
		ScioConnectionUtils.resetErrorView(this,additionalTop);
		// Calibration thresholds are refreshed each time the device connects.
		updateCalibrationThresholds();
	}

	@Override
	protected void onScioNotConnected() {
		super.onScioNotConnected();
		ScioConnectionUtils.showNoScioError(this,additionalTop,getPrefs().getBTDeviceName(), SelectDeviceActivity.class);
	}

	@Override
	public void onScioDisconnected() {
		super.onScioDisconnected();
		// The scanning view is reset only when a scan was running; otherwise just the disconnected
		// banner is shown.
		if (isWorking()) {
			resetScreen();
		}
		ScioConnectionUtils.showNoScioError(this,additionalTop,getPrefs().getBTDeviceName(), SelectDeviceActivity.class);

	}

	@Override
	public void clickHandler(View view) {
		Intent intent;
		switch (view.getId()) {
		// Request code 1009 is matched in onActivityResult, where result 1000 closes this screen
		// as well.
		case R.id.collection:
			intent = new Intent(this,EditCollectionActivity.class);
			startActivityForResult(intent, 1009);
			break;
		case R.id.itemName:
			intent = new Intent(this, EditItemActivity.class);
			intent.putExtra("colorIndex", colorIndex);
			startActivityForResult(intent, 1010);
			break;
		case R.id.howToScan:
			isViewedInstruction = true;
			startActivity(new Intent(this,HowToScanActivity.class));
			break;
		// Picks the last entry of this item's records; with none left, the button just hides
		// itself.
		case R.id.btnDeleteLastScreen:
			int numberOfRecords = myRecords.getRecords().size();
			int lastItemPos = numberOfRecords-1;
			if(lastItemPos<0){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						btnDeleteLastScreen.setVisibility(View.GONE);
					}
				});
				break;
			}
			RecordModel lastRecord = myRecords.getRecords().get(lastItemPos);
			// The record is highlighted first, and the confirmation popup decides whether it is
			// actually deleted.
			highlightRecord(lastRecord);
			performDeleteRecord(lastRecord);
			break;
		// With a new collection the items editor is opened before this screen finishes; the zero
		// transition removes the closing animation.
		case R.id.btnDone:
			if(isNewCollection){
				Intent itemsEditorIntent = new Intent(this,ItemsEditorActivity.class);
				startActivity(itemsEditorIntent);
			}
			finish();
			overridePendingTransition(0, 0);
			break;
		default:
		    super.clickHandler(view);
			break;
		}
	}

	/**
	 * Resets every line's width, widens the one whose record equals currRecord to 3, and redraws
	 * from the existing holders without rebuilding them.
	 */
	private void highlightRecord(RecordModel currRecord) {
		for (SpectrumHolderModel model : spectrumHolderModels) {
			model.resetWidth();
			if(model.getRecord().equals(currRecord)){
				model.setWidth(3);
			}
		}
		drawChart(false,false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result from the calibration screen, success or not, allows calibration to be started
		// again.
		if (requestCode == 1001) {
			isCalibrating = false;
		} else if(requestCode == 1009){  // edit collection
			if(resultCode == 1000){
				setResult(1000);
				finish();
			} 			
		} else if(requestCode == 1010){  // edit item
			// Result 1010 from the item editor closes this screen and passes 1010 on; result 1009
			// refreshes the item here and reports 1011 to the caller.
			if(resultCode == 1010){
				setResult(1010);
				finish();
			} else if(resultCode == 1009){
				updateItem();
				setResult(1011);
			}
		} else {			
			super.onActivityResult(requestCode, resultCode, data);
		}
	}



	/**
	 * Refreshes the item name and photo on screen from the workshop model, saves the model, then
	 * copies the name and photo onto the entry with the same id in the collection's item list.
	 */
	private void updateItem() {

		// update UI
		itemName.setText(this.workshopModel.getEnumItemModel().getName());
		String photoUrl = this.workshopModel.getEnumItemModel().getPhoto();
		ImageFetcher.fetch(this, photoUrl, itemImage,R.drawable.home_default_icon, R.drawable.home_default_icon);
		
		// update model
		WorkshopModel model = this.workshopModel;
		model.setEnumItemModel(workshopModel.getEnumItemModel());
		model.save(this);
		
		// update model in model list
		List<EnumItemModel> enumItemModels = workshopModel.getEnumModel().getEnumItemModels();
		// Entries are matched by id, so the list entry gets the new name and photo even when it is
		// a different object from the edited item.
		for (EnumItemModel enumItemModel : enumItemModels) {
			if(enumItemModel.getId().equals(workshopModel.getEnumItemModel().getId())){ // found the model
				enumItemModel.setName(workshopModel.getEnumItemModel().getName());
				enumItemModel.setPhoto(workshopModel.getEnumItemModel().getPhoto());
			}
		}
		
		
	}

	private void doScan() {
		// Checks run in this order: Bluetooth, device connection, a scan already running, location
		// permission, and the per-item limit; each failure returns before any timeout is
		// requested.
		if(!hasBT()){
			scanningView.setVisibility(View.GONE);
			ScioConnectionUtils.showNoBlueToothError(this, additionalTop,getPrefs().getBTDeviceName(), SelectDeviceActivity.class);
			return;
		}
		if (!isConnected()) {
			scanningView.setVisibility(View.GONE);
			log.d("do scan ignore: not connected");
			return;
		}
		
		if(isWorking()){
			log.d("do scan ignored: working");
			return;
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ScioConnectionUtils.showNoLocationPermission(this, additionalTop);
			return;
		}
		// check if limit reached
		for (SampleModel sample : workshopModel.getSamples()) {
			if(sample.getId()!=null && sample.getId().equals(workshopModel.getEnumItemModel().getId())) { // found current sample
				RecordsModel recordsModel = sample.getRecordsModel();
				if(recordsModel.getRecords().size()>=10){ // limit reached
					MessagePopup pup = new MessagePopup(this, MessagePopup.Type.OK,getBaseView());
					pup.displayX();
					pup.setOkOnClick(null);
					pup.setCancelOnClick(null);
					pup.setTitle(R.string.workshop_max_scans_title);
					pup.setMessage(R.string.workshop_max_scans_message);
					pup.show();
					return;
				}
			}
		}
		
		// A timeout is requested from the base class before scanning; every handler outcome below
		// clears it with clearScioTimoutAll.
		requestScioTimout(1);
		
		if(messagePopup!=null && messagePopup.isShowing()){  // close previous if needed
			messagePopup.dismiss();
			messagePopup = null;
		}

		// A previous message popup is closed first so it does not cover the scanning view.
		performScan();
	}

	private void performScan() {
		// When calibration is needed the calibration screen opens instead of a scan; a repeat call
		// while it is open only clears the working flag.
		if(isCalibrateNeeded()!= CalibrateStatus.NO_NEED){
			if(isCalibrating){
				log.d("Already calibrating. doing nothing.");

				setWorking(false);
				return;
			}
			isCalibrating = true;
			startCalibrate();
			log.d("startCalibrate performScan " + isCalibrateNeeded());
			return;
		}

		// From here until drawChart finishes or an error resets the screen, isWorking stays true
		// and doScan ignores further presses.
		setWorking(true);
		showBlockContent(true,false);
		if (errorTooltip!=null) chartView.removeView(errorTooltip);
		scanningView.setVisibility(View.VISIBLE);
		spinnerAnimation.setEnterFadeDuration(500);
		spinnerAnimation.setExitFadeDuration(500);
		spinnerAnimation.start();
		viewById(R.id.stopPointing).setVisibility(View.INVISIBLE);
		// The status text cycle restarts at the first step for every scan.
		processTextIndex = 0;
		changeProcessText();
		// Send and receive times are stored for the bt_milsec_duration value of the scan event.
		analyticsPrefs.setBTSend(System.currentTimeMillis());
		scanTime = System.currentTimeMillis();

		getScioDevice().scan(new ScioDeviceScanHandler() {
			@Override
			public void onLightOff() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Shown when the device light turns off, telling the user the sample can
						// be moved away, together with the result-ready sound.
						viewById(R.id.stopPointing).setVisibility(View.VISIBLE);
						SoundUtils.getInstance().playResultReadySound(ItemEditorActivity.this);
					}
				});
			}

			@Override
			public void onSuccess(final ScioReading reading) {

				// A worker thread is used because addNewRecord makes its upload call synchronously
				// and must not block the UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Turns the start time stored in performScan into the device round-trip
						// duration.
						scanTime = System.currentTimeMillis() - scanTime;
						clearScioTimoutAll();
						analyticsPrefs.setBTReceived(System.currentTimeMillis());

						// The reading is kept in fields because prepareJson, called from
						// addNewRecord, reads them when building the request.
						sampleDark = reading.getDarkSample();
						sample = reading.getSample();
						sampleDateTime = DateUtils.getNow();
						sampleGradient = reading.getSampleGradient();

						addNewRecord();
					}
				}).start();
			}

			@Override
			public void onNeedCalibrate() {
				clearScioTimoutAll();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Opens calibration directly from the device's request; the reset inside
						// startCalibrate clears the scanning view.
						startCalibrate();
						log.d("startCalibrate onNeedCalibrate" + isCalibrateNeeded());
					}
				});
			}
			
			@Override
			public void onError() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Errors and timeouts are handled the same way: clear the scanning state
						// and show the timeout message.
						resetScreen();
						clearScioTimoutAll();
						showScioTimeout();
					}
				});
			}

			@Override
			public void onTimeout() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						resetScreen();
						clearScioTimoutAll();
						showScioTimeout();
					}
				});
			}
		});
	}

	/**
	 * Shows the current status text and schedules the next one two seconds later; starting at
	 * index 0, the texts appear at 0, 2 and 4 seconds and the chain then stops, or stops sooner if
	 * the activity is no longer active.
	 */
	private void changeProcessText() {
		if (!isActivityActive()) return;
		if(processTextIndex >= PROCESS_TEXT.length) return;
		int resId = PROCESS_TEXT[processTextIndex];
		txtProcessText.setText(resId);
		processTextIndex++;
		if (processTextIndex < PROCESS_TEXT.length) txtProcessText.postDelayed(new Runnable() {
			@Override
			public void run() {
				changeProcessText();
			}
		}, 2000L);
	}

	@SuppressWarnings("deprecation")
	private void addNewRecord() {
		clearScioTimoutAll();
		RecordModel record = new RecordModel();
		record.setCollectionId(workshopModel.getCollectionModel().getId());
		record.setBatchId(UUID.randomUUID().toString());
		RecordAttributeModel recordAttR = new RecordAttributeModel();

		ArrayList<CollectionAttributeModel> attributes = workshopModel.getCollectionModel().getAttributes();
		// The collection must have at least one attribute; the first one holds the item name, so
		// each record is tagged with the item it was scanned for.
		recordAttR.setCollectionAttributeId(attributes.get(0).getId());
		recordAttR.setValue(workshopModel.getEnumItemModel().getName());
		record.addAttribute(recordAttR);

		JSONObject json = new JSONObject();

		// errorType is reset here so an error from a previous scan is not reported with this one.
		errorType = "none";
		boolean allok = false;

		try {
			prepareJson(record, json);

			// Times only the blocking newRecord call, which returns the parsed server response on
			// this thread.
			serverTime = System.currentTimeMillis();
			BaseServerResponse response = new ServerAPI(
					ConsumerModelParser.getInstance()).newRecord(getApplicationContext(),
																record.getCollectionId(), json);
			serverTime = System.currentTimeMillis()-serverTime;
			xRequestId = response.getxRequestId();
			analyticsPrefs.setResultReceived(System.currentTimeMillis());
			// The response is checked in this order: unauthorized, error, failure, then success;
			// only the success branch sets allok.
			if (response.isUnAuthorized()) {
				log.d("unauthorized");
				performLogout();
			} else if (response.isError()) {
				final BaseErrorModel errorModel = (BaseErrorModel) response.getModel();
				// A 422 means the server rejected the sample itself, so it is counted as a sample
				// error and routed to showScanError, which may show an inline tooltip rather than
				// a popup.
				if (response.getCode() == 422) {
					log.d("scan error 422 - " + errorModel);
					analyticsPrefs.incSampleErrorNum();
					showScanError(getString(R.string.failed_to_add_scan_title), errorModel);
				} else {
					log.d("server error");
					analyticsPrefs.incUploadErrorNum();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							resetScreen();
							messagePopup = ErrorUtils.showServerError(ItemEditorActivity.this,
									getString(R.string.failed_to_add_scan_title), null, errorModel, false);
						}
					});
				}
			} else if (response.isFail()) {
				Crashlytics.logException(new ServerApiException(response));

				log.d("server error");
				analyticsPrefs.incUploadErrorNum();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						resetScreen();
						messagePopup = ErrorUtils.showGeneralError(ItemEditorActivity.this,
								getString(R.string.failed_to_add_scan_title), null, false);
					}
				});
			} else {
				// The new record takes this item's colour and name and is appended to the item
				// list, the total list and the workshop records before the model is saved.
				RecordModel newRecord = (RecordModel) response.getModel();
				newRecord.setInternalColor(C.Workshop.COLORS[colorIndex]); // set color
				newRecord.setSampleName(workshopModel.getEnumItemModel().getName()); // set name
				myRecords.add(newRecord); // add to my samples
				totalRecords.add(newRecord); // add to total records
				workshopModel.getRecordsModel().getRecords().add(newRecord); // add to records
				workshopModel.save(this);
				// The UI update runs through handleChanged, so any trained models of the
				// collection are deleted on the server before the chart is redrawn with the new
				// record.
				handleChanged(new Runnable() {
					@Override
					public void run() {
						btnDeleteLastScreen.setVisibility(View.VISIBLE);
						showLoading(false);
						scanCount.setText(String.valueOf(myRecords.getRecords().size()));
						setTooltipText();
						drawChart(true, true);
					}
				});
				
				log.d("response ok");
				allok = true;
			}
		} catch (Exception e) {
			log.e("failed to post analyze to server", e);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					resetScreen();
					messagePopup = ErrorUtils.showGeneralError(ItemEditorActivity.this,
							getString(R.string.failed_to_add_scan_title), null);
				}
			});
		}
		// This cleanup runs after every path; on success the working flag stays set and is cleared
		// when drawChart finishes, while on failure it is cleared here.
		final boolean allok2 = allok;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				btnDeleteLastScreen.setVisibility(View.VISIBLE);
				showLoading(false);
				if(!allok2){
					setWorking(false);
					log.w("something went wrong");
				}
			}
		});
		// A scan event is built for every upload attempt, successful or not.
		reportToAnalyticsScanned();
	}

	/**
	 * Fills json with the batch id, device and time data, location, the raw reading strings, the
	 * white-reference strings stored in device preferences and the typed record attributes.
	 */
	private void prepareJson(RecordModel record, JSONObject json) throws JSONException {
		Prefs prefs = getPrefs();
		ScioDevicePreferences devicePreferences = new ScioDevicePreferences(this);
		String sampleWhite = devicePreferences.getWhiteReferenceSample();
		String sampleWhiteDark = devicePreferences.getWhiteReferenceDarkSample();
		String sampleWhiteGradient = devicePreferences.getWhiteReferenceSampleGradient();

		json.put("batch_id", record.getBatchId());
		json.put("device_id", prefs.getSCiOId()); // local scio id
		json.put("sampled_at", sampleDateTime); // date time sampled
		json.put("sampled_white_at", DateUtils.asISODate(devicePreferences.getWhiteReferenceTimestamp())); // white reference date time sampled
		json.put("scio_edition", "scio_edition");
		json.put("collection_id", record.getCollectionId());

		Location lastKnwonLocation = LastLocationService.getLastKnownLocation();
		JSONObject locationObj = LastLocationService.getLocationJSONObject(LastLocationService.getLastKnownAddress(), lastKnwonLocation);
		json.put("mobile_GPS", locationObj);
		json.put("mobile_mac_address", Utils.getMACAddress(getApplicationContext()));

		json.put("sample", sample);
		json.put("sample_dark", sampleDark);
		json.put("sample_white", sampleWhite);
		json.put("sample_white_dark", sampleWhiteDark);

		// Gradient fields are sent only when the reading carried a gradient, and then the stored
		// white-reference gradient goes with them.
		if (sampleGradient != null) {
			json.put("sample_gradient", sampleGradient);
			json.put("sample_white_gradient", sampleWhiteGradient);
		}
		json.put("i2s_tag_config", getScioDevice().getImage2SpecTag());



		JSONArray attr = new JSONArray();
		// Attributes with a null or empty value are left out; the rest are typed by the matching
		// collection attribute, so a boolean becomes true only when its text equals the localized
		// yes string, and a numeric value that cannot be read as a number is skipped.
		for (RecordAttributeModel recordAttr : record.getAttributeModels().values()) {
			if (recordAttr.getValue() == null || "".equals(recordAttr.getValue())) continue;
			JSONObject attrObj = new JSONObject();
			attrObj.put("collection_attribute_id", recordAttr.getCollectionAttributeId());
			CollectionModel collectionModel = workshopModel.getCollectionModel();
			CollectionAttributeModel collAttr = collectionModel.getInternalAttributesMap().get(recordAttr.getCollectionAttributeId());
			String value = recordAttr.getValue();
			if (collAttr==null) {
				attrObj.put("value", value);
			} else if (collAttr.isBoolean()) {
				String strValue = recordAttr.getValue();
				if(strValue==null) continue;
				attrObj.put("value", strValue.equals(getString(R.string.boolean_yes)));
			} else if (collAttr.isNumeric()) {
				Float valueNum = recordAttr.getValueAsNumber();
				if(valueNum==null) continue;
				attrObj.put("value", valueNum);
			} else if(collAttr.isDate() || collAttr.isDatetime()) {
				attrObj.put("value", value);
			} else {
				attrObj.put("value", value);
			}
			attr.put(attrObj);
		}
		json.put("attributes", attr);

		log.d("new record json:\n" + json);
	}

	/**
	 * Returns the screen to idle: timeouts cleared, pointer hint hidden, spinner stopped, scanning
	 * view gone, working and loading cleared, and content unblocked.
	 */
	private void resetScreen() {
		clearScioTimoutAll();
		viewById(R.id.stopPointing).setVisibility(View.INVISIBLE);
		spinnerAnimation.stop();

		scanningView.setVisibility(View.GONE);
		setWorking(false);
		showLoading(false);
		showBlockContent(false);
	}

	/**
	 * Request code 1001 is what onActivityResult uses to clear isCalibrating once the calibration
	 * screen closes.
	 */
	private void startCalibrate() {
		SoundUtils.getInstance().playCalibrationNeededSound(this);

		resetScreen();
		Intent i = new Intent(this, CalibrateActivity.class);
		i.putExtra("analytics.from.screen", "take_sample");
		startActivityForResult(i, 1001);
	}

	private void performLogout() {
		// Posted to the UI thread because addNewRecord calls this from its worker thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Utils.performLogout(getApplicationContext());
			}
		});
	}

	/**
	 * Wraps a bare error type in an ErrorFacetModel so both overloads share the tooltip building.
	 */
	private void addErrorTooltip(String type) {
		ErrorFacetModel errorFacetModel = new ErrorFacetModel();
		errorFacetModel.setErrorType(type);
		addErrorTooltip(errorFacetModel);
	}

	private void addErrorTooltip(ErrorFacetModel errorFacetModel) {
		String title = null;
		String content = null;

		String type = errorFacetModel.getErrorType();
		// Two names map to each message, one from each naming scheme in use; any other type,
		// including an unknown one, gets the generic title and content.
		switch (type) {
			case "InvalidScan":
			case "low_signal": {
				title = getActivity().getString(R.string.result_error_weak_signal);
				content = getActivity().getString(R.string.result_error_weak_signal_content);
				break;
			}
			case "SampleHighAmbient":
			case "high_ambient": {
				title = getActivity().getString(R.string.result_error_high_signal);
				content = getActivity().getString(R.string.result_error_high_signal_content);
				break;
			}
			case "low_confidence": {
				title = getActivity().getString(R.string.result_error_low_confidence);
				content = getActivity().getString(R.string.result_error_low_confidence_content);
				break;
			}
			case "novelty":
			case "outlier": {
				title = getActivity().getString(R.string.result_error_outlier);
				content = getActivity().getString(R.string.result_error_outlier_content);
				break;
			}
			default: {
				title = getActivity().getString(R.string.result_error_unknown);
				content = getActivity().getString(R.string.result_error_unknown_content);
				break;
			}

		}


		TooltipFacetModel error = new TooltipFacetModel(TooltipFacetModel.TooltipType.ERROR);
		error.setContent(new Pair<String, String>(content, null), null);
		error.setTitle(title);

		errorTooltip = new TooltipFacetView(getActivity());
		errorTooltip.setData(error);

		// Index 0 places the tooltip above the chart inside the chart container.
		chartView.addView(errorTooltip, 0);

	}

	private void showScanError(final String title, final BaseErrorModel errorModel) {
		// errorType is set on the calling worker thread before the UI work is posted, so the scan
		// event sent right after sees it; only the two listed types keep their own name, and every
		// other type is reported as network_connectivity.
		if("SampleHighAmbient".equals(errorModel.getErrorType())
				|| "InvalidScan".equals(errorModel.getErrorType())){
			errorType = errorModel.getErrorType();
		} else {
			errorType = "network_connectivity";
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only these two types get an inline tooltip; other errors show the server message
				// in a popup when there is one, and a general error popup otherwise.
				if("SampleHighAmbient".equals(errorModel.getErrorType())
						|| "InvalidScan".equals(errorModel.getErrorType())){ // shows tooltip error
					addErrorTooltip(errorModel.getErrorType());
				} else {
					if (errorModel.getErrorMessage() != null) {
						messagePopup = ErrorUtils.showServerError(ItemEditorActivity.this,
								title, null, errorModel, false);
					} else {
						messagePopup = ErrorUtils.showGeneralError(ItemEditorActivity.this,
								title, null, false);
					}
				}
				resetScreen();
			}
		});
	}

	/**
	 * Builds the scan event and clears the first-applet-scan flag.
	 */
	private void reportToAnalyticsScanned() {		
		reportScannedEvent();
		analyticsPrefs.setFirstAppletScan(false);
	}
	
	private void reportScannedEvent() {
		BaseAnalyticsEvent evt = new BaseAnalyticsEvent("Scanned");
		evt.setValue("button", "scan_screen_button");
		ScioDevicePreferences devicePreferences = new ScioDevicePreferences(this);
		Long ts = devicePreferences.getWhiteReferenceTimestamp();
		// A timestamp of -1 means no white reference is stored, so the minutes value is omitted;
		// otherwise it is whole minutes by integer division, so 150000 ms becomes 150 s and then 2
		// minutes.
		if(ts!=-1){
			long timeFromCalibration = System.currentTimeMillis()-ts;
			timeFromCalibration=timeFromCalibration/1000;
			timeFromCalibration=timeFromCalibration/60;
			evt.setValue("minutes_from_last_calibration", timeFromCalibration);
		}
		
		
		evt.setValue("number_of_samples_since_last_calibration", devicePreferences.getNumberOfScansSinceLastCalibration());
	
		if(getScioDevice()!=null){
			// Temperature, signal strength and battery values are added only when a device object
			// is available, and battery values only when the device reports a battery.
			TemperatureResponseCommandHandler.DeviceTemperature lastTemperature = getScioDevice().getLastTemperature();
			evt.setValue("temp_temp_sensor", lastTemperature.getChipTemperature());
			evt.setValue("temp_aptina", lastTemperature.getAptinaTemperature());
			evt.setValue("temp_sample", lastTemperature.getObjectTemperature());
			
			evt.setValue("ble_RSSI", getScioDevice().getRemoteRssi());
			if(getScioDevice().getScioInternalBattery() != null){
				evt.setValue("battery_state_of_charge", getScioDevice().getScioInternalBattery().getChargePercent());
		        evt.setValue("battery_health_percentage", getScioDevice().getScioInternalBattery().getHealthPercent());
		        evt.setValue("battery_state_of_health_status", getScioDevice().getScioInternalBattery().getHealthStatus());
		        evt.setValue("battery_charging_status", getScioDevice().getScioInternalBattery().getChargingStatus().name());			
			}
		}
		
		evt.setValue("bt_milsec_duration", (analyticsPrefs.getBTReceived() - analyticsPrefs.getBTSend()));
		evt.setValue("mobile_RSSI", NetworkUtils.getMobileRssi(this));
		evt.setValue("mobile_network_type", NetworkUtils.getMobileNetworkType(this));
		evt.setValue("error_type", errorType);
		// Response time runs from the scan press to the result, and it is also added to a running
		// total in analyticsPrefs.
		long responseTime = analyticsPrefs.getResultReceived()-analyticsPrefs.getScannedPressed();
		analyticsPrefs.incResTime(responseTime);
		evt.setValue("response_time", responseTime);
		
		evt.setValue("scan_time", scanTime);
		evt.setValue("server_time", serverTime);
		evt.setValue("x_request_id", xRequestId);
		evt.setValue("instructions_viewed", isViewedInstruction ? "viewed":"not_viewed");
		evt.setValue("applet_name", "mini_applet_item");
	}

	/**
	 * Sets up an unlabeled white line chart with pinch zoom, a double tap that resets the zoom,
	 * and a two-stage tap handler.
	 */
	private void initChartView(){

		chart.getLegend().setEnabled(false);
		chart.getXAxis().setEnabled(true);
		YAxis leftAxis = chart.getAxisLeft();
		chart.getAxisRight().setEnabled(false);
		leftAxis.setEnabled(true);

		chart.getAxisLeft().setDrawLabels(false);
		chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

		chart.getAxisRight().setDrawLabels(false);
		chart.getXAxis().setDrawLabels(false);
		chart.getLegend().setEnabled(false);

		chart.setDescription(null);
		chart.setNoDataText("");

		chart.setBackgroundColor(Color.WHITE);
		chart.setDrawBorders(false);
		chart.setDrawGridBackground(false);

		chart.animateX(1000);
		chart.setPinchZoom(true);

		chart.setOnChartGestureListener(new OnChartGestureListenerAdapter() {
			@Override
			public void onChartDoubleTapped(MotionEvent me) {
				chart.fitScreen();
			}
		});

		chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {

			@Override
			public void onValueSelected(Entry e, Highlight h) {
				// Only the current item's lines react to a tap, matched by sample name; others'
				// lines are ignored before any highlight or popup.
				SpectrumHolderModel dataObject = (SpectrumHolderModel)e.getData();
				if(!dataObject.getRecord().getSampleName().equals(workshopModel.getEnumItemModel().getName())){ // ignore others
					return;
				}
				// Every line is reset to its default width, the tapped line is widened to 3, and
				// the chart is redrawn from the existing holders before the popup listener runs.
				for (SpectrumHolderModel model : spectrumHolderModels) {
					model.resetWidth();
				}
				dataObject.setWidth(3);
				drawChart(false, false);
				if (onChartValueSelectedListener != null)
					onChartValueSelectedListener.onValueSelected(e, h);
			}

			@Override
			public void onNothingSelected() {
				log.d("nothing selected");
				for (SpectrumHolderModel model : spectrumHolderModels) {
					model.resetWidth();
				}
				chart.invalidate();
				if (onChartValueSelectedListener != null)
					onChartValueSelectedListener.onNothingSelected();
			}
		});
		onChartValueSelectedListener = new OnChartValueSelectedListener() {

			@SuppressLint("StringFormatInvalid")
			@Override
			public void onValueSelected(Entry e, Highlight h) {
				if(popup!=null && popup.isShowing()) {
					return;
				}
				SpectrumHolderModel dataObject = (SpectrumHolderModel)e.getData();
				final RecordModel rm = dataObject.getRecord();
				// The popup opens only for records of the current collection, and not while
				// another popup is already showing.
				if(!rm.getCollectionId().equals(workshopModel.getCollectionModel().getId())){
					return;
				}
				
				popup = new GraphSelectPopup(getActivity(), chart);
				popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
						// Closing the popup drops the highlight, redraws the lines and unblocks
						// the content.
						for (SpectrumHolderModel model : spectrumHolderModels) {
							model.resetWidth();
						}
						drawChart(false,false);
						if (onChartValueSelectedListener != null) onChartValueSelectedListener.onNothingSelected();
						showBlockContent(false);
					}
				});
				popup.setRecordName(getString(R.string.record_number, rm.getInternalName()))
						.setRecordColor(dataObject.getColor()).setOnDeleteClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Delete from the popup goes through the same confirmation as the
						// delete-last button.
						performDeleteRecord(rm);
					}
				}).show();
			}

			@Override
			public void onNothingSelected() {
				log.d("chart view nothing selected");
			}

		};
	}

	@SuppressLint("StringFormatInvalid")
	private void performDeleteRecord(final RecordModel record) {
		log.d("perform delete");
		new MessagePopup(getActivity(), MessagePopup.Type.OK,getTitleBarView()).setTitle(R.string.workshop_item_editor_delete_last_scan_title)
		.setMessage(getString(R.string.workshop_item_editor_delete_last_scan_message,getString(R.string.record_number,record.getInternalName()))).setDefaultCancel()
		.setOkButtonText(getString(R.string.workshop_item_editor_delete_last_ok_button)).setOkOnClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteRecord(record);
			}
		}).show();
	}

	private void deleteRecord(final RecordModel record) {
		// Deletes the record on the server in the background; only after success does
		// handleChanged remove server models and then the local copies.
		showLoading(true);
		ServerAsyncTask.execute(new CPAsyncTask(this,getString(R.string.workshop_items_editor_failed_to_delete_scan)) {

			@Override
			protected BaseServerResponse doInBackground(Void... params) {
				return new ServerAPI(ConsumerModelParser.getInstance()).deleteRecord(getApplicationContext(), record.getId());
			}

			@Override
			protected void onSuccess(BaseServerResponse response) {
				handleChanged(new Runnable() {
					@Override
					public void run() {
						// The record leaves the item list, the total list and the workshop
						// records, and the model is saved even if the screen is no longer active;
						// only the view updates are skipped then.
						myRecords.getRecords().remove(record);
						totalRecords.getRecords().remove(record);
						workshopModel.getRecordsModel().getRecords().remove(record);
						workshopModel.save(ItemEditorActivity.this);
						if(!isActivityActive()) return;
						if(myRecords.getRecords().isEmpty()){
							btnDeleteLastScreen.setVisibility(View.GONE);
						}

						scanCount.setText(String.valueOf(myRecords.getRecords().size()));
						drawChart(true,true);
					}
				});

			}

			@Override
			protected void onPostExecute() {
				if(!isActivityActive()) return;
				showLoading(false);
			}
		});
	}

	/**
	 * Every change to the records runs through here. If the collection has models on the server,
	 * they are deleted first, one at a time, and nextStep runs only after the last succeeds. When
	 * the model lookup fails or returns no usable response, nextStep never runs. For deletes, that
	 * means the local lists keep the record.
	 */
	private void handleChanged(final Runnable nextStep) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The collection's local model count decides whether the server models must be
				// removed before the change is applied.
				if(workshopModel.getCollectionModel().getNumberOfModels()>0){ // has model- need to delete first
					deleteModel(workshopModel.getCollectionModel(),nextStep);
				} else {
					// On the UI thread this runs nextStep at once.
					runOnUiThread(nextStep);
				}
			}
		});
	}

	/**
	 * Delete model from server
	 */
	private void deleteModel(@NonNull final CollectionModel collectionModel, final Runnable nextStep) {
		// This overload only fetches the model list; the delete itself happens in the
		// three-argument overload called from getModels.
		getModels(collectionModel, nextStep);
	}

	/**
	 * A null response, an error, a failure and an unauthorized response each end the flow without
	 * running nextStep. The first model returned is deleted, and the rest follow while the
	 * collection's count stays above zero.
	 */
	private void getModels(@NonNull final CollectionModel collectionModel, final Runnable nextStep) {
		showLoading(true);

		ServerAsyncTask.execute(new ServerAsyncTask() {

			@Override
			protected BaseServerResponse doInBackground(Void... params) {
				return new ServerAPI(ConsumerModelParser.getInstance()).getModels(ItemEditorActivity.this, collectionModel.getId());
			}

			@Override
			protected void onPostExecute(BaseServerResponse response) {
				// A closed screen stops the chain here, and nextStep does not run.
				if (!isActivityActive()) {
					showLoading(false);
					return;
				}

				if (response == null) {
					showLoading(false);
					// The general error's button closes this screen.
					ErrorUtils.showGeneralError(ItemEditorActivity.this,
							getString(R.string.failed_to_update_applet_title), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									finish();
								}
							});
					return;
				} else if (response.isError()) {
					showLoading(false);
					BaseErrorModel errorModel = (BaseErrorModel) response.getModel();
					messagePopup = ErrorUtils.showServerError(ItemEditorActivity.this,
							getString(R.string.failed_to_update_applet_title), null, errorModel);
					return;
				} else if (response.isUnAuthorized()) {
					Utils.performLogout(ItemEditorActivity.this);
					return;
				} else if (response.isFail()) {
					Crashlytics.logException(new ServerApiException(response));
					showLoading(false);
					messagePopup = ErrorUtils.showGeneralError(ItemEditorActivity.this,
							getString(R.string.failed_to_update_applet_title), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									finish();
								}
							});
					return;
				}

				ModelsNameModel models = (ModelsNameModel) response.getModel();

				if (models.getRecords().size() > 0) {

					// Only the first model returned is deleted per round; the three-argument
					// deleteModel asks for the list again while the count is still above zero.
					deleteModel(collectionModel, models.getRecords().get(0).getModelId(),nextStep);
				} else {
					// An empty list runs nextStep even if the local count says models remain.
					runOnUiThread(nextStep);
				}

				showLoading(false);
			}
		});
	}

	/**
	 * Deletes one model; on success it lowers the local count, copies the new count to the
	 * matching collection in the workshop's collection list, and saves. A count of 2 becomes 1 and
	 * fetches the list again, and the next delete brings it to 0 and runs nextStep.
	 */
	private void deleteModel(final CollectionModel collectionModel, final String modelId, final Runnable nextStep) {
		showLoading(true);
		ServerAsyncTask.execute(new CPAsyncTask(this,getString(R.string.failed_to_update_applet_title)) {

			@Override
			protected BaseServerResponse doInBackground(Void... params) {
				return new ServerAPI(ConsumerModelParser.getInstance()).deleteModel(ItemEditorActivity.this, modelId);
			}

			@Override
			protected void onSuccess(BaseServerResponse response) {
				collectionModel.setNumberOfModels(collectionModel.getNumberOfModels()-1);
				for (CollectionModel collModel : workshopModel.getCollectionsModel().getCollections()) {
					if(collModel.equals(collectionModel)){
						collModel.setNumberOfModels(collectionModel.getNumberOfModels());
						break;
					}
				}
				workshopModel.save(ItemEditorActivity.this);
				if (collectionModel.getNumberOfModels() > 0) {
					getModels(collectionModel, nextStep);
				} else {
					runOnUiThread(nextStep);
				}
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				showLoading(false);
				// When the task produced its own popup, the previous message popup is closed and
				// the task's popup takes its place, so the next scan or pause closes it.
				if(getPopupWindow()!=null){
					dismissPopup();
					messagePopup = getPopupWindow();
				}
			}
		});
	}

	/**
	 * loading shows the progress overlay during the work; reloadData rebuilds the line holders
	 * from totalRecords, while false redraws the existing holders, for example after a width
	 * change.
	 */
	private void drawChart(final boolean loading, final boolean reloadData) {
		// Drawing is skipped while the chart container is hidden.
		if(chartView.getVisibility()!= View.VISIBLE){
			log.d("draw chart ignore - chart not visible");
			return;
		}
		scanningView.setVisibility(View.GONE);
		spinnerAnimation.stop();
		log.d("draw chart");
		Performance.start("drawChart", null);
		SimpleAsyncTask.execute(new SimpleAsyncTask<Void>() {
			private WaveLengthModel waveLengthModel = null;
			@Override
			protected void onPreExecute() {
				// The holder list is cleared on the UI thread before the background step refills
				// it, so a reload always starts from an empty list.
				if(reloadData) spectrumHolderModels.clear();
				if(loading) showLoading(true);
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				if(!reloadData){
					return null;
				}
				int records = totalRecords.getRecords().size();
				if(records==0){ // no records to display
					log.d("draw chart - no records");
					return null;
				}
				for (int i = 0; i < records; i++) {

					RecordModel record = totalRecords.getRecords().get(i);
					if(record==null){
						log.e("draw chart - record at position "+i+" is null - ignored");
						continue;
					}
					if(record.getSpectrum()==null){
						log.d("draw chart - record at position "+i+" spectru, is null - ignored");
						continue;
					}
					
					// The wavelength range comes from the first record that has a spectrum.
					if(waveLengthModel==null) waveLengthModel = record.getWaveLengths();
					SpectrumHolderModel spectrumModel = new SpectrumHolderModel();
					spectrumModel.setSpectrum(record.getSpectrum());
					spectrumModel.setRecord(record);
					// Lines are coloured by whether the record's sample name equals the current
					// item's name; with three records where only the last is this item's, that
					// last one is drawn black at width 2 and the other two grey.
					if(record.getSampleName().equals(workshopModel.getEnumItemModel().getName())){ // same
						spectrumModel.setColor(record.getInternalColor());
						if(i+1==records){ // last record
							spectrumModel.setWidth(2);
							spectrumModel.setColor(GRAPH_LAST_SCAN_COLOR);
						}
					} else { // other
						spectrumModel.setColor(GRAPH_OTHERS_COLOR);
					}
					spectrumHolderModels.add(spectrumModel);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Nothing is drawn once the activity is no longer active.
				if(!isActivityActive()) return;
				waveLengths = waveLengthModel;
				if (spectrumHolderModels!=null && spectrumHolderModels.size() > MAX_SPECTRUMS_TO_SHOW) { // too many to show
					log.d("on draw - empty chart");
					chart.clear();
					chart.invalidate();
				} else if (spectrumHolderModels == null || spectrumHolderModels.size() == 0) { // empty chart
					log.d("on draw - empty chart");
					chart.clear();
					chart.invalidate();
				} else {
					log.d("on draw - not empty chart");
					float startingWavelenth = 17;
					float wavelenthInteval = 1;
					if (waveLengths != null) {
						startingWavelenth += waveLengths.getStart();
						wavelenthInteval = waveLengths.getSteps();
					}

					// The minimum and maximum start at 0, so the y range always includes 0; values
					// from 0.2 to 1.5 give an axis from 0 to 1.65.
					int rSeriesSize = 0;
					float minValue = 0;
					float maxValue = 0;
					List<ILineDataSet> dataSets = new ArrayList<>();
					int size = spectrumHolderModels.size();
					if (size > MAX_SPECTRUMS_TO_ANIMATE) // to show lot of spectrums better use no animations
						chart.animateX(0);
					
					for (int i = 0; i < size; i++) {
						SpectrumHolderModel spectrumModel = spectrumHolderModels.get(i);
						if(spectrumModel==null){
							continue;
						}

						List<Entry> entries = new ArrayList<>();
						
						// Each spectrum is converted with MathUtils.raw and then MathUtils.process
						// before plotting.
						double[] processed = MathUtils.process(MathUtils.raw(spectrumModel.getSpectrum()));
						chart.getAxisRight().setEnabled(false);
						chart.getAxisRight().setDrawLabels(false);
						if(processed.length > rSeriesSize) {
							rSeriesSize = processed.length;
						}
						for (int j = 0; j < processed.length; j++) {
							float value = (float)processed[j];
							// Infinite values are skipped while the x index keeps counting, so the
							// line leaves out that point rather than shifting the ones after it.
							if(Float.isInfinite(value)){
								continue;
							}
							if (value < minValue) {
								minValue = value;
							}
							if (value > maxValue) {
								maxValue = value;
							}
							Entry entry = new Entry(j, value);
							// Each entry carries its holder, which is how a tap on the chart finds
							// the record behind the line.
							entry.setData(spectrumModel);
							entries.add(entry);
						}
						LineDataSet set = new LineDataSet(entries, i+"");
						set.setColor(spectrumModel.getColor());
						// The width set through highlightRecord or a tap is applied here.
						set.setLineWidth(spectrumModel.getWidth());
						
						set.setDrawCircles(false);
						set.setDrawHighlightIndicators(false);
						dataSets.add(set);
					}

					// x axis labels
					List<String> wavelenthList = new ArrayList<>();
					for (int i = 0; i < rSeriesSize; i++) // wavelengths
						wavelenthList.add((float) startingWavelenth + (wavelenthInteval * i) +"");

					// y axis min-max
					chart.getAxisLeft().setAxisMinimum(minValue * SPECTRUM_MIN_MAX_EXPAND);
					chart.getAxisLeft().setAxisMaximum(maxValue * SPECTRUM_MIN_MAX_EXPAND);
					// create LineData object
					LineData lineData = new LineData(dataSets);
					lineData.setDrawValues(false);
					chart.setData(lineData);
					chart.invalidate(); // refresh
					chart.setVisibility(View.VISIBLE);
					// A successful scan leaves the working state only here, once the chart has
					// data.
					setWorking(false);

				}
				if(loading) showLoading(false);
				
				log.d("draw chart - done");
				Performance.end("drawChart");
			}
		});
	}

	private void setupIntentParameters(){
		isNewCollection = getIntent().getBooleanExtra("isNewCollection",false);
		// The workshop model is shared through the repository under the key workshop; when it is
		// missing, onCreate closes the screen.
		workshopModel = (WorkshopModel) Repository.getInstance().get(this, "workshop");


	}

	/**
	 * Walks the workshop samples: the one with this collection's id and this item's name becomes
	 * myRecords, and every other sample's records go to otherRecords. colorIndex counts the
	 * samples before that match, so with samples A, B, C and the current item B it ends at 1, and
	 * with no match it equals the number of samples.
	 */
	private void prepareRecords(){
		boolean isMy = false;
		colorIndex = 0;
		List<SampleModel> records = workshopModel.getSamples();
		for (SampleModel model : records) {
			if (model.getCollectionId().equals(workshopModel.getCollectionModel().getId()) &&
					model.getName().equals(workshopModel.getEnumItemModel().getName())) {
				myRecords = model.getRecordsModel();
				if(myRecords==null){
					myRecords = new RecordsModel();
				}
				isMy = true;
			} else {
				otherRecords.getRecords().addAll(model.getRecordsModel().getRecords());
			}
			if(!isMy) colorIndex++;
		}
		// Others are added before this item's records, so this item's newest record ends up last
		// in totalRecords.
		totalRecords.getRecords().addAll(otherRecords.getRecords());
		totalRecords.getRecords().addAll(myRecords.getRecords());
	}

	/**
	 * With 0 records the first text shows, n records from 1 to 7 show text n, and 8 or more show
	 * the last.
	 */
	private void setTooltipText() {
		if(myRecords.getRecords().isEmpty()){
			tooltiText.setText(getString(scanTexts[0]));
		} else if(myRecords.getRecords().size()>=8) {
			tooltiText.setText(getString(scanTexts[7]));
		} else {
			tooltiText.setText(getString(scanTexts[myRecords.getRecords().size()]));
		}
	}

	private void initUI(){

        additionalTop = (LinearLayout) viewById(R.id.additionalTop);

		tooltiText = (FadingTextView) viewById(R.id.tooltiText);

		btnDeleteLastScreen = viewById(R.id.btnDeleteLastScreen);
		if (myRecords.getRecords().isEmpty()) {
			btnDeleteLastScreen.setVisibility(View.GONE);
		}
		// The background drawable is mutated before recolouring so the colour change stays on this
		// view and is not shared with other users of the same drawable.
		LayerDrawable layer = (LayerDrawable) viewById(R.id.itemView).getBackground();
		layer.mutate();
		GradientDrawable gdBg = (GradientDrawable) layer.findDrawableByLayerId(R.id.bg);
		// colorIndex must fall inside C.Workshop.COLORS for this lookup.
		gdBg.setColor(C.Workshop.COLORS[colorIndex]); // dynamic color change
		chartView = (LinearLayout) viewById(R.id.chartView);
		chart = (LineChart) viewById(R.id.chart);

		scanCount = (TextView) viewById(R.id.scanCount);
		itemName = (TextView) viewById(R.id.itemName);
		itemName.setText(workshopModel.getEnumItemModel().getName());
		itemImage = (ImageView) viewById(R.id.itemImage);
		String photoUrl = workshopModel.getEnumItemModel().getPhoto();
		ImageFetcher.fetch(this, photoUrl, itemImage, R.drawable.home_default_icon, R.drawable.home_default_icon);

		scanningView = viewById(R.id.scanningView);
		imgSpinner = (ImageView) viewById(R.id.imgSpinner);
		spinnerAnimation = (AnimationDrawable) imgSpinner.getBackground();
		txtProcessText = (TextView) viewById(R.id.txtProcessText);
		txtProcessText.setText("");
		// analyticsPrefs is created here, so scan and calibration code may use it only after
		// initUI has run.
		analyticsPrefs = new AnalyticsPrefs(getActivity());

		initChartView();
		// The chart is built only when there is at least one record to plot.
		if (totalRecords.getRecords().size() > 0) {
			drawChart(true, true);
		}
		if (!myRecords.getRecords().isEmpty()) {
			btnDeleteLastScreen.setVisibility(View.VISIBLE);
		}
		scanCount.setText(String.valueOf(myRecords.getRecords().size()));

		setTooltipText();

		View collectionView = viewById(R.id.collection);
		// A long press on the collection offers to delete the whole collection.
		collectionView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showMessagePopup(R.string.workshop_edit_collection_delete_title,
						R.string.workshop_edit_collection_delete_message,
						R.string.workshop_edit_collection_delete_ok_button,
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								deleteCollection();
							}
						}, null, true);
				return true;
			}
		});
		
		// automation users get an internal scan button
		if(getPrefs().getUserModel().isAutomationUser()){
			viewById(R.id.internalScanButton).setVisibility(View.VISIBLE);
			viewById(R.id.internalScanButton).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					doScan();
				}
			});
		}
		
	}
	
	private void deleteCollection() {
		// Blocks scanning while the collection is deleted on the server; success reports the
		// deletion, removes the collection from the workshop list, clears the current collection,
		// saves, and returns result 1000 with trigger gesture.
		setWorking(true);
		showLoading(true);
		SimpleAsyncTask.execute(new CPAsyncTask(this,getString(R.string.failed_to_delete_applet_title)) {
			
			@Override
			protected BaseServerResponse doInBackground(Void... params) {
				return new ServerAPI(ConsumerModelParser.getInstance()).
						deleteCollection(getApplicationContext(), workshopModel.getCollectionModel().getId());
			}
			
			@Override
			protected void onSuccess(BaseServerResponse response) {
				reportCollectionDeleted("gesture");
				workshopModel.getCollectionsModel().getCollections().remove(workshopModel.getCollectionModel());
				workshopModel.setCollectionModel(null);
				workshopModel.save(ItemEditorActivity.this);
				
				Intent resultData = new Intent();
				resultData.putExtra("trigger","gesture");
				setResult(1000, resultData);
				finish();
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				showLoading(false);
				setWorking(false);
				if(getPopupWindow()!=null){
					dismissPopup();
					messagePopup = getPopupWindow();
				}
			}
		});
	}

	@Override
	public void setupContextualSettings(){
		// Adds the workshop guide and Scio settings entries before the base class adds its own
		// entries.
		ContextualSettingsItem workshopGuideCSItem = new ContextualSettingsItem(R.drawable.menu_icon_feedback, getString(R.string.contexual_settings_workshop_guide), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new WorkshopWelcomePopup(ItemEditorActivity.this,getRootView(),false).show();
				// Opening the guide also records that it was watched for this collection.
				analyticsPrefs.setWorkshopGuideWatched(workshopModel.getCollectionModel(), true);
			}
		});
		getTitleBarView().addContextualSettingsItem(workshopGuideCSItem);
		getTitleBarView().addContextualSettingsItem(ContextualSettingsFactory.getScioSettingsItem(this));
		super.setupContextualSettings();
	}

	@Override
	protected boolean getIgnoreScioSampler() {
		// Returns true for the base class's sampler check.
		return true;
	}
	
	@Override
	protected boolean isKeepScreenOn() {
		// Keeps the screen on while this activity is shown.
		return true;
	}

	private void dismissPopup() {
		// Posted to the UI thread because device callbacks and lifecycle methods both call this.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(messagePopup!=null && messagePopup.isShowing()){  // close previous if needed
					messagePopup.dismiss();
					messagePopup = null;
				}
				if(popup!=null && popup.isShowing()) {
					popup.dismiss();
					popup = null;
				}
			}
		});

	}

	/**
	 * Gathers per-item scan statistics for a collection-deletion event.
	 */
	private void reportCollectionDeleted(String trigger) {
		List<SampleModel> samplesModel = workshopModel.getSamples();
		BaseAnalyticsEvent evt = new BaseAnalyticsEvent("delete applet event");
		evt.setValue("num_of_items", workshopModel.getEnumModel().getEnumItemModels().size());
		evt.setValue("num_of_total_scans", getTotalNumberOfScans(samplesModel));
		// The average uses integer division, so 7 scans over 2 items gives 3; with no samples it
		// is 0.
		evt.setValue("average_num_of_scans", samplesModel!=null && samplesModel.size()>0 ? getTotalNumberOfScans(samplesModel)/samplesModel.size():0);
		evt.setValue("max_num_of_scans", getMaximumNumberOfScans(samplesModel));
		evt.setValue("min_num_of_scans", getMinimumNumberOfScans(samplesModel));
		evt.setValue("num_of_images", getNumberOfItemsWithImage(workshopModel.getEnumModel()));
		evt.setValue("applet_image", StringUtils.isEmpty(workshopModel.getCollectionModel().getPhotoUrl())? "no_image":"has_image");
		evt.setValue("trigger", trigger);
	}

	private int getNumberOfItemsWithImage(EnumModel enumModel) {
		int itemsWithImage = 0;
		for (EnumItemModel item : enumModel.getEnumItemModels()) {
			if(!StringUtils.isEmpty(item.getPhoto())){
				itemsWithImage++;
			}
		}
		return itemsWithImage;
	}

	/**
	 * Returns -1 for an empty list, otherwise the largest record count of any sample.
	 */
	private int getMaximumNumberOfScans(List<SampleModel> sampleModels) {
		int max = -1;
		for (SampleModel sampleModel : sampleModels) {
			if(max < sampleModel.getRecordsModel().getRecords().size()){
				max = sampleModel.getRecordsModel().getRecords().size();
			}
		}
		return max;
	}

	/**
	 * Returns Integer.MAX_VALUE for an empty list, otherwise the smallest record count of any
	 * sample.
	 */
	private int getMinimumNumberOfScans(List<SampleModel> sampleModels) {
		int min = Integer.MAX_VALUE;
		for (SampleModel sampleModel : sampleModels) {
			if(min > sampleModel.getRecordsModel().getRecords().size()){
				min = sampleModel.getRecordsModel().getRecords().size();
			}
		}
		return min;
	}

	/**
	 * Sums the record counts of all samples; an empty list gives 0.
	 */
	private int getTotalNumberOfScans(List<SampleModel> sampleModels) {
		int result = 0;
		for (SampleModel sampleModel : sampleModels) {
			result+=sampleModel.getRecordsModel().getRecords().size();
		}
		return result;
	}

}
