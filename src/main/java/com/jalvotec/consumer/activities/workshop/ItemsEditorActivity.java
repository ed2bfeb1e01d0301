/*
 * Shows one workshop collection as a list of items (samples) with a line chart of their recorded
 * spectra, and runs the steps that build a model from them. The shared WorkshopModel is taken from
 * the Repository under "workshop" and saved back after each change, and nearly every method reads
 * its collection, enum, samples and records. On the first resume the screen fetches the enum, then
 * the records, then fills the chart and the list. Building chains server tasks: list models,
 * delete an existing one, create a new one, then poll the job every 3000 ms while a ViewFlipper
 * shows progress. Deleting records or items updates the local model on success and, when a model
 * exists, deletes it through a second list-then-delete chain.
 */
package com.jalvotec.consumer.activities.workshop;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalvotec.android.common.model.BaseErrorModel;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.Performance;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.common.utils.ViewUtils;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.android.serverconnection.ServerAsyncTask;
import com.jalvotec.common.adapters.OnChartGestureListenerAdapter;
import com.jalvotec.common.exceptions.ServerApiException;
import com.jalvotec.common.model.CollectionAttributeModel;
import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.common.model.CreateModelModel;
import com.jalvotec.common.model.EnumItemModel;
import com.jalvotec.common.model.EnumModel;
import com.jalvotec.common.model.JobStatusModel;
import com.jalvotec.common.model.ModelNameModel;
import com.jalvotec.common.model.ModelsNameModel;
import com.jalvotec.common.model.RecordModel;
import com.jalvotec.common.model.RecordsModel;
import com.jalvotec.common.model.SampleModel;
import com.jalvotec.common.model.SpectrumHolderModel;
import com.jalvotec.common.model.WaveLengthModel;
import com.jalvotec.common.settings.ContextualSettingsItem;
import com.jalvotec.common.ui.ImageFetcher;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.common.widgets.LabelButtonView;
import com.jalvotec.common.widgets.ShareHelper;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.activities.BaseScioAwareActivity;
import com.jalvotec.consumer.adapters.BaseAdapter;
import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;
import com.jalvotec.consumer.communication.CPAsyncTask;
import com.jalvotec.consumer.config.C;
import com.jalvotec.consumer.config.Global;
import com.jalvotec.consumer.logging.LogglyProvider;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.WorkshopModel;
import com.jalvotec.consumer.popups.GraphSelectPopup;
import com.jalvotec.consumer.popups.MessagePopup;
import com.jalvotec.consumer.popups.WorkshopWelcomePopup;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.utils.ErrorUtils;
import com.jalvotec.consumer.utils.MathUtils;
import com.jalvotec.consumer.utils.ShareUtils;
import com.jalvotec.consumer.utils.Utils;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ItemsEditorActivity extends BaseScioAwareActivity {

	private static final Logger log = Logger.getLogger(ItemsEditorActivity.class.getSimpleName());
	/**
	 * Request code handed to ShareHelper.share; onActivityResult matches it to clear the working
	 * and loading state once the share flow returns, whatever its result code.
	 */
	private static final int SHARE_REQUEST_CODE = 334;
	/**
	 * Cap on the rows the list reports while isSharing is true, so the captured share image holds
	 * at most three items.
	 */
	private static final int NUMBER_OF_ITEMS_TO_SHARE = 3;

	/**
	 * Child indexes passed to viewFlipper.setDisplayedChild: getModels shows STATE_CREATING_MODEL,
	 * a completed job shows STATE_MODEL_CREATED, and resetScreen returns to child 0 with a
	 * literal.
	 */
	private static final int STATE_MAIN = 0;
	private static final int STATE_CREATING_MODEL = 1;
	private static final int STATE_MODEL_CREATED = 2;

	private Animation slideInLeftAnimation;
	private Animation slideOutRightAnimation;
	private ViewFlipper viewFlipper;
	private LabelButtonView createModel;
	private ImageView imgSpinner;
	private AnimationDrawable spinnerAnimation;
	/**
	 * Set after the first fetchEnum in onResume, so later resumes repaint from the saved model
	 * instead of fetching again.
	 */
	private boolean isInitiated = false;
	/**
	 * Set when this screen hands off to another activity; the next onResume skips both fetching
	 * and repainting once, then clears it.
	 */
	private boolean isStartingNewActivity = false;
	private MessagePopup messagePopup;
	/**
	 * True only while the shareable view is being captured; the adapter reads it to hide edit
	 * icons and cap the row count.
	 */
	private boolean isSharing = false;
	/**
	 * Series currently drawn, one holder per record that has a spectrum; drawChart replaces the
	 * contents when reloading records, and the selection handlers change each holder's line width.
	 */
	private LinkedList<SpectrumHolderModel> spectrumHolderModels = new LinkedList<>();
	/**
	 * Second selection listener that the chart's own listener forwards to; it opens the
	 * GraphSelectPopup for the tapped record.
	 */
	private OnChartValueSelectedListener onChartValueSelectedListener;
	private WaveLengthModel waveLengths;
	private AnalyticsPrefs analyticsPrefs;
	private View tooltip;
	private View tooltipAnalyze;
	private LinearLayout chartView;
	private LineChart chart;
	private ListView itemsList;
	private WorkshopListAdapter adapter;
	private GraphSelectPopup popup;
	private WorkshopModel workshopModel;
	/**
	 * Saved across recreation so the launch intent's createItem request is acted on only once.
	 */
	boolean isOnCreateIntentProcessed = false;

	/**
	 * Factor applied to the data minimum and maximum to give the left axis headroom: a data range
	 * of -2 to 5 becomes an axis of -2.2 to 5.5.
	 */
	private static final float SPECTRUM_MIN_MAX_EXPAND = 1.1f;
	/**
	 * Series count above which drawChart clears the chart instead of plotting anything.
	 */
	private static final int MAX_SPECTRUMS_TO_SHOW = 100000;
	/**
	 * Above this series count drawChart calls animateX(0), turning off the X animation set in
	 * initChartView.
	 */
	private static final int MAX_SPECTRUMS_TO_ANIMATE = 100;
	/**
	 * Stride through each processed spectrum; 1 plots every point.
	 */
	private static final int SPECTRUM_STEPS = 1;

	/**
	 * Adds two title bar menu entries before the base class adds its own: one opens
	 * EditCollectionActivity with request code 1009, the other shows the workshop guide popup.
	 */
	@Override
	public void setupContextualSettings() {

		// Add edit collection option to contextual settings
		ContextualSettingsItem collectionPropertiesItem = new ContextualSettingsItem(R.drawable.menu_icon_feedback,
				getString(R.string.contexual_settings_collection_properties),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ItemsEditorActivity.this, EditCollectionActivity.class);
						startActivityForResult(intent, 1009);
					}
				});
		getTitleBarView().addContextualSettingsItem(collectionPropertiesItem);

		// Add edit workshop guide option to contextual settings
		ContextualSettingsItem workshopGuideItem = new ContextualSettingsItem(R.drawable.menu_icon_feedback,
				getString(R.string.contexual_settings_workshop_guide),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						WorkshopWelcomePopup popup = new WorkshopWelcomePopup(ItemsEditorActivity.this, getRootView(), false);
						popup.show();
						// Marks the guide as watched for this collection; sendBuildAppletAnalytics
						// reads the flag and then clears it.
						analyticsPrefs.setWorkshopGuideWatched(workshopModel.getCollectionModel(), true);
					}
				});
		getTitleBarView().addContextualSettingsItem(workshopGuideItem);

		// call super implementation
		super.setupContextualSettings();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// load model
		workshopModel = (WorkshopModel) Repository.getInstance().get(this, "workshop");

		// Finishes at once when the Repository holds no workshop model, because the rest of the
		// screen dereferences workshopModel without checks.
		if (workshopModel == null) {
			Crashlytics.logException(new Exception("Workshop model is null! BUG"));
			finish();
			return;
		}

		// process on create intent
		isOnCreateIntentProcessed = savedInstanceState != null && savedInstanceState.getBoolean("state-processed");
		if (!isOnCreateIntentProcessed)
			processIntent(getIntent());

		// init analytics prefs
		analyticsPrefs = new AnalyticsPrefs(this);

		// set content and init
		setContentView(R.layout.activity_items_editor);
		// The layout must be set before setupUI looks up views, and setupUI must run before
		// initChartView, which configures the chart that setupUI found.
		setupUI();
		initChartView();
		handleCollectionLongClick();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent is processed even if the launch intent already was, because the flag is
		// cleared first.
		isOnCreateIntentProcessed = false;
		processIntent(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the whole workshop model as a Serializable together with the processed flag;
		// onCreate reads the flag back and onRestoreInstanceState reads the model.
		outState.putSerializable("model", workshopModel);
		outState.putBoolean("state-processed", isOnCreateIntentProcessed);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Runs after onCreate, so the saved model replaces the one onCreate took from the
		// Repository.
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState != null) {
			workshopModel = (WorkshopModel) savedInstanceState.getSerializable("model");

		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (workshopModel == null)
			return;

		// Leaves the screen when the collection or its attribute list is missing or empty, since
		// fetchEnum and createModel both read attribute 0.
		if (workshopModel.getCollectionModel() == null || workshopModel.getCollectionModel().getAttributes() == null || workshopModel.getCollectionModel().getAttributes().isEmpty()) {
			finish();
			return;
		}

		updateActivityUI();
		setupCreateModelButton();

		// The first resume fetches the enum of the first attribute, which chains into
		// fetchRecords; later resumes repaint from the saved model. A resume right after handing
		// off to another activity skips both.
		if (!isStartingNewActivity) {
			if (!isInitiated) {
				fetchEnum(workshopModel.getCollectionModel().getAttributes().get(0).getEnumId());
				isInitiated = true;
			} else {
				updateActivityUI();
			}
		}

		isStartingNewActivity = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Popups are dismissed on pause so none stays attached to a window the user has left.
		dismissPopup();
	}

	@Override
	protected void onDestroy() {
		if (chart != null) {
			chart = null;
		}
		super.onDestroy();
	}

	private void setupUI() {
		// Looks up the views once and wires the flipper's slide animations; each tooltip hides
		// itself when tapped.
		viewFlipper = (ViewFlipper) viewById(R.id.viewSwitcher);
		viewFlipper.setAutoStart(false);
		slideInLeftAnimation = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
		slideOutRightAnimation = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
		viewFlipper.setInAnimation(slideInLeftAnimation);
		viewFlipper.setOutAnimation(slideOutRightAnimation);

		createModel = (LabelButtonView) viewById(R.id.btnCreateModel);

		tooltip = viewById(R.id.tooltip);
		tooltip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tooltip.setVisibility(View.GONE);
			}
		});

		tooltipAnalyze = viewById(R.id.tooltipAnalyze);
		tooltipAnalyze.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tooltipAnalyze.setVisibility(View.GONE);
			}
		});

		itemsList = (ListView) viewById(R.id.itemsList);
		adapter = new WorkshopListAdapter(this);
		itemsList.setAdapter(adapter);
		chartView = (LinearLayout) viewById(R.id.chartView);
		chart = (LineChart) viewById(R.id.chart);

		imgSpinner = (ImageView) viewById(R.id.imgSpinner);
		// The cast requires imgSpinner's background to be an AnimationDrawable; resetScreen and
		// the build chain start and stop it.
		spinnerAnimation = (AnimationDrawable) imgSpinner.getBackground();
	}

	/**
	 * Picks the build button label: a collection with models reads done and is marked built in
	 * prefs; otherwise the built flag picks rebuild over build. After a model is deleted the count
	 * is 0 but the flag stays set, so the label becomes rebuild.
	 */
	private void setupCreateModelButton() {
		if (workshopModel.getCollectionModel().getNumberOfModels() > 0) {
			createModel.setText(R.string.items_editor_create_model_button_done);
			// make sure model was "built" if number of models > 0
			getPrefs().setWorkshopBuilt(workshopModel.getCollectionModel(), true);
		}
		else {
			// check if first time there
			if (getPrefs().isWorkshopBuilt(workshopModel.getCollectionModel()))
				createModel.setText(R.string.items_editor_create_model_button_rebuild);
			else
				createModel.setText(R.string.items_editor_create_model_button_build);
		}
	}

	/**
	 * Deletes the whole collection on the server. On success it reports analytics, removes the
	 * collection from the shared list, clears it from the workshop model, saves and finishes;
	 * other outcomes show an error popup and keep the screen open.
	 */
	private void deleteCollection() {
		setWorking(true);
		showLoading(true);

		SimpleAsyncTask.execute(new SimpleAsyncTask<BaseServerResponse>() {
			@Override
			protected BaseServerResponse doInBackground(Void... params) {
				ServerAPI serverAPI = new ServerAPI(ConsumerModelParser.getInstance());
				return serverAPI.deleteCollection(getApplicationContext(), workshopModel.getCollectionModel().getId());
			}

			@Override
			protected void onPostExecute(BaseServerResponse response) {
				if (response.isSuccess()) {
					reportCollectionDeleted("gesture");

					// remove from collections
					workshopModel.getCollectionsModel().getCollections().remove(workshopModel.getCollectionModel());
					// The list removal relies on CollectionModel equality, and the current
					// collection is cleared before saving so the stored workshop model no longer
					// points at the deleted one.
					workshopModel.setCollectionModel(null);
					workshopModel.save(ItemsEditorActivity.this);

					finish();

				} else if (response.isConnectionError()) {
					messagePopup = ErrorUtils.showNoInternetError(ItemsEditorActivity.this, getString(R.string.failed_to_delete_applet_title), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					}, null);
				} else if (response.isUnAuthorized()) {
					Utils.performLogout(getApplicationContext());
				} else if (response.isError()) {
					BaseErrorModel errorModel = response.getModel();
					messagePopup = ErrorUtils.showServerError(ItemsEditorActivity.this, getString(R.string.failed_to_delete_applet_title), null, errorModel);
				} else if (response.isFail()) {
					Crashlytics.logException(new ServerApiException(response));
					messagePopup = ErrorUtils.showGeneralError(ItemsEditorActivity.this, getString(R.string.failed_to_delete_applet_title), null);
				}
				showLoading(false);
				setWorking(false);
			}
		});
	}

	/**
	 * Repaints everything from the saved model: the share button from whether any record exists,
	 * both tooltips, the build button's state and label, the list rows, and the chart with a
	 * reload of records.
	 */
	private void updateActivityUI() {

		// update share option
		if (workshopModel.getRecordsModel() != null && !workshopModel.getRecordsModel().getRecords().isEmpty())
			viewById(R.id.share).setVisibility(View.VISIBLE);
		else
			viewById(R.id.share).setVisibility(View.INVISIBLE);

		setupAddNewTooltip();
		setupCreateModel();

		adapter.setData(workshopModel.getSamples(), true);

		drawChart(true, true);
	}

	/**
	 * Building needs at least two samples that each have at least one record. Samples with 3, 0
	 * and 1 records give samplesWithRecords 2, so the button is enabled; fewer than two samples
	 * disables it outright.
	 */
	private void setupCreateModel() {
		setupCreateModelButton();

		List<SampleModel> samples = workshopModel.getSamples();
		if (samples != null && samples.size() >= 2) {
			int samplesWithRecords = 0;
			for (SampleModel sample : samples) {
				if (sample.getRecordsModel().getRecords().size() >= 1)
					samplesWithRecords++;
			}
			// The analyze tooltip shows only on a first build: exactly two samples, both scanned,
			// no models and never built before.
			if (samplesWithRecords >= 2 && workshopModel.getCollectionModel().getNumberOfModels() == 0 && !getPrefs().isWorkshopBuilt(workshopModel.getCollectionModel()) && samples.size() == 2)
				tooltipAnalyze.setVisibility(View.VISIBLE);
			else
				tooltipAnalyze.setVisibility(View.GONE);

			if (samplesWithRecords >= 2) {
				createModel.setEnabled(true);
			} else {
				createModel.setEnabled(false);
			}
		}
		else {
			tooltipAnalyze.setVisibility(View.GONE);
			createModel.setEnabled(false);
		}
	}

	private void setupAddNewTooltip() {
		List<SampleModel> samples = workshopModel.getSamples();
		// Prompts to add items while fewer than two samples exist, but only once the enum has been
		// loaded; a null sample list hides it.
		if (samples != null && samples.size() < 2 && workshopModel.getEnumModel() != null)
			tooltip.setVisibility(View.VISIBLE);
		else
			tooltip.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Branches on request code first and result code second, so the 1000 and 1008 checks apply
		// to any request other than the share request and 1012, and request 1011 is reached only
		// when its result is neither 1000 nor 1008.
		if (requestCode == SHARE_REQUEST_CODE) {
			setWorking(false);
			showLoading(false);
		}
		else if (requestCode == 1012) {

			// On return from CreateItemActivity the model is reread from the Repository only if
			// this instance lost it, then the list is refreshed.
			if (workshopModel == null) {
				workshopModel = (WorkshopModel) Repository.getInstance().get(this, "workshop");
				if (workshopModel == null) {
					Crashlytics.logException(new Exception("Workshop model is null! BUG"));
					finish();
					return;
				}
			}

			adapter.setData(workshopModel.getSamples(), true);
		}
		else if (resultCode == 1000) {
			// Flag set before finishing so a resume that still runs skips its fetch.
			isStartingNewActivity = true;
			finish();
		}
		else if (resultCode == 1008) {
			// nothing to do
		}
		else if (requestCode == 1011) {
			if (workshopModel == null) {
				workshopModel = (WorkshopModel) Repository.getInstance().get(this, "workshop");
				if (workshopModel == null) {
					Crashlytics.logException(new Exception("Workshop model is null! BUG"));
					finish();
					return;
				}
			}

			adapter.setData(workshopModel.getSamples(), true);

			// Result 1006 from the item editor closes this screen as well, after the list refresh.
			if (resultCode == 1006) {
				isStartingNewActivity = true;
				finish();
			}
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Loads the enum for the given id; on success stores it in the workshop model, saves and
	 * continues with fetchRecords. Null and general failures show a popup whose button finishes
	 * the activity, while a server error only shows its message.
	 */
	private void fetchEnum(final String enumId) {
		showLoading(true);
		ServerAsyncTask.execute(new ServerAsyncTask() {
			@Override
			protected BaseServerResponse doInBackground(Void... voids) {
				ServerAPI serverAPI = new ServerAPI(ConsumerModelParser.getInstance());
				BaseServerResponse serverResponse = serverAPI.getEnum(ItemsEditorActivity.this, enumId);
				return serverResponse;
			}

			@Override
			protected void onPostExecute(BaseServerResponse baseServerResponse) {
				// The null check comes first so the status checks below never run on a null
				// response.
				if (baseServerResponse == null) {
					Crashlytics.logException(new ServerApiException(baseServerResponse));
					messagePopup = ErrorUtils.showGeneralError(ItemsEditorActivity.this, getString(R.string.failed_to_get_applet_title), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});
				} else if (baseServerResponse.isUnAuthorized()) {
					Utils.performLogout(ItemsEditorActivity.this);
				} else if (baseServerResponse.isConnectionError()) {
					messagePopup = ErrorUtils.showNoInternetError(ItemsEditorActivity.this, getString(R.string.failed_to_get_applet_title), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					}, null);
				} else if (baseServerResponse.isError()) {
					BaseErrorModel errorModel = baseServerResponse.getModel();
					messagePopup = ErrorUtils.showServerError(ItemsEditorActivity.this, getString(R.string.failed_to_get_applet_title), null, errorModel);
				} else if (baseServerResponse.isFail()) {
					Crashlytics.logException(new ServerApiException(baseServerResponse));
					messagePopup = ErrorUtils.showGeneralError(ItemsEditorActivity.this, getString(R.string.failed_to_get_applet_title), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});
				} else if (baseServerResponse.isSuccess()) {
					EnumModel enumModel = baseServerResponse.getModel();
					workshopModel.setEnumModel(enumModel);
					workshopModel.save(ItemsEditorActivity.this);
					fetchRecords();
				}
				showLoading(false);
			}
		});
	}

	/**
	 * Returns from the build flow to child 0: stops the spinner, re-enables back and the menu,
	 * restores the first progress text and clears working, loading and content blocking. The build
	 * chain's failure branches call it, as does any build callback that arrives after the activity
	 * is no longer active.
	 */
	private void resetScreen() {

		clearScioTimoutAll();

		spinnerAnimation.stop();
		viewFlipper.setDisplayedChild(0);
		getTitleBarView().setBackEnabled(true);
		getTitleBarView().showContextualSettings();
		((TextView) viewById(R.id.createModelText)).setText(getString(R.string.workshop_items_editor_creating_model_1));
		setWorking(false);
		showLoading(false);
		showBlockContent(false);
	}

	/**
	 * Downloads all records of the collection, stores them in the workshop model and saves, then
	 * updates the tooltips, the build button, the chart and the list.
	 */
	private void fetchRecords() {
		showLoading(true);
		ServerAsyncTask.execute(new ServerAsyncTask() {
			@Override
			protected BaseServerResponse doInBackground(Void... voids) {
				ServerAPI serverAPI = new ServerAPI(ConsumerModelParser.getInstance());
				BaseServerResponse serverResponse = serverAPI.getRecords(ItemsEditorActivity.this, workshopModel.getCollectionModel().getId());
				return serverResponse;
			}

			@Override
			protected void onPostExecute(BaseServerResponse serverResponse) {
				// A callback that lands after the activity is no longer active only resets the
				// screen and touches no data.
				if (!isActivityActive()) {
					resetScreen();
					return;
				}

				// A null or failed response is handled together: it is logged and offers a popup
				// that finishes the activity.
				if (serverResponse == null || serverResponse.isFail()) {
					Crashlytics.logException(new ServerApiException(serverResponse));
					showLoading(false);
					resetScreen();
					messagePopup = ErrorUtils.showGeneralError(ItemsEditorActivity.this, getString(R.string.failed_to_get_applet_title), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});
				} else if (serverResponse.isError()) {
					showLoading(false);
					BaseErrorModel errorModel = serverResponse.getModel();
					messagePopup = ErrorUtils.showServerError(ItemsEditorActivity.this, getString(R.string.failed_to_get_applet_title), null, errorModel);
					resetScreen();
				} else if (serverResponse.isUnAuthorized()) {
					Utils.performLogout(getApplicationContext());
				} else {

					RecordsModel recordsModel = (RecordsModel) serverResponse.getModel();

					// update share option
					if (!recordsModel.getRecords().isEmpty())
						viewById(R.id.share).setVisibility(View.VISIBLE);
					else
						viewById(R.id.share).setVisibility(View.INVISIBLE);

					// The chart container is made visible before drawing, because drawChart
					// returns early while chartView is hidden.
					workshopModel.setRecordsModel(recordsModel);
					workshopModel.save(ItemsEditorActivity.this);

					// update everything!
					chartView.setVisibility(View.VISIBLE);

					setupAddNewTooltip();
					setupCreateModel();

					// update chart
					drawChart(true, true);

					// update adapter
					adapter.setData(workshopModel.getSamples(), true);
					showLoading(false);
				}
			}
		});
	}

	@Override
	public void clickHandler(View v) {

		switch (v.getId()) {

			case R.id.btnNextModelCreated:
				startMiniAppletScanActivity();
				break;

			// With a model already built the button goes straight to the scan screen; otherwise it
			// starts the build chain.
			case R.id.btnCreateModel:
				if (workshopModel.getCollectionModel().getNumberOfModels() > 0)
					startMiniAppletScanActivity();
				else
					getModels();
				break;

			case R.id.add:
				// New items are capped at Global.MAX_ITEMS; at the cap a popup explains the limit
				// instead of opening CreateItemActivity.
				if (workshopModel.getSamples().size() < Global.MAX_ITEMS) {
					startActivityForResult(new Intent(this, CreateItemActivity.class), 1012);
				} else {
					MessagePopup popup = new MessagePopup(this, MessagePopup.Type.OK, getBaseView());
					popup.displayX();

					popup.setOkOnClick(null);
					popup.setCancelOnClick(null);

					popup.setTitle(R.string.workshop_max_items_title);
					popup.setMessage(R.string.workshop_max_items_message);
					popup.show();

					messagePopup = popup;
				}
				break;

			case R.id.share:
				startShareActivity();
				break;

			case R.id.collection:
				startActivityForResult(new Intent(this, EditCollectionActivity.class), 1009);
				break;

			default:
				super.clickHandler(v);
				break;
		}
	}

	/**
	 * First step of building: switches the flipper to the creating state, locks back navigation
	 * and the menu, starts the spinner, then asks the server for the collection's models. With
	 * none it creates one; otherwise it deletes the first listed model and creates after that.
	 */
	private void getModels() {
		setWorking(true);
		showBlockContent(true, false);

		viewFlipper.setDisplayedChild(STATE_CREATING_MODEL);
		getTitleBarView().setBackEnabled(false);
		getTitleBarView().hideContextualSettings();

		// After 1500 ms the progress text changes to the second message; resetScreen puts back the
		// first.
		viewFlipper.postDelayed(new Runnable() {
			@Override
			public void run() {
				((TextView) viewById(R.id.createModelText)).setText(getString(R.string.workshop_items_editor_creating_model_2));
			}
		}, 1500);

		spinnerAnimation.start();

		ServerAsyncTask.execute(new ServerAsyncTask() {
			@Override
			protected BaseServerResponse doInBackground(Void... voids) {
				ServerAPI serverAPI = new ServerAPI(ConsumerModelParser.getInstance());
				BaseServerResponse serverResponse = serverAPI.getModels(ItemsEditorActivity.this, workshopModel.getCollectionModel().getId());
				return serverResponse;
			}

			@Override
			protected void onPostExecute(BaseServerResponse response) {

				if (!isActivityActive()) {
					resetScreen();
					return;
				}

				if (response == null) {
					showLoading(false);
					messagePopup = ErrorUtils.showGeneralError(ItemsEditorActivity.this, getString(R.string.failed_to_get_applet_title), null);
					resetScreen();
				}
				else if (response.isError()) {
					showLoading(false);
					BaseErrorModel errorModel = response.getModel();
					messagePopup = ErrorUtils.showServerError(ItemsEditorActivity.this, getString(R.string.failed_to_get_applet_title), null, errorModel);
					resetScreen();
				}
				else if (response.isUnAuthorized()) {
					Utils.performLogout(getApplicationContext());
				}
				else if (response.isFail()) {
					Crashlytics.logException(new ServerApiException(response));
					showLoading(false);
					messagePopup = ErrorUtils.showGeneralError(ItemsEditorActivity.this, getString(R.string.failed_to_get_applet_title), null);
					resetScreen();
				}
				else {
					ModelsNameModel model = response.getModel();
					if (model.getRecords().isEmpty()) {
						createModel();
					}
					else
						deleteModel(model.getRecords().get(0).getModelId());
				}
			}
		});
	}

	private void deleteModel(final String modelId) {
		ServerAsyncTask.execute(new ServerAsyncTask() {
			@Override
			protected BaseServerResponse doInBackground(Void... voids) {
				ServerAPI serverAPI = new ServerAPI(ConsumerModelParser.getInstance());
				BaseServerResponse serverResponse = serverAPI.deleteModel(ItemsEditorActivity.this ,modelId);
				return serverResponse;
			}

			@Override
			protected void onPostExecute(BaseServerResponse response) {

				if (!isActivityActive()) {
					resetScreen();
					return;
				}

				if (response == null) {
					showLoading(false);
					messagePopup = ErrorUtils.showGeneralError(ItemsEditorActivity.this, getString(R.string.failed_to_update_applet_title), null);
					resetScreen();
				}
				else if (response.isError()) {
					showLoading(false);
					BaseErrorModel errorModel = response.getModel();
					messagePopup = ErrorUtils.showServerError(ItemsEditorActivity.this, getString(R.string.failed_to_update_applet_title), null, errorModel);
					resetScreen();
				}
				else if (response.isUnAuthorized()) {
					Utils.performLogout(getApplicationContext());
				}
				else if (response.isFail()) {
					Crashlytics.logException(new ServerApiException(response));
					showLoading(false);
					messagePopup = ErrorUtils.showGeneralError(ItemsEditorActivity.this, getString(R.string.failed_to_update_applet_title), null);
					resetScreen();
				}
				else {
					// On success the local model count is decremented and saved before
					// createModel, keeping the count in step with the server while the new build
					// runs.
					workshopModel.getCollectionModel().setNumberOfModels(workshopModel.getCollectionModel().getNumberOfModels() - 1);
					workshopModel.save(ItemsEditorActivity.this);
					createModel();
				}
			}
		});
	}

	/**
	 * Requests a model built from the collection and its first attribute; a response carrying a
	 * model passes on to job polling.
	 */
	private void createModel() {
		ServerAsyncTask.execute(new ServerAsyncTask() {
			@Override
			protected BaseServerResponse doInBackground(Void... voids) {
				ServerAPI serverAPI = new ServerAPI(ConsumerModelParser.getInstance());
				BaseServerResponse serverResponse = serverAPI.createModel(ItemsEditorActivity.this, workshopModel.getCollectionModel().getId(), workshopModel.getCollectionModel().getAttributes().get(0).getId());
				return serverResponse;
			}

			@Override
			protected void onPostExecute(BaseServerResponse response) {

				if (!isActivityActive()) {
					resetScreen();
					return;
				}

				if (response == null) {
					setWorking(false);
					messagePopup = ErrorUtils.showGeneralError(ItemsEditorActivity.this, getString(R.string.failed_to_build_applet_title), null);
					resetScreen();
				}
				else if (response.isError()) {
					setWorking(false);
					BaseErrorModel errorModel = response.getModel();
					messagePopup = ErrorUtils.showServerError(ItemsEditorActivity.this, getString(R.string.failed_to_build_applet_title), null, errorModel);
					resetScreen();
				}
				else if (response.isUnAuthorized()) {
					Utils.performLogout(getApplicationContext());
				}
				else if (response.isFail()) {
					Crashlytics.logException(new ServerApiException(response));
					setWorking(false);
					messagePopup = ErrorUtils.showGeneralError(ItemsEditorActivity.this, getString(R.string.failed_to_build_applet_title), null);
					resetScreen();
				}
				else if (response.getModel() == null) {
					setWorking(false);
					messagePopup = ErrorUtils.showGeneralError(ItemsEditorActivity.this, getString(R.string.failed_to_build_applet_title), null);
					resetScreen();
				}
				else {
					final CreateModelModel model = response.getModel();
					waitForJobToComplete(model);
				}
			}
		});
	}

	/**
	 * Polls the build job's status. Queued or running schedules the same check again, failed shows
	 * an error and resets, and completed updates the counts and shows the model-created child.
	 */
	private void waitForJobToComplete(final CreateModelModel createModelModel) {
		ServerAsyncTask.execute(new ServerAsyncTask() {
			@Override
			protected BaseServerResponse doInBackground(Void... voids) {
				ServerAPI serverAPI = new ServerAPI(ConsumerModelParser.getInstance());
				BaseServerResponse serverResponse = serverAPI.checkJob(ItemsEditorActivity.this, createModelModel.getJobId());
				return serverResponse;
			}

			@Override
			protected void onPostExecute(BaseServerResponse response) {

				if (!isActivityActive()) {
					resetScreen();
					return;
				}

				if (response == null) {
					messagePopup = ErrorUtils.showGeneralError(ItemsEditorActivity.this, getString(R.string.failed_to_build_applet_title), null);
					resetScreen();
				}
				else if (response.isError()) {
					BaseErrorModel errorModel = response.getModel();
					messagePopup = ErrorUtils.showServerError(ItemsEditorActivity.this, getString(R.string.failed_to_build_applet_title), null, errorModel);
					resetScreen();
				}
				else if (response.isUnAuthorized()) {
					Utils.performLogout(getApplicationContext());
				}
				else if (response.isFail()) {
					Crashlytics.logException(new ServerApiException(response));
					messagePopup = ErrorUtils.showGeneralError(ItemsEditorActivity.this, getString(R.string.failed_to_build_applet_title), null);
					resetScreen();
				}
				else if (response.getModel() == null) {
					messagePopup = ErrorUtils.showGeneralError(ItemsEditorActivity.this, getString(R.string.failed_to_build_applet_title), null);
					resetScreen();
				}
				else {
					JobStatusModel model = response.getModel();
					switch (model.getStatus()) {
						case failed:
							ErrorUtils.showGeneralError(ItemsEditorActivity.this, getString(R.string.failed_to_build_applet_title), null);
							resetScreen();
							setWorking(false);
							showLoading(false);
							showBlockContent(false);
							break;

						case queued:
						case running:
							// Each poll is a new server task posted on chartView after 3000 ms;
							// polling continues until a status other than queued or running
							// arrives or a request fails.
							chartView.postDelayed(new Runnable() {
								@Override
								public void run() {
									waitForJobToComplete(createModelModel);
								}
							}, 3000);
							break;

						case completed:
							SimpleAsyncTask.execute(new SimpleAsyncTask<Object>() {
								@Override
								protected Object doInBackground(Void... voids) {
									// Runs off the UI thread: increments the model count, marks
									// the workshop built and saves there too.
									workshopModel.getCollectionModel().setNumberOfModels(workshopModel.getCollectionModel().getNumberOfModels() + 1);
									getPrefs().setWorkshopBuilt(workshopModel.getCollectionModel(), true);

									// Copies the new count into the list entry equal to the
									// current collection, so both the list and the current
									// collection report it.
									for (CollectionModel collectionModel : workshopModel.getCollectionsModel().getCollections()) {
										if (collectionModel.equals(workshopModel.getCollectionModel())) {
											collectionModel.setNumberOfModels(workshopModel.getCollectionModel().getNumberOfModels());
											break;
										}
									}

									workshopModel.save(ItemsEditorActivity.this);
									return null;
								}

								@Override
								protected void onPostExecute(Object result) {
									// Only after the background save finishes does the flipper
									// show the model-created child and the button label refresh to
									// done.
									viewFlipper.setDisplayedChild(STATE_MODEL_CREATED);
									getTitleBarView().setBackEnabled(true);
									setupCreateModelButton();
									setWorking(false);
									showBlockContent(false);
								}
							});
							break;

						default:
							break;
					}
				}
			}
		});
	}

	/**
	 * Puts a feed built for this collection in the Repository under "feed" before starting the
	 * scan screen, then finishes this one; the build analytics are assembled on a separate thread
	 * afterwards.
	 */
	private void startMiniAppletScanActivity() {
		// start scan activity
		Intent intent = new Intent(this, MiniAppletScanActivity.class);
		Repository.getInstance().set(this, "feed", FeedModel.createMiniAppletFeed(workshopModel.getCollectionModel()));

		startActivity(intent);
		finish();

		new Thread(new Runnable() {
			@Override
			public void run() {
				sendBuildAppletAnalytics();
			}
		}).start();
	}

	private void sendBuildAppletAnalytics() {

		// Builds the build event from the item count, scan statistics over the samples, photo
		// presence and the guide flag, then clears the guide flag so the next build reports it
		// afresh.
		BaseAnalyticsEvent analyticsEvent = new BaseAnalyticsEvent("build applet event");
		analyticsEvent.setValue("num_of_items", workshopModel.getEnumModel().getEnumItemModels().size());
		List<SampleModel> samples = workshopModel.getSamples();
		analyticsEvent.setValue("num_of_total_scans", getTotalNumberOfScans(samples));
		// Integer division: 7 scans over 3 samples gives 2, and zero samples give 0 instead of
		// dividing by zero.
		analyticsEvent.setValue("average_num_of_scans", samples.size() == 0 ? 0 : getTotalNumberOfScans(samples) / samples.size());
		analyticsEvent.setValue("max_num_of_scans", getMaximumNumberOfScans(samples));
		analyticsEvent.setValue("min_num_of_scans", getMinimumNumberOfScans(samples));
		analyticsEvent.setValue("num_of_images", getNumberOfItemsWithImage(workshopModel.getEnumModel()));
		analyticsEvent.setValue("applet_image", StringUtils.isEmpty(workshopModel.getCollectionModel().getPhotoUrl()) ? "no_image" : "has_image");
		analyticsEvent.setValue("num_existing_applets", workshopModel.getCollectionsModel().getCollections().size());
		analyticsEvent.setValue("workshop_guide", analyticsPrefs.getWorkshopGuideWatched(workshopModel.getCollectionModel()) ? "viewed" : "not_viewed");

		// reset state for this collection
		analyticsPrefs.setWorkshopGuideWatched(workshopModel.getCollectionModel(), false);
	}

	/**
	 * Counts enum items whose photo string is not empty.
	 */
	private int getNumberOfItemsWithImage(EnumModel enumModel) {
		int ret = 0;
		for (EnumItemModel enumItemModel : enumModel.getEnumItemModels()) {
			if (!StringUtils.isEmpty(enumItemModel.getPhoto())) {
				ret++;
			}
		}
		return ret;
	}

	private int getMaximumNumberOfScans(List<SampleModel> samples) {
		// Starts below any real count, so an empty list returns -1; otherwise it returns the
		// largest record count of any sample.
		int ret = -1;
		for (SampleModel sampleModel : samples) {
			if (ret < sampleModel.getRecordsModel().getRecords().size()) {
				ret = sampleModel.getRecordsModel().getRecords().size();
			}
		}

		return ret;
	}

	private int getMinimumNumberOfScans(List<SampleModel> samples) {
		// An empty list returns Integer.MAX_VALUE; otherwise the smallest record count of any
		// sample.
		int ret = Integer.MAX_VALUE;
		for (SampleModel sampleModel : samples) {
			if (ret > sampleModel.getRecordsModel().getRecords().size()) {
				ret = sampleModel.getRecordsModel().getRecords().size();
			}
		}

		return ret;
	}

	private int getTotalNumberOfScans(List<SampleModel> samples) {
		// Sum of every sample's record count; 0 for an empty list.
		int ret = 0;
		for (SampleModel sampleModel : samples) {
			ret += sampleModel.getRecordsModel().getRecords().size();
		}

		return ret;
	}

	/**
	 * Configures the chart once: only the left and X axes are enabled and neither draws labels,
	 * taps highlight a value and a double tap resets zoom. Two listeners are chained: the chart's
	 * own widens the tapped series and redraws, then forwards to onChartValueSelectedListener,
	 * which opens the popup.
	 */
	private void initChartView() {

		// disable stuff
		chart.getLegend().setEnabled(false);
		chart.getXAxis().setEnabled(true);
		YAxis lAxis = chart.getAxisLeft();
		chart.getAxisRight().setEnabled(false);
		lAxis.setEnabled(true);
		chart.getAxisLeft().setDrawLabels(false);
		chart.getAxisRight().setDrawLabels(false);
		chart.getXAxis().setDrawLabels(false);
		chart.getLegend().setEnabled(false);
		chart.setDescription(null);
		chart.setHighlightPerTapEnabled(true);
		chart.setAutoScaleMinMaxEnabled(false);

		// no data text
		chart.setNoDataText("");

		// design
		chart.setBackgroundColor(Color.WHITE);
		chart.setDrawBorders(false);
		chart.setDrawGridBackground(false);

		// set x axis position
		chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

		// animation
		chart.animateX(1000);

		// pinch zoom
		chart.setPinchZoom(true);

		// fit screen on double tap
		chart.setOnChartGestureListener(new OnChartGestureListenerAdapter() {
			@Override
			public void onChartDoubleTapped(MotionEvent me) {
				chart.fitScreen();
			}
		});

		// handle selections
		chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
			@Override
			public void onValueSelected(Entry e, Highlight h) {
				// Every series is reset first so that at most one line is drawn wide.
				Iterator<SpectrumHolderModel> iter = spectrumHolderModels.iterator();
				while (iter.hasNext()) {
					SpectrumHolderModel spectrumHolderModel = iter.next();
					spectrumHolderModel.resetWidth();
				}

				// Each Entry carries its SpectrumHolderModel as data, set in drawChart, which is
				// how a tap maps back to its series and record.
				SpectrumHolderModel spectrumHolderModel = (SpectrumHolderModel) e.getData();
				spectrumHolderModel.setWidth(3f);

				// false, false keeps the current series and only redraws them with the new widths.
				drawChart(false, false);

				if (onChartValueSelectedListener != null)
					onChartValueSelectedListener.onValueSelected(e, h);
			}

			@Override
			public void onNothingSelected() {
				log.d("nothing selected");
				Iterator<SpectrumHolderModel> iter = spectrumHolderModels.iterator();
				while (iter.hasNext()) {
					SpectrumHolderModel spectrumHolderModel = iter.next();
					spectrumHolderModel.resetWidth();
				}
				drawChart(false, false);

				if (onChartValueSelectedListener != null)
					onChartValueSelectedListener.onNothingSelected();
			}
		});

		// show popup for the selected record
		onChartValueSelectedListener = new OnChartValueSelectedListener() {
			@Override
			public void onValueSelected(Entry e, Highlight h) {

				// Taps are ignored while a record popup is open, so at most one is shown.
				if (popup != null && popup.isShowing())
					return;

				// The item name is found by searching each sample's records for the tapped record;
				// it stays empty when no sample holds it.
				SpectrumHolderModel spectrumHolderModel = (SpectrumHolderModel) e.getData();
				final RecordModel rm = spectrumHolderModel.getRecord();
				popup = new GraphSelectPopup(getActivity(), chart);
				String recordName = "";
				for (SampleModel sampleModel : workshopModel.getSamples()) {
					if (sampleModel.getRecordsModel().getRecords().contains(rm)) {
						recordName = sampleModel.getName();
						break;
					}
				}

				// Dismissing resets all widths and redraws, so the highlighted line returns to
				// normal, then lifts the content block.
				popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						Iterator<SpectrumHolderModel> iter = spectrumHolderModels.iterator();
						while (iter.hasNext()) {
							SpectrumHolderModel spectrumHolderModel = iter.next();
							spectrumHolderModel.resetWidth();
						}
						drawChart(false, false);

						if (onChartValueSelectedListener != null) {
							onChartValueSelectedListener.onNothingSelected();
						}

						showBlockContent(false);
					}
				});

				// The popup shows the item name, the record's number text and its series color;
				// its delete action goes through a confirmation first.
				popup.setRecordName(recordName)
					.setRecordDate(getString(R.string.record_number, rm.getInternalName()))
					.setRecordColor(spectrumHolderModel.getColor())
					.setOnDeleteClick(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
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

	private void performDeleteRecord(final RecordModel rm) {
		log.d("perform delete");
		// Asks for confirmation before deleteRecord; cancelling does nothing.
		new MessagePopup(getActivity(), MessagePopup.Type.OK, getTitleBarView())
			.setTitle(R.string.workshop_items_editor_delete_scan_title)
			.setMessage(getString(R.string.workshop_items_editor_delete_scan_message, getString(R.string.record_number, rm.getInternalName()))).setDefaultCancel()
			.setOkButtonText(getString(R.string.workshop_item_editor_delete_last_ok_button))
			.setOkOnClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteRecord(rm);
				}
			}).show();
	}

	private void deleteRecord(final RecordModel rm) {

		showLoading(true);

		// CPAsyncTask receives the failure message; onSuccess runs only for a successful response,
		// and onPostExecute ends loading whenever the activity is still active.
		ServerAsyncTask.execute(new CPAsyncTask(this, getString(R.string.workshop_items_editor_failed_to_delete_scan)) {
			@Override
			protected BaseServerResponse doInBackground(Void... voids) {
				ServerAPI serverAPI = new ServerAPI(ConsumerModelParser.getInstance());
				return serverAPI.deleteRecord(getApplicationContext(), rm.getId());
			}

			@Override
			protected void onSuccess(BaseServerResponse serverResponse) {

				// The built model no longer matches the data once a record goes, so any existing
				// model is deleted.
				handleChanged();

				// Removal uses record equality, then the saved model drives a full repaint with a
				// records reload.
				workshopModel.getRecordsModel().getRecords().remove(rm);
				workshopModel.save(ItemsEditorActivity.this);

				updateActivityUI();
				adapter.setData(workshopModel.getSamples(), true);
				drawChart(true, true);
			}

			@Override
			protected void onPostExecute() {

				if (!isActivityActive()) {
					return;
				}
				showLoading(false);
			}
		});
	}

	/**
	 * Posts to the UI thread the deletion of the collection's model when its count is positive;
	 * record and item deletions call it after changing data.
	 */
	private void handleChanged() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// delete the existing model since the data changed
				if (workshopModel.getCollectionModel().getNumberOfModels() > 0)
					deleteModel(workshopModel.getCollectionModel());
			}
		});
	}

	/**
	 * Rebuilds the chart in two phases: the background step turns each record that has a spectrum
	 * into a new SpectrumHolderModel, and the UI step swaps them into spectrumHolderModels and
	 * turns every series into a LineDataSet. With isReloadRecords false the background step does
	 * nothing and the existing holders are redrawn with their current widths.
	 */
	private void drawChart(final boolean isShowLoading, final boolean isReloadRecords) {

		// Returns at once while chartView is not visible; fetchRecords makes it visible before
		// drawing.
		if (chartView.getVisibility() != View.VISIBLE) {
			log.d("draw chart ignore - chart not visible");
			return;
		}

		log.d("draw chart");
		Performance.start("drawChart", null);

		SimpleAsyncTask.execute(
			new SimpleAsyncTask<Void>() {

				// Per-task fields filled off the UI thread and read only in onPostExecute.
				private WaveLengthModel waveLengthModel = null;
				private List<SpectrumHolderModel> loadedModels = new ArrayList<>();

				@Override
				protected void onPreExecute() {
					// reset stuff!
					if (isReloadRecords)
						spectrumHolderModels.clear();

					if (isShowLoading)
						showLoading(true);
				}

				@Override
				protected Void doInBackground(Void... voids) {

					if (!isReloadRecords)
						return null;

					// A missing or empty records model leaves loadedModels empty, so the UI step
					// clears the chart.
					if (workshopModel.getRecordsModel() == null || workshopModel.getRecordsModel().getRecords() == null)
						return null;

					int size = workshopModel.getRecordsModel().getRecords().size();
					if (size == 0) {
						log.d("draw chart - no records");
						return null;
					}

					for (int i = 0; i < size; i++) {
						RecordModel recordModel = workshopModel.getRecordsModel().getRecords().get(i);
						// Null records and records without a spectrum are skipped, so the series
						// count can be lower than the record count.
						if (recordModel == null) {
							log.e("draw chart - record at position " + i + " is null - ignored");
							continue;
						}

						if (recordModel.getSpectrum() == null) {
							log.d("draw chart - record at position " + i + " spectru, is null - ignored");
							continue;
						}

						// Only the first usable record's wavelengths are kept for the whole chart.
						if (waveLengthModel == null) {
							waveLengthModel = recordModel.getWaveLengths();
						}

						SpectrumHolderModel spectrumHolderModel = new SpectrumHolderModel();
						spectrumHolderModel.setSpectrum(recordModel.getSpectrum());
						spectrumHolderModel.setRecord(recordModel);
						spectrumHolderModel.setColor(recordModel.getInternalColor());
						loadedModels.add(spectrumHolderModel);
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void aVoid) {

					// The swap happens even when the activity is no longer active, so the next
					// draw starts from the reloaded list.
					if (isReloadRecords) {
						spectrumHolderModels.clear();
						spectrumHolderModels.addAll(loadedModels);
					}

					if (!isActivityActive()) {
						return;
					}

					// link to local waveLengths
					waveLengths = waveLengthModel;

					// More than MAX_SPECTRUMS_TO_SHOW series clears the chart; none at all clears
					// it too.
					if (spectrumHolderModels != null && spectrumHolderModels.size() > MAX_SPECTRUMS_TO_SHOW) {

						log.d("on draw - empty chart");
						chart.clear();
						chart.invalidate();

					} else if (spectrumHolderModels != null && spectrumHolderModels.size() != 0) {

						log.d("on draw - not empty chart");

						float offset = 17;
						float delta = 1;
						if (waveLengths != null) {
							offset += waveLengths.getStart();
							delta = waveLengths.getSteps();
						}

						// create data set
						ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
						int numberOfRecords = spectrumHolderModels.size();
						if (numberOfRecords > MAX_SPECTRUMS_TO_ANIMATE) {
							chart.animateX(0);
						}

						// we have at least one spectrum!
						float maxLength = 0f;
						float globalMaximum = 0f;
						// Both bounds start at 0, so the axis always includes zero: all-positive
						// data from 0.2 to 0.8 gives an axis of 0 to 0.88.
						float globalMinimum = 0f;

						for (int i = 0; i < numberOfRecords; i++) {
							SpectrumHolderModel spectrumHolderModel = spectrumHolderModels.get(i);
							if (spectrumHolderModel == null)
								continue;

							// create a new list
							ArrayList<Entry> entries = new ArrayList<Entry>();

							// process spectrum
							double[] ds = MathUtils.process(MathUtils.raw(spectrumHolderModel.getSpectrum()));
							chart.getAxisRight().setEnabled(false);
							chart.getAxisRight().setDrawLabels(false);
							if (ds.length > maxLength) {
								maxLength = ds.length;
							}

							for (int j = 0; j < ds.length; j += SPECTRUM_STEPS) {

								// add position
								float f = (float) ds[j];
								if (Float.isInfinite(f))
									continue;

								if (f < globalMinimum)
									globalMinimum = f;

								if (f > globalMaximum)
									globalMaximum = f;

								// X is the point index j within the processed spectrum, and the
								// entry keeps its holder for tap lookups.
								Entry entry = new Entry(j, f);
								entry.setData(spectrumHolderModel);
								entries.add(entry);
							}

							// The label is the series index; the legend is disabled, so it is
							// never shown.
							LineDataSet lineDataSet = new LineDataSet(entries, "" + i);
							lineDataSet.setColor(spectrumHolderModel.getColor());
							// Width 3 marks the selected series; the rest use whatever resetWidth
							// set.
							lineDataSet.setLineWidth(spectrumHolderModel.getWidth());
							lineDataSet.setDrawCircles(false);
							lineDataSet.setDrawHighlightIndicators(false);
							dataSets.add(lineDataSet);
						}

						ArrayList<String> strings = new ArrayList<>();
						for (int i = 0; i < maxLength; i++) {
							strings.add("" + (offset + delta * i));
						}

						// Axis bounds are set by hand because auto scaling is off: a minimum of -3
						// and maximum of 10 give -3.3 and 11.
						chart.getAxisLeft().setAxisMinimum(globalMinimum * SPECTRUM_MIN_MAX_EXPAND);
						chart.getAxisLeft().setAxisMaximum(globalMaximum * SPECTRUM_MIN_MAX_EXPAND);

						LineData lineData = new LineData(dataSets);
						lineData.setDrawValues(false);
						chart.setData(lineData);
						chart.invalidate();
						chart.setVisibility(View.VISIBLE);

						// Clears the working state that startShareActivity or the delete flows may
						// have set.
						setWorking(false);
					} else {
						log.d("on draw - empty chart");
						chart.clear();
						chart.invalidate();
					}

					if (isShowLoading)
						showLoading(false);

					log.d("draw chart - done");
					Performance.end("drawChart");
				}
			}
		);
	}

	/**
	 * One row per sample, showing its name, scan count and color. While sharing it caps the rows
	 * at NUMBER_OF_ITEMS_TO_SHARE and hides edit icons; startShareActivity toggles this with
	 * notifyDataSetChanged.
	 */
	private class WorkshopListAdapter extends BaseAdapter<List<SampleModel>> {

		private List<SampleModel> sampleModels;
		private LayoutInflater layoutInflater;

		public WorkshopListAdapter(BaseActivity context) {
			this.layoutInflater = context.getLayoutInflater();
		}

		@Override
		public List<SampleModel> getData() {
			return sampleModels;
		}

		@Override
		protected void setInternalData(List<SampleModel> newData) {
			this.sampleModels = newData;
		}

		@Override
		public int getCount() {
			if (getData() == null)
				return 0;

			// Five samples while sharing give 3 rows; two samples give 2.
			if (isSharing && getData().size() > NUMBER_OF_ITEMS_TO_SHARE)
				return NUMBER_OF_ITEMS_TO_SHARE;

			return getData().size();
		}

		@Override
		public Object getItem(int position) {
			return getData().get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// New rows cache their child views in a ViewHolder tag; recycled rows reuse it.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.list_item_items_editor, parent, false);
				holder = new ViewHolder();
				holder.itemImage = (ImageView) ViewUtils.viewById(convertView, R.id.itemImage);
				holder.editItem = (ImageView) ViewUtils.viewById(convertView, R.id.editItem);
				holder.itemName = (TextView) ViewUtils.viewById(convertView, R.id.itemName);
				holder.scanCount = (TextView) ViewUtils.viewById(convertView, R.id.scanCount);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// instruct how to populate
			final SampleModel sampleModel = getData().get(position);

			// Listeners are set on every bind because a recycled view still holds the previous
			// row's sample.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// save name
					Intent intent = new Intent(ItemsEditorActivity.this, ItemEditorActivity.class);
					// The item to edit is built from the sample and passed through the saved
					// workshop model rather than the intent; the result comes back under request
					// code 1011.
					EnumItemModel enumItemModel = new EnumItemModel();
					enumItemModel.setId(sampleModel.getId());
					enumItemModel.setEnumId(workshopModel.getEnumModel().getId());
					enumItemModel.setPhoto(sampleModel.getPhoto());
					enumItemModel.setName(sampleModel.getName());

					workshopModel.setEnumItemModel(enumItemModel);
					workshopModel.save(ItemsEditorActivity.this);

					startActivityForResult(intent, 1011);
					overridePendingTransition(0, 0);
				}
			});

			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					// A long press asks for confirmation before deleteItem; returning true
					// consumes the press so no click follows.
					showMessagePopup(R.string.workshop_edit_item_delete_title,
							R.string.workshop_edit_item_delete_message,
							R.string.workshop_edit_item_delete_ok_button, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									EnumItemModel enumItemModel = new EnumItemModel();
									enumItemModel.setId(sampleModel.getId());
									enumItemModel.setEnumId(workshopModel.getEnumModel().getId());
									enumItemModel.setPhoto(sampleModel.getPhoto());
									enumItemModel.setName(sampleModel.getName());

									deleteItem(enumItemModel);
								}
							}, null, true);

					return true;
				}
			});

			holder.scanCount.setText(String.valueOf(sampleModel.getRecordsModel().getRecords().size()));
			holder.itemName.setText(sampleModel.getName());
			// Color is indexed by row position, so the position must stay within
			// C.Workshop.COLORS.
			holder.editItem.setColorFilter(C.Workshop.COLORS[position]);

			if (isSharing) {
				holder.editItem.setVisibility(View.GONE);
			}
			else {
				holder.editItem.setVisibility(View.VISIBLE);
			}

			// The tinted white square is set first so a recycled row never keeps the previous
			// photo when this sample has none.
			holder.itemImage.setImageResource(R.drawable.white_square);
			DrawableCompat.setTint(holder.itemImage.getDrawable(), C.Workshop.COLORS[position]);

			if (!StringUtils.isEmpty(sampleModel.getPhoto())) {
				ImageFetcher.fetch(ItemsEditorActivity.this, sampleModel.getPhoto(), holder.itemImage);
			}

			return convertView;
		}

		private class ViewHolder {
			ImageView editItem;
			ImageView itemImage;
			TextView itemName;
			TextView scanCount;
		}
	}

	private void startShareActivity() {

		// Share mode is turned on and the list refreshed, then the capture is posted so it runs
		// after the list has redrawn in share mode.
		isSharing = true;
		setWorking(true);
		showLoading(true);

		adapter.notifyDataSetChanged();

		itemsList.post(new Runnable() {
			@Override
			public void run() {

				// Timestamped name keeps each capture in its own file.
				String filename = System.currentTimeMillis() + "_share.png";
				FeedModel feedModel = (FeedModel) Repository.getInstance().get(ItemsEditorActivity.this, "feed");

				// The capture needs the feed model in the Repository for its theme; without one,
				// share mode is turned off and nothing is shared.
				if (feedModel == null) {
					LogglyProvider.e("share failed. missing current feed model.");
					isSharing = false;
					adapter.notifyDataSetChanged();
					setWorking(false);
					showLoading(false);
					return;
				}

				boolean isSuccessful = ShareUtils.getShareImageWithoutTop(ItemsEditorActivity.this, feedModel.getTheme(), filename, viewById(R.id.shareable));
				// Share mode ends right after the capture, whatever its result.
				isSharing = false;
				adapter.notifyDataSetChanged();

				setWorking(false);
				showLoading(false);

				if (!isSuccessful) {
					final String title = getString(R.string.failed_to_share_title);
					final String message = getString(R.string.failed_to_share_message);
					messagePopup = showMessagePopup(title, message, null, null, false);
					sendShareAnalytics(false);
				}
				else {
					// The shared file is read from Global.BASE_DIR under the same name passed to
					// the capture.
					final File file = new File(Global.BASE_DIR, filename);
					// The share result returns under SHARE_REQUEST_CODE; the listener records
					// whether and where the image was sent.
					ShareHelper.share(ItemsEditorActivity.this, "com.jalvotec.consumer", SHARE_REQUEST_CODE, file, getString(R.string.share_message_text_items_editor), new ShareHelper.OnShareListener() {
						@Override
						public void onShare(String packageNames) {
							sendShareAnalytics(packageNames);
						}

						@Override
						public void onNotShare() {
							sendShareAnalytics(false);
						}
					});
				}
			}
		});
	}

	private void sendShareAnalytics(boolean isShared) {
		// Overloads feed one builder: not shared gives no send_by, shared gives the target names
		// and "send".
		sendShareAnalytics(isShared, "");
	}

	private void sendShareAnalytics(String whereShared) {
		sendShareAnalytics(true, whereShared);
	}

	private void sendShareAnalytics(boolean isShared, String whereShared) {
		BaseAnalyticsEvent analyticsEvent = new BaseAnalyticsEvent("Shared");
		if (isShared)
			analyticsEvent.setValue("send_by", whereShared);
		analyticsEvent.setValue("applet_name", "mini_applet_item");
		analyticsEvent.setValue("is_sent", isShared ? "send" : "canceled");
	}

	/**
	 * Deletes one item on the server. On success it removes the item's records and the item,
	 * decrements the collection's sample count, saves, refreshes the list, recolors the remaining
	 * records, redraws with reload and deletes any built model.
	 */
	private void deleteItem(final EnumItemModel enumItemModel) {
		setWorking(true);
		showLoading(true);

        SimpleAsyncTask.execute(new SimpleAsyncTask<BaseServerResponse>() {
            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                ServerAPI serverAPI = new ServerAPI(ConsumerModelParser.getInstance());
                return serverAPI.deleteEnumItem(getApplicationContext(), workshopModel.getCollectionModel().getId(), enumItemModel);
            }

            @Override
            protected void onPostExecute(BaseServerResponse response) {
                if (response.isSuccess()) {

					// remove the item's records and the item itself
                    List<RecordModel> toRemove = new ArrayList<>();
					for (RecordModel recordModel : workshopModel.getRecordsModel().getRecords()) {
						// Records belong to the item when their sample name equals the item's
						// name; ids are not compared.
						if (recordModel.getSampleName().equals(enumItemModel.getName()))
							toRemove.add(recordModel);
					}
					workshopModel.getRecordsModel().getRecords().removeAll(toRemove);

                    // Removal relies on EnumItemModel equality, since enumItemModel is a fresh
                    // object built from the sample.
                    workshopModel.getEnumModel().getEnumItemModels().remove(enumItemModel);

                    // indexOf finds the list entry equal to the current collection, and that
                    // entry's sample count is decremented.
                    int collectionIndex = workshopModel.getCollectionsModel().getCollections().indexOf(workshopModel.getCollectionModel());
					CollectionModel collectionModel = workshopModel.getCollectionsModel().getCollections().get(collectionIndex);
					collectionModel.setSampleCount(collectionModel.getSampleCount() - 1);
                    workshopModel.save(ItemsEditorActivity.this);

                    adapter.setData(workshopModel.getSamples(), true);

					// update color
					for (RecordModel recordModel : workshopModel.getRecordsModel().getRecords()) {
						// Colors follow each item's new index: with items A, B, C and B deleted,
						// C's records move from COLORS[2] to COLORS[1].
						for (int i = 0; i < workshopModel.getEnumModel().getEnumItemModels().size(); i++) {
							if (recordModel.getSampleName().equals(workshopModel.getEnumModel().getEnumItemModels().get(i).getName())) {
								recordModel.setInternalColor(C.Workshop.COLORS[i]);
								break;
							}
						}
					}
					drawChart(false, true);
					handleChanged();
                } else if (response.isConnectionError()) {
					messagePopup = ErrorUtils.showNoInternetError(ItemsEditorActivity.this, getString(R.string.failed_to_delete_item_title), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					}, null);
				} else if (response.isUnAuthorized()) {
					Utils.performLogout(getApplicationContext());
				} else if (response.isError()) {
					BaseErrorModel errorModel = response.getModel();
					response.getCode();
					messagePopup = ErrorUtils.showServerError(ItemsEditorActivity.this, getString(R.string.failed_to_delete_item_title), null, errorModel);
				} else if (response.isFail()) {
					Crashlytics.logException(new ServerApiException(response));
					messagePopup = ErrorUtils.showGeneralError(ItemsEditorActivity.this, getString(R.string.failed_to_delete_item_title), null);
				}
                setWorking(false);
                showLoading(false);
            }
        });
	}

	private void dismissPopup() {
		// Dismisses and drops both kinds of popup on the UI thread so onPause can call it safely
		// from any state.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (messagePopup != null && messagePopup.isShowing()) {
					messagePopup.dismiss();
					messagePopup = null;
				}

				if (popup != null && popup.isShowing()) {
					popup.dismiss();
					popup = null;
				}
			}
		});
	}

	/**
	 * Used by handleChanged: it lists the collection's models and deletes the first, creating none
	 * and leaving the flipper alone, unlike the build chain.
	 */
	private void deleteModel(@NonNull final CollectionModel collectionModel) {
		getModels(collectionModel);
	}

	private void getModels(@NonNull final CollectionModel collectionModel) {
		showLoading(true);
		ServerAsyncTask.execute(new ServerAsyncTask() {
			@Override
			protected BaseServerResponse doInBackground(Void... voids) {
				ServerAPI serverAPI = new ServerAPI(ConsumerModelParser.getInstance());
				BaseServerResponse serverResponse = serverAPI.getModels(ItemsEditorActivity.this, collectionModel.getId());
				return serverResponse;
			}

			@Override
			protected void onPostExecute(BaseServerResponse response) {

				if (!isActivityActive()) {
					showLoading(false);
					return;
				}

				if (response == null) {
					showLoading(false);
					messagePopup = ErrorUtils.showGeneralError(ItemsEditorActivity.this, getString(R.string.failed_to_update_applet_title), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
				}
				else if (response.isError()) {
					showLoading(false);
					BaseErrorModel errorModel = response.getModel();
					messagePopup = ErrorUtils.showServerError(ItemsEditorActivity.this, getString(R.string.failed_to_update_applet_title), null, errorModel);
				}
				else if (response.isUnAuthorized()) {
					Utils.performLogout(ItemsEditorActivity.this);
				}
				else if (response.isFail()) {
					Crashlytics.logException(new ServerApiException(response));
					showLoading(false);
					messagePopup = ErrorUtils.showGeneralError(ItemsEditorActivity.this, getString(R.string.failed_to_update_applet_title), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});
				}
				else {
					ModelsNameModel model = response.getModel();
					// Only the first listed model is deleted; loading stays on until deleteModel
					// below finishes.
					deleteModel(collectionModel, model.getRecords().get(0).getModelId());
					showLoading(false);
				}
			}
		});
	}

	/**
	 * On success decrements the passed collection's model count, copies it into the equal list
	 * entry, saves and repaints through updateActivityUI, which also picks the button label.
	 */
	private void deleteModel(final CollectionModel collectionModel, final String modelId) {

		showLoading(true);

		ServerAsyncTask.execute(new ServerAsyncTask() {
			@Override
			protected BaseServerResponse doInBackground(Void... voids) {
				ServerAPI serverAPI = new ServerAPI(ConsumerModelParser.getInstance());
				BaseServerResponse serverResponse = serverAPI.deleteModel(ItemsEditorActivity.this, modelId);
				return serverResponse;
			}

			@Override
			protected void onPostExecute(BaseServerResponse response) {

				if (!isActivityActive()) {
					showLoading(false);
					return;
				}

				if (response == null) {
					showLoading(false);
					messagePopup = ErrorUtils.showGeneralError(ItemsEditorActivity.this, getString(R.string.failed_to_update_applet_title), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
				}
				else if (response.isError()) {
					showLoading(false);
					BaseErrorModel errorModel = response.getModel();
					messagePopup = ErrorUtils.showServerError(ItemsEditorActivity.this, getString(R.string.failed_to_update_applet_title), null, errorModel);
				}
				else if (response.isUnAuthorized()) {
					Utils.performLogout(ItemsEditorActivity.this);
				}
				else if (response.isFail()) {
					Crashlytics.logException(new ServerApiException(response));
					showLoading(false);
					messagePopup = ErrorUtils.showGeneralError(ItemsEditorActivity.this, getString(R.string.failed_to_update_applet_title), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});
				}
				else {

					// update collection
					collectionModel.setNumberOfModels(collectionModel.getNumberOfModels() - 1);
					for (CollectionModel collectionModel1 : workshopModel.getCollectionsModel().getCollections()) {
						if (collectionModel1.equals(collectionModel)) {
							collectionModel1.setNumberOfModels(collectionModel.getNumberOfModels());
							break;
						}
					}

					workshopModel.save(ItemsEditorActivity.this);
					updateActivityUI();
					showLoading(false);
				}
			}
		});
  }

	private void handleCollectionLongClick() {
		// A long press on the collection view asks for confirmation before deleting the whole
		// collection.
		viewById(R.id.collection).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showMessagePopup(R.string.workshop_edit_collection_delete_title,
						R.string.workshop_edit_collection_delete_message,
						R.string.workshop_edit_collection_delete_ok_button,
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								deleteCollection();
							}
						}, null, true);
				return true;
			}
		});
	}

	protected void processIntent(Intent intent) {
		// When the intent asks to create an item, opens CreateItemActivity with the passed enum
		// and marks a new activity as started, so the next onResume skips its fetch once; the
		// processed flag is set either way.
		if (intent.getBooleanExtra("createItem", false)) {
			Intent newIntent = new Intent(this, CreateItemActivity.class);
			newIntent.putExtra("enum", intent.getSerializableExtra("enum"));
			startActivity(newIntent);
			isStartingNewActivity = true;
		}

		isOnCreateIntentProcessed = true;
	}

	private void reportCollectionDeleted(String triggerType) {
		List<SampleModel> samples = workshopModel.getSamples();
		// Builds the delete event from the same statistics as the build event, plus the trigger
		// that caused the deletion.
		BaseAnalyticsEvent analyticsEvent = new BaseAnalyticsEvent("delete applet event");
		analyticsEvent.setValue("num_of_items", workshopModel.getEnumModel().getEnumItemModels().size());
		analyticsEvent.setValue("num_of_total_scans", getTotalNumberOfScans(samples));
		// The average is 0 for a null or empty sample list; otherwise integer division, so 5 scans
		// over 2 samples give 2.
		analyticsEvent.setValue("average_num_of_scans", samples == null || samples.size() <= 0 ? 0 : getTotalNumberOfScans(samples) / samples.size());
		analyticsEvent.setValue("max_num_of_scans", getMaximumNumberOfScans(samples));
		analyticsEvent.setValue("min_num_of_scans", getMinimumNumberOfScans(samples));
		analyticsEvent.setValue("num_of_images", getNumberOfItemsWithImage(workshopModel.getEnumModel()));
		analyticsEvent.setValue("applet_image", StringUtils.isEmpty(workshopModel.getCollectionModel().getPhotoUrl()) ? "no_image" : "has_image");
		analyticsEvent.setValue("trigger", triggerType);
	}
}
