/*
 * Gates app startup behind a splash screen. It asks for any denied manifest permissions, stops the
 * BLE service and polls until that service is no longer running. It then runs a one-time local
 * scan-result migration and routes the user. With no token it goes to login. Otherwise a chain of
 * server calls runs in a fixed order: scan-log migration with job polling, rollout flags, user/me,
 * firmware check, then version check. That chain ends in the home screen, onboarding, password
 * change, terms signing or an update prompt. Each server step is a CPAsyncTask whose success
 * starts the next step. They share the `popup` field for the error popup on screen, and treat
 * connection errors or timeouts as an offline start of the home screen. `handler` must exist
 * before `onResume` can schedule the first check.
 */
package com.jalvotec.consumer.activities;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.jalvotec.android.common.model.FirmwareUpgradeModel;
import com.jalvotec.android.common.utils.AppUtils;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.NetworkUtils;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.scioconnection.services.SCiOBLeService;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.common.exceptions.ServerApiException;
import com.jalvotec.common.model.JobStatusModel;
import com.jalvotec.common.model.RolloutConfigModel;
import com.jalvotec.common.model.UserModel;
import com.jalvotec.common.model.VersionStatusModel;
import com.jalvotec.common.utils.ServerPrefs;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.myprofile.ChangePasswordActivity;
import com.jalvotec.consumer.activities.sciosettings.SelectDeviceActivity;
import com.jalvotec.consumer.applets.AppletsConstants;
import com.jalvotec.consumer.applets.FacetsManager;
import com.jalvotec.consumer.communication.CPAsyncTask;
import com.jalvotec.consumer.config.Global;
import com.jalvotec.consumer.db.FeedStorage;
import com.jalvotec.consumer.db.ScanStorage;
import com.jalvotec.consumer.db.StorageManager;
import com.jalvotec.consumer.logging.LogglyProvider;
import com.jalvotec.consumer.manager.OnBoardingManager;
import com.jalvotec.consumer.model.AnalyzeResponseModel;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.model.FacetsModel;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.FeedsModel;
import com.jalvotec.consumer.model.MigrateDataModel;
import com.jalvotec.consumer.model.ScanModel;
import com.jalvotec.consumer.popups.BasePopupWindow;
import com.jalvotec.consumer.popups.MessagePopup;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.services.LastLocationService;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.utils.ErrorUtils;
import com.jalvotec.consumer.utils.Prefs;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

public class SplashScreenActivity extends BaseActivity {

    /**
     * Milliseconds between a resume that passes the check in `onResume` and the first BLE service
     * check.
     */
    private static final long DELAY = 2000;
    /**
     * 1000 * 60 * 15 = 900,000 ms. If "remind me later" was recorded within this window,
     * `checkVersionUpgrade` skips the update prompt.
     */
    private static final int FIFTEEN_MINUTES_IN_MILLISEC = 1000 * 60 * 15;

    private static final Logger log = Logger.getLogger(SplashScreenActivity.class).setLogLevel(1);
    /**
     * Request code for `UpdateAvailableActivity`. `onActivityResult` matches it to decide between
     * starting the app and finishing.
     */
    private static final int UPDATE_APP_REQUEST_CODE = 1000;
    /**
     * Permission request code. `onRequestPermissionsResult` runs the deferred setup only when this
     * code comes back.
     */
    private static final int REQ_CODE_PERMISSION = 101;
    /**
     * Stays null until setup runs in `onCreate` or `onRequestPermissionsResult`. It carries both
     * the delayed service check and the job-status re-polls.
     */
    private Handler handler;

    /**
     * Set to true only in `continueWhenServiceIsDown`, just before `nextActivity` runs. Together
     * with `bluetoothRestated` it forms `canContinue`.
     */
    private boolean serviceDown = false;
    /**
     * Set in `onStart`, which runs before `onResume`, so it is already true when the delayed
     * service check fires.
     */
    private boolean bluetoothRestated = false;
    /**
     * Decremented once per retry while the service is still running. At 0 the chain proceeds
     * anyway, so the wait is at most 12 × 500 ms = 6 s after the initial 2 s delay.
     */
    private int serviceIsDownTestCounter = 12; // 12 checks, 500 ms apart
    private AccountManager mAccountManager;
    /**
     * The one error popup this activity tracks. `onPause` dismisses it, and each task's
     * `onPostExecute` replaces it with the task's own error popup so only the newest one stays
     * referenced.
     */
    private BasePopupWindow popup;
    /**
     * Back presses are ignored unless this is true. It becomes true only when the version check
     * shows the update screen for a version that is still supported.
     */
    private boolean canBack = false;
    /**
     * Set when the update screen returns a result. After that, `onResume` no longer restarts the
     * service check and startup chain.
     */
    private boolean isFinishing = false;
    /**
     * Starts false. It is read only by the two `startApp` overloads, where it is one of the
     * conditions for marking onboarding done.
     */
    private boolean isAccountLogin = false;
    /**
     * Held in a field so that `onResume` can remove a pending instance before posting it again,
     * which keeps at most one delayed check queued on `handler`.
     */
    private final Runnable serviceCheckRunnable = new Runnable() {
        @Override
        public void run() {
            continueWhenServiceIsDown();
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        mAccountManager = AccountManager.get(this);
        // On API levels above 5.1 with any denied permission, setup moves to
        // `onRequestPermissionsResult`. `handler` stays null meanwhile, so `onResume` schedules
        // nothing.
        List<String> missingPermissions = getMissingPermissions();
        if (!missingPermissions.isEmpty() && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            requestPermissions(missingPermissions);
        } else {
            getTitleBarView().hide();
            showFloatingFeedback(false);

            setupSplashUI();
            // The `reset_cloud` extra defaults to true, so a normal launch resets the cloud
            // platform to "Default". Only a caller that passes false keeps the current setting.
            if (getIntent() != null && getIntent().getBooleanExtra("reset_cloud", true)) {
                new ServerPrefs(this).setCloudPlatform("Default");
            }

            // Asks the BLE service to stop. `continueWhenServiceIsDown` later confirms it is
            // really gone before the startup chain begins.
            SCiOBLeService.destroy(this);
            handler = new Handler();

            // Starts location updates; `onDestroy` stops them.
            LastLocationService.requestUpdate(this);
        }
    }

    private void requestPermissions(List<String> permissions) {
        // Converts the list to the array that ActivityCompat expects. The answer arrives in
        // `onRequestPermissionsResult` tagged with `REQ_CODE_PERMISSION`.
        ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), REQ_CODE_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs the same setup as the non-permission branch of `onCreate`, whether or not the user
        // granted anything. Creating `handler` here lets a later `onResume` schedule the service
        // check.
        if (requestCode == REQ_CODE_PERMISSION) {
            getTitleBarView().hide();
            showFloatingFeedback(false);

            setupSplashUI();
            if (getIntent() != null && getIntent().getBooleanExtra("reset_cloud", true)) {
                new ServerPrefs(this).setCloudPlatform("Default");
            }

            SCiOBLeService.destroy(this);
            handler = new Handler();
            // Location updates start only if fine or coarse location was granted. Granting either
            // one is enough.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                LastLocationService.requestUpdate(this);
            }
        }
    }
    private void setupSplashUI() {
        setContentView(R.layout.activity_splashscreen);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // handler is created only after setup finishes, either in onCreate or in
        // onRequestPermissionsResult. Until then a resume schedules nothing. isFinishing is set
        // when the update screen returns, so resuming after that does not start the chain again.
        // Each resume that passes the check replaces any pending delayed check.
        if (!isFinishing && handler != null) {
            handler.removeCallbacks(serviceCheckRunnable);
            handler.postDelayed(serviceCheckRunnable, DELAY);
        } else {
            log.d("splash not doing anything on resume since activity is finishing or doing work.");
        }
    }

    @Override
    protected void onStart() {
        // Set before `super.onStart()`. `canContinue` requires it, and `onStart` always precedes
        // the `onResume` that schedules the check.
        bluetoothRestated = true;
        super.onStart();
    }

    @Override
    protected boolean ignoreDefault(Defaults defaults) {
        return super.ignoreDefault(defaults);
    }

    @Override
    protected boolean showFloatingFeedback() {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Dismissing and clearing the tracked popup on pause keeps a popup from staying attached
        // to a backgrounded activity.
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            popup = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the location updates requested during setup.
        LastLocationService.stop(this);
        super.onDestroy();
    }

    @Override
    protected boolean isProtected() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Without `canBack`, back does nothing, so the user cannot leave an unsupported-version
        // prompt or the startup chain. With it, the user/me request starts again before the
        // default back handling runs.
        if (canBack) {
            requestUserMe(null);
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the update screen returns, `isFinishing` blocks `onResume` from starting over.
        // `RESULT_OK` starts the app. `RESULT_CANCELED` starts the app only if the data has
        // `supported` set to true. Any other code, or a cancel without that flag, finishes the
        // activity.
        if (requestCode == UPDATE_APP_REQUEST_CODE) {

            isFinishing = true;

            if (resultCode == RESULT_OK) {
                startApp();
            } else if (resultCode == RESULT_CANCELED) {
                if (data != null && data.getBooleanExtra("supported", false)) {
                    startApp();
                } else {
                    finish();
                }
            } else {
                finish();
            }

        } else if (requestCode == 224 && resultCode == RESULT_OK) {
            checkVersionUpgrade();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Called only from the service poll, after `serviceDown` is set. If `bluetoothRestated` is
     * false, the activity finishes and the process exits with status 2.
     */
    private void nextActivity() {
        if (!canContinue()) {
            log.d("next activity - ignored - can't continue");
            finish();
            System.exit(2);
            return;
        }

        Prefs prefs = getPrefs();

        ScanStorage scanStorage = StorageManager.getStorage(this, ScanStorage.class);
        // Runs on every launch, unlike the migration below, which runs once per user.
        scanStorage.dumpScans(this);

        // A one-time per-user migration: the "scan.result.migration" flag defaults to true. It is
        // cleared after the loop even if some scans threw, so failed scans are not retried on
        // later launches.
        if (prefs.getByUser("scan.result.migration", true)) {
            ScanStorage storage = StorageManager.getStorage(this, ScanStorage.class);
            FeedStorage feedStorage = StorageManager.getStorage(this, FeedStorage.class);
            List<ScanModel> list = storage.getScansWithChildren(this, 1);

            for (ScanModel scanModel : list) {
                // Scans that have children are skipped; only scans without children get a
                // recomputed estimation value.
                if (!scanModel.getChildren().isEmpty()) {
                    continue;
                }

                try {

                    FeedModel feedModel = feedStorage.getFeedBasic(scanModel.getFeedId());

                    ConsumerModelParser parser = (ConsumerModelParser) ConsumerModelParser.getInstance();
                    // Reparses the scan's stored JSON result and pairs it with the scan's feed,
                    // giving `FacetsManager` what it needs to compute the estimation.
                    AnalyzeResponseModel analyzeResponseModel = (AnalyzeResponseModel) parser.parse(scanModel.getScanResultModel().getJson());

                    FacetsModel facetsModel = new FacetsModel(feedModel, analyzeResponseModel);
                    Double value = FacetsManager.getInstance().getEstimationValue(facetsModel, null);

                    // A null estimate leaves the stored result unchanged; only a computed value is
                    // written back.
                    if (value != null) {
                        scanModel.getScanResultModel().setValue(value);
                        storage.insertOrUpdateScanResult(this, scanModel.getScanResultModel());
                    }

                } catch (Exception e) {
                    // A failure on one scan is reported and the loop moves on to the next scan.
                    Crashlytics.logException(e);
                }
            }

            prefs.setByUser("scan.result.migration", false);
        }

        // A stored token decides between the login screen and the logged-in path. Without one, the
        // user goes straight to login or registration.
        if (prefs.hasToken()) {

            // Offline with at least one active feed, for example a count of 2, goes straight to
            // the home screen. Offline with a count of 0, or any online case, runs the server
            // chain.
            if (!NetworkUtils.isNetworkConnected(SplashScreenActivity.this) && prefs.getActiveFeedCount() > 0) {
                startApp();
            } else {
                // The nested continuations fix the order: profile sync, then scan-log migration,
                // then rollout flags, then user/me. Each step calls the next only when it
                // succeeds, so an error stops the chain at a popup or at an offline start.
                syncBodyFatProfile(new Runnable() {
                    @Override
                    public void run() {
                        migrateMarkDeletedScans(new Runnable() {
                            @Override
                            public void run() {
                                getRolloutFlags(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Records that this session was logged in before the final
                                        // user/me request is sent.
                                        new AnalyticsPrefs(getApplicationContext()).setLastSessionLoggedIn(true);
                                        requestUserMe((Account)null);
                                    }
                                });
                            }
                        });
                    }
                });
            }


        } else {
            startLoginRegisterActivity();
        }

        // Runs synchronously right after the chain or login screen is started, so it is cleared
        // before any async step completes.
        prefs.setJustLoggedOut(false);
    }


    /**
     * On API 23 and higher, collects every permission declared in the manifest that is currently
     * denied. Below API 23, or if the package lookup fails, it returns an empty list, and
     * `onCreate` then does setup directly.
     */
    private ArrayList<String> getMissingPermissions() {
        ArrayList<String> list = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
                for (String permission : info.requestedPermissions) {
                    if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {
                        list.add(permission);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return list;
    }


    private void startLoginRegisterActivity() {
        // The registration screen is used if either self or external registration is allowed.
        // Otherwise only the login screen is offered, and the splash finishes in both cases.
        if (Global.ALLOW_SELF_REGISTRATION || Global.ALLOW_EXTERNAL_REGISTRATION) {
            startActivity(new Intent(this, LoginRegisterActivity.class));
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
        finish();
    }


    private void continueWhenServiceIsDown() {
        log.d("cont when service is down");

        // keep on rechecking the service state - if it is up - down it and check again
        if (serviceIsDownTestCounter <= 0 || !AppUtils.isAppServiceRunning(this, SCiOBLeService.class)) {
            serviceDown = true;

            log.d("continue when service is down - service is down, counter: " + serviceIsDownTestCounter);

            nextActivity();
        } else {
            serviceIsDownTestCounter--;
            serviceDown = false;

            log.d("continue when service is down - service is up, counter: " + serviceIsDownTestCounter);

            SCiOBLeService.destroy(this);
            // Retries are posted on the root view with a new Runnable each time, so the
            // `removeCallbacks` call in `onResume` does not cancel them.
            getRootView().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            continueWhenServiceIsDown();
                        }
                    }, 500);
        }
    }

    private boolean canContinue() {
        // Both conditions must be true. `nextActivity` exits the process when they are not.
        return bluetoothRestated && serviceDown;
    }


    private void checkFirmwareUpgrade() {

        // If any of the stored BLE id, firmware file versions or I2S tag is empty, the server call
        // is skipped and the flow goes straight to the version check.
        if (StringUtils.isEmpty(getPrefs().getDeviceBleId()) || StringUtils.isEmpty(getPrefs().getDeviceFirmwareFileVersions())
                || StringUtils.isEmpty(getPrefs().getDeviceI2STag())) {

            log.d("missing device file versions.");
            checkVersionUpgrade();

        } else {
            final CPAsyncTask task = new CPAsyncTask(this, getString(R.string.failed_to_initiate_app)) {
                @Override
                protected BaseServerResponse doInBackground(Void... voids) {
                    return new ServerAPI(ConsumerModelParser.getInstance())
                            .getFirmwareUpgrade(getApplicationContext(), getPrefs().getDeviceBleId(), getPrefs().getDeviceFirmwareFileVersions(), getPrefs().getDeviceI2STag());
                }

                @Override
                protected void onSuccess(BaseServerResponse response) {
                    // A success response with no model shows a general error whose button finishes
                    // the activity. The chain stops here.
                    if (response.getModel() == null) {
                        popup = ErrorUtils.showGeneralError(SplashScreenActivity.this, getString(R.string.failed_to_initiate_app), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                finish();
                            }
                        });
                        return;
                    }

                    FirmwareUpgradeModel model = (FirmwareUpgradeModel) response.getModel();
                    Prefs prefs = new Prefs(SplashScreenActivity.this);
                    // Stores the returned firmware files, then records whether an upgrade is
                    // required and that the check was done, before moving on to the version check.
                    prefs.storeFirmwareFiles(model);

                    getPrefs().setFirmwareUpgradeRequired( model.isNeedUpgrade());
                    getPrefs().setFirmwareUpgradeChecked(true);
                    checkVersionUpgrade();

                }

                @Override
                protected void onErrorsDialogDismissed() {
                    finish();
                }

                @Override
                protected void onConnectionError() {
                    // With no connection, the app opens the home screen in offline mode instead of
                    // blocking startup.
                    startApp(true);
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    // If the base task showed its own error popup, it replaces the tracked one,
                    // and any previous popup that is still showing is dismissed, so `onPause`
                    // always dismisses the popup actually on screen.
                    final MessagePopup errorsPopup = getPopupWindow();

                    if (errorsPopup != null) {
                        if (popup != null && popup.isShowing()) {
                            popup.dismiss();
                        }

                        popup = errorsPopup;
                    }
                }

                @Override
                protected void onFail(BaseServerResponse response) {
                    // A timeout is treated like a connection error (offline start). Other failures
                    // go to the base CPAsyncTask handling.
                    if (response != null && response.isTimeOut()) {
                        startApp(true);
                    } else {
                        super.onFail(response);
                    }
                }
            };

            SimpleAsyncTask.execute(task);

        }
    }


    private void checkVersionUpgrade() {
        final CPAsyncTask task = new CPAsyncTask(this, getString(R.string.failed_to_initiate_app)) {
            @Override
            protected BaseServerResponse doInBackground(Void... voids) {
                return new ServerAPI(ConsumerModelParser.getInstance()).getVersionStatus(getApplicationContext());
            }

            @Override
            protected void onSuccess(BaseServerResponse response) {
                if (response.getModel() == null) {
                    popup = ErrorUtils.showGeneralError(SplashScreenActivity.this, getString(R.string.failed_to_initiate_app), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });
                    return;
                }

                VersionStatusModel model = (VersionStatusModel) response.getModel();

                if (model.isNeedToUpgrade()) {
                    final boolean isSupported = model.isSupported();
                    final boolean notSupported = !isSupported;

                    // For a supported version, a "don't show" choice saved for this installed
                    // version name and the server's last release skips the prompt. Unsupported
                    // versions always go on to the remind-later check.
                    if (!notSupported && getPrefs().isUpdateDontShow(AppUtils.getPackageInfo(SplashScreenActivity.this).versionName, model.getLastReleased())) {
                        startApp();
                    } else {
                        long lastTime = getPrefs().getRemaindMeLaterLastTime();
                        // Uses the absolute difference, so a stored time later than now is
                        // measured by its distance too. Example: 600,000 ms (10 min) is under
                        // 900,000, so the app starts; 1,200,000 ms (20 min) shows the prompt.
                        long delay = Math.abs(System.currentTimeMillis() - lastTime);

                        // The remind-later window also applies to unsupported versions, so they
                        // too start the app within 15 minutes of a reminder.
                        if (delay < FIFTEEN_MINUTES_IN_MILLISEC) {
                            startApp();
                        } else {
                            // Back is enabled only for a supported version, which lets the user
                            // leave an optional update prompt.
                            canBack = !notSupported;
                            showUpdateAvailablePopup(notSupported, model.getUpgradePromotion(), model.getLastReleased());
                        }
                    }
                } else {
                    startApp();
                }
            }

            @Override
            protected void onConnectionError() {
                startApp(true);
            }

            @Override
            protected void onErrorsDialogDismissed() {
                finish();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                final MessagePopup errorsPopup = getPopupWindow();

                if (errorsPopup != null) {
                    if (popup != null && popup.isShowing()) {
                        popup.dismiss();
                    }

                    popup = errorsPopup;
                }
            }

            @Override
            protected void onFail(BaseServerResponse response) {
                if (response != null && response.isTimeOut()) {
                    startApp(true);
                } else {
                    super.onFail(response);
                }
            }
        };

        SimpleAsyncTask.execute(task);
    }

    private void getRolloutFlags(final Runnable runnable) {
        final CPAsyncTask task = new CPAsyncTask(this, getString(R.string.failed_to_initiate_app)) {
            @Override
            protected BaseServerResponse doInBackground(Void... voids) {
                return new ServerAPI(ConsumerModelParser.getInstance()).getRolloutConfig(getApplicationContext());
            }

            @Override
            protected void onConnectionError() {
                startApp(true);
            }

            @Override
            protected void onSuccess(BaseServerResponse response) {
                if (response.getModel() == null) {
                    popup = ErrorUtils.showGeneralError(SplashScreenActivity.this, getString(R.string.failed_to_initiate_app), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });
                    return;
                }

                final RolloutConfigModel rollouts = (RolloutConfigModel) response.getModel();
                // Caches the rollout config under "rollout" in the shared Repository before the
                // chain continues, so later screens can read it.
                Repository.getInstance().set(SplashScreenActivity.this, "rollout", rollouts);

                // `runOnUiThread` runs the continuation at once when called on the main thread,
                // and posts it to the main thread otherwise.
                runOnUiThread(runnable);
            }

            @Override
            protected void onErrorsDialogDismissed() {
                finish();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                final MessagePopup errorsPopup = getPopupWindow();

                if (errorsPopup != null) {
                    if (popup != null && popup.isShowing()) {
                        popup.dismiss();
                    }

                    popup = errorsPopup;
                }
            }

            @Override
            protected void onFail(BaseServerResponse response) {
                if (response != null && response.isTimeOut()) {
                    startApp(true);
                } else {
                    super.onFail(response);
                }
            }
        };

        SimpleAsyncTask.execute(task);
    }


    private void showUpdateAvailablePopup(boolean notSupported, String updatePromotion, String lastReleased) {
        Intent intent = new Intent(this, UpdateAvailableActivity.class);
        // The update screen gets whether this version is still supported, plus the promotion text
        // and last release. Its result comes back through `onActivityResult` with
        // `UPDATE_APP_REQUEST_CODE`.
        intent.putExtra("upgrade.supported", !notSupported);
        intent.putExtra("upgrade.promotion", updatePromotion);
        intent.putExtra("upgrade.last.released", lastReleased);
        startActivityForResult(intent, UPDATE_APP_REQUEST_CODE);
    }

    private void requestUserMe(final Account account) {

        final CPAsyncTask task = new CPAsyncTask(this, getString(R.string.failed_to_initiate_app)) {
            @Override
            protected BaseServerResponse doInBackground(Void... voids) {
                return new ServerAPI(ConsumerModelParser.getInstance()).userMe(getApplicationContext());
            }

            @Override
            protected void onSuccess(BaseServerResponse response) {
                if (response.getModel() == null) {
                    // A user/me response with no model is reported to Crashlytics as a
                    // `ServerApiException` before the error popup appears.
                    Crashlytics.logException(new ServerApiException(response));

                    popup = ErrorUtils.showGeneralError(SplashScreenActivity.this, getString(R.string.failed_to_initiate_app), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });
                    log.w("user/me request failed");

                    return;
                }

                UserModel model = (UserModel) response.getModel();

                // The user id and full model are saved before routing, so the screens started next
                // can read them from prefs.
                getPrefs().setUserId(model.getId());

                getPrefs().setUserModel(model);

                // Routing priority: a required password change comes first. Next, the status
                // "sign_pending" sends the user to terms signing. Only otherwise does startup
                // continue to the firmware check.
                if (model.isHasNeedToChangePassword()) {
                    startChangePasswordActivity();
                }
                else if ("sign_pending".equals(model.getStatus())) {
                    startSignTermsActivity();
                }
                else {
                    checkFirmwareUpgrade();
                }
            }

            @Override
            protected void onConnectionError() {
                startApp(true);
            }

            @Override
            protected void onErrorsDialogDismissed() {
                finish();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                final MessagePopup errorsPopup = getPopupWindow();

                if (errorsPopup != null) {
                    if (popup != null && popup.isShowing()) {
                        popup.dismiss();
                    }

                    popup = errorsPopup;
                }
            }

            @Override
            protected void onFail(BaseServerResponse response) {
                if (response != null && response.isTimeOut()) {
                    startApp(true);
                } else {
                    super.onFail(response);
                }
            }
        };

        SimpleAsyncTask.execute(task);
    }

    private void startApp(boolean offlineMode) {
        // The offline variant goes straight to the home screen with `offline_mode` set and does no
        // onboarding routing. Onboarding is marked "done" only if it is incomplete,
        // `isAccountLogin` is true and a device id is stored.
        if (!OnBoardingManager.isCompleted(this) && isAccountLogin && getPrefs().getSCiOId() != null) {
            OnBoardingManager.updateState(this, "done");
        }

        Intent intent = new Intent(SplashScreenActivity.this, HomeActivity.class);
        intent.putExtra("offline_mode", offlineMode);
        startActivity(intent);
        finish();
    }

    private void startApp() {
        if (!OnBoardingManager.isCompleted(this) && isAccountLogin && getPrefs().getSCiOId() != null) {
            OnBoardingManager.updateState(this, "done");
        }

        // Incomplete onboarding resumes at its next step. A saved "paired" state first clears
        // device info and resets the state to "none", so onboarding starts over from before
        // pairing.
        if (!OnBoardingManager.isCompleted(this)) {
            if(getPrefs().getOnboardingState().equals("paired")){
                getPrefs().clearDeviceInfo();
                OnBoardingManager.updateState(this, "none");
            }
            OnBoardingManager.startNextStep(this);
            finish();
        }
        else {
            startActivity(new Intent(this, HomeActivity.class));

            finish();
        }
    }

    private void handleSingleAppletMode() {
        final Prefs prefs = getPrefs();
        // With no stored device id, the user picks a device first, with `from.inapp` set.
        // Otherwise the feeds for the stored device are fetched.
        if (prefs.getSCiOId() == null) {
            Intent intent = new Intent(getApplicationContext(), SelectDeviceActivity.class);
            intent.putExtra("from.inapp", true);
            startActivity(intent);
        }
        else {
            getFeeds(prefs);
        }

    }

    private void getFeeds(final Prefs prefs) {

        final CPAsyncTask task = new CPAsyncTask(this, getString(R.string.failed_to_get_applets_title)) {
            @Override
            protected BaseServerResponse doInBackground(Void... voids) {
                try {
                    final ServerAPI api = new ServerAPI(ConsumerModelParser.getInstance());
                    final BaseServerResponse response = api.getFeed(SplashScreenActivity.this, prefs.getSCiOId());

                    // Feed storage work runs on the background thread. The model is cached under
                    // "feeds", written as LOG, and the ACTIVE set is cleaned then refilled, so old
                    // active feeds do not linger. The active feed count later lets `nextActivity`
                    // start offline.
                    if (response != null && response.isSuccess() && response.getModel() != null) {
                        FeedsModel model = (FeedsModel) response.getModel();

                        Repository.getInstance().set(SplashScreenActivity.this, "feeds", model);
                        FeedStorage storage = StorageManager.getStorage(SplashScreenActivity.this, FeedStorage.class);

                        storage.updateOrInsertFeedModel(FeedStorage.Type.LOG, SplashScreenActivity.this, model);
                        storage.clean(FeedStorage.Type.ACTIVE);
                        storage.updateOrInsertFeedModel(FeedStorage.Type.ACTIVE, SplashScreenActivity.this, model);

                        prefs.setActiveFeedCount(model.getFeeds().size());
                    }

                    return response;
                } catch (Exception e) {
                    // Any exception is reported and the task returns null instead of a response.
                    Crashlytics.logException(e);
                }

                return null;
            }

            @Override
            protected void onSuccess(BaseServerResponse response) {
                FeedsModel model = (FeedsModel)response.getModel();

                // An empty feed list shows an error whose button clears the stored device info and
                // finishes the activity.
                if(model == null || model.getFeeds().isEmpty()) {
                    LogglyProvider.e("standalone app did not find matching applet. clearing scio device. exiting app.");
                    ErrorUtils.showGeneralError(SplashScreenActivity.this, getString(R.string.standalone_scio_not_supported), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getPrefs().clearDeviceInfo();
                            finish();
                        }
                    });
                } else {
                    // prefer the last feed that has child widgets, otherwise the last feed without
                    FeedModel approvedFeed = null;
                    FeedModel nonApprovedFeed = null;
                    // The loop overwrites on each match, so the last feed with child widgets wins
                    // and the last feed without them is the fallback. Example: [A with widgets, B
                    // without, C with] picks C; [B without, D without] picks D.
                    for (FeedModel feed : model.getFeeds()) {
                        if (feed.getChildWidgets() != null && !feed.getChildWidgets().isEmpty()) {
                            approvedFeed = feed;
                        }
                        else {
                            nonApprovedFeed = feed;
                        }
                    }

                    if (approvedFeed == null) {
                        approvedFeed = nonApprovedFeed;
                    }
                    
                    if (approvedFeed != null) {

                        Repository.getInstance().set(SplashScreenActivity.this, "feed", approvedFeed);
                        // The chosen feed is cached under "feed" before the initial app activity
                        // opens, so that screen can read it.
                        Intent standAloneAppIntent = AppletsConstants.getInitialAppActivity(SplashScreenActivity.this, false);
                        startActivity(standAloneAppIntent);
                        finish();

                    } else {
                        LogglyProvider.e("standalone app did not find matching applet. clearing scio device. exiting app.");
                        ErrorUtils.showGeneralError(SplashScreenActivity.this, getString(R.string.standalone_scio_not_supported), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getPrefs().clearDeviceInfo();
                                finish();
                            }
                        });
                    }

                }
            }

            @Override
            protected void onErrorsDialogDismissed() {
                super.onErrorsDialogDismissed();
            }

            @Override
            protected void onError(BaseServerResponse response) {

                super.onError(response);
            }

            @Override
            protected void onConnectionError() {
                startApp(true);
            }

            @Override
            protected void onFail(BaseServerResponse response) {
                if (response != null && response.isTimeOut()) {
                    startApp(true);
                } else {
                    super.onFail(response);
                }
            }

            @Override
            protected void onPostExecute() {

                final MessagePopup errorsPopup = getPopupWindow();

                if (errorsPopup != null) {
                    if (popup != null && popup.isShowing()) {
                        popup.dismiss();
                    }

                    popup = errorsPopup;
                }
            }
        };

        SimpleAsyncTask.execute(task);
    }

    private void startChangePasswordActivity() {
        Intent intent = new Intent(SplashScreenActivity.this, ChangePasswordActivity.class);
        // `first.time` is set so the password screen knows it is opened from startup.
        intent.putExtra("first.time", true);
        startActivity(intent);
        finish();
    }

    private void startSignTermsActivity() {
        startActivity(new Intent(SplashScreenActivity.this, SignTermsActivity.class));
        finish();
    }

    private void migrateMarkDeletedScans(Runnable runnable) {
        // Runs until the completed flag is saved. Only a job reported completed, or finding
        // nothing to send, sets the flag.
        if (!getPrefs().getInScanLogMigrationCompleted()) {

            final ScanStorage storage = StorageManager.getStorage(this, ScanStorage.class);
            final List<ScanModel> allScans = storage.getScans(this, null, null, null, -1, false, false, false);
            final List<String> scanIds = new ArrayList<>();
            final List<String> batchIds = new ArrayList<>();

            // Scans without children send their record id. Scans with children send their batch
            // id, but only if it is non-empty.
            for (final ScanModel scan : allScans) {
                if (scan.getChildren() == null || scan.getChildren().size() == 0) {
                    scanIds.add(scan.getRecordId());
                } else {
                    if (!StringUtils.isEmpty(scan.getBatchId())) {
                        batchIds.add(scan.getBatchId());
                    }
                }
            }

            // With nothing to send, the migration is marked done and the chain continues
            // synchronously on the current thread.
            if (scanIds.isEmpty() && batchIds.isEmpty()) {
                getPrefs().setInScanLogMigrationCompleted(true);
                runnable.run();
            } else {
                final CPAsyncTask task = new CPAsyncTask(SplashScreenActivity.this, getString(R.string.failed_to_initiate_app)) {
                    @Override
                    protected BaseServerResponse doInBackground(Void... voids) {
                        log.d("Marking Scan Log - scan ids: " + String.valueOf(scanIds) + "  batch ids: " + String.valueOf(batchIds));
                        return new ServerAPI(ConsumerModelParser.getInstance()).markClientScanLogMigration(getApplicationContext(), scanIds, batchIds);
                    }

                    @Override
                    protected void onSuccess(BaseServerResponse response) {
                        if (response.getModel() == null) {
                            popup = ErrorUtils.showGeneralError(SplashScreenActivity.this, getString(R.string.failed_to_initiate_app), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    finish();
                                }
                            });
                            return;
                        }

                        MigrateDataModel model = (MigrateDataModel) response.getModel();

                        // The server answers with a job, and the chain continues only after that
                        // job finishes.
                        waitForJobToComplete(model, runnable);
                    }

                    @Override
                    protected void onConnectionError() {
                        startApp(true);
                    }

                    @Override
                    protected void onErrorsDialogDismissed() {
                        finish();
                    }

                    @Override
                    protected void onFail(BaseServerResponse response) {
                        if (response != null && response.isTimeOut()) {
                            startApp(true);
                        } else {
                            super.onFail(response);
                        }
                    }

                    @Override
                    protected void onPostExecute() {
                        super.onPostExecute();

                        final MessagePopup errorsPopup = getPopupWindow();
                        if (errorsPopup != null) {
                            if (popup != null && popup.isShowing()) {
                                popup.dismiss();
                            }

                            popup = errorsPopup;
                        }
                    }
                };

                SimpleAsyncTask.execute(task);

            }
        } else {
            runnable.run();
        }
    }

    private void syncBodyFatProfile(Runnable runnable){
        // Calls the continuation immediately, with no other work.
        runnable.run();
    }

    /**
     * Polls the migration job every 3000 ms. "Completed" saves the flag and continues. "Failed"
     * shows an error that finishes the activity. "Queued" and "running" poll again. There is no
     * connection-error or failure override, so those cases go to the base CPAsyncTask handling
     * instead of an offline start.
     */
    private void waitForJobToComplete(final MigrateDataModel model, final Runnable runnable) {
        final CPAsyncTask task = new CPAsyncTask(this, getString(R.string.failed_to_initiate_app)) {
            @Override
            protected BaseServerResponse doInBackground(Void... voids) {
                return new ServerAPI(ConsumerModelParser.getInstance()).checkJob(SplashScreenActivity.this, model.getJobId());
            }

            @Override
            protected void onSuccess(BaseServerResponse response) {
                if (response.getModel() == null) {
                    popup = ErrorUtils.showGeneralError(SplashScreenActivity.this, getString(R.string.failed_to_initiate_app), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });
                    return;
                }

                JobStatusModel statusModel = (JobStatusModel) response.getModel();

                switch (statusModel.getStatus()) {
                    case completed:
                        getPrefs().setInScanLogMigrationCompleted(true);
                        runnable.run();
                        break;
                    case failed:
                        ErrorUtils.showGeneralError(SplashScreenActivity.this, getString(R.string.failed_to_initiate_app), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                finish();
                            }
                        });
                        break;
                    case queued:
                    case running:
                        // `handler` is non-null here because the startup chain only begins from
                        // `serviceCheckRunnable`, which was posted on it.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                waitForJobToComplete(model, runnable);
                            }
                        }, 3000);
                        break;
                }
            }

            @Override
            protected void onErrorsDialogDismissed() {
                finish();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();

                final MessagePopup errorsPopup = getPopupWindow();
                if (errorsPopup != null) {
                    if (popup != null && popup.isShowing()) {
                        popup.dismiss();
                    }

                    popup = errorsPopup;
                }
            }
        };

        SimpleAsyncTask.execute(task);
    }
}
