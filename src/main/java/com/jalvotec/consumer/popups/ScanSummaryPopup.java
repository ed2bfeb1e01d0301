/*
 * Shows the scans of one batch as a list and lets the user either request the batch result or
 * abort the batch. The result button counts scans with status 1 and status 0. Offline, it offers a
 * pending result once there are enough scans. Online, it asks the server to aggregate the parent
 * scan once enough scans are sent and none are pending. Abort deletes the server batch when
 * online, then deletes the parent scan locally and tells the listener. All of these paths share
 * the isDismiss flag: dismiss() closes the window only when the flag is set and otherwise opens
 * the abort prompt, so every path that ends the popup sets it first.
 */
package com.jalvotec.consumer.popups;

import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvotec.android.common.utils.NetworkUtils;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.common.utils.ViewUtils;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.android.serverconnection.ServerAsyncTask;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.activities.OfflineResultsActivity;
import com.jalvotec.consumer.activities.ResultsActivity;
import com.jalvotec.consumer.adapters.BaseAdapter;
import com.jalvotec.consumer.applets.AppletsFacetsModelManipulatorManager;
import com.jalvotec.consumer.applets.FacetsManager;
import com.jalvotec.consumer.communication.CPAsyncTask;
import com.jalvotec.consumer.config.AppletConfigurations;
import com.jalvotec.consumer.db.ScanStorage;
import com.jalvotec.consumer.db.StorageManager;
import com.jalvotec.consumer.demo.DemoFacetsModelManipulatorManager;
import com.jalvotec.consumer.interfaces.INetworkConnectionState;
import com.jalvotec.consumer.model.AnalyzeResponseModel;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.model.ErrorFacetModel;
import com.jalvotec.consumer.model.FacetsModel;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.ScanModel;
import com.jalvotec.consumer.model.ScanResultModel;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.utils.DateUtils;
import com.jalvotec.consumer.utils.ErrorUtils;
import com.crashlytics.android.Crashlytics;

import java.util.List;

/***********************************************************************************************************************
 *
 * scan summary popup
 *
 **********************************************************************************************************************/

public class ScanSummaryPopup extends BasePopupWindow implements INetworkConnectionState {

    /**
     * Reads straight from the scans field rather than from a copy, so touchScan() only has to
     * refresh it after scan statuses change.
     */
    private ListAdapter adapter;
    private List<ScanModel> scans;
    private ListView list;
    private OnActionListener onActionListener;
    private ScanModel parentScan;
    private FeedModel currentFeedModel;
    private View progressBar;
    /**
     * Gate for dismiss(): while false, a dismiss request becomes the abort confirmation instead of
     * closing the window.
     */
    private boolean isDismiss = false;
    /**
     * Written by the connection callbacks and read by the list rows to decide on the icon and on
     * whether to show a rescan button; starts as true until a loss is reported.
     */
    boolean isNetworkConnected = true;

    public ScanSummaryPopup(final BaseActivity activity, View background, List<ScanModel> scans, final FeedModel currentFeedModel, ScanModel parentScan) {
        super(activity, R.layout.scan_summary_popup_message, background, ViewGroup.LayoutParams.MATCH_PARENT, activity.getResources().getColor(R.color.transparent));
        addRequestDismissExtras(ResultsActivity.class.getSimpleName());
        addRequestDismissExtras(OfflineResultsActivity.class.getSimpleName());
        this.currentFeedModel = currentFeedModel;
        this.scans = scans;
        this.parentScan = parentScan;
        disableClosePopup();
        setAnimationStyle(R.style.PopupAnimation);
        progressBar = viewById(R.id.progressBar);
        list = (ListView) viewById(R.id.list);
        adapter = new ListAdapter(getActivity().getLayoutInflater());
        list.setAdapter(adapter);
        viewById(R.id.result).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only status 1 counts as sent and status 0 as pending; scans with any other
                // status, such as the error states shown in the list, add to neither total.
                int sentCount = 0;
                int pendingCount = 0;
                for (ScanModel scanModel : scans) {
                    if (scanModel.getStatus() == 1) {
                        sentCount++;
                    } else if (scanModel.getStatus() == 0) {
                        pendingCount++;
                    }
                }
                // The connection is checked live here rather than through the isNetworkConnected
                // field.
                if (!NetworkUtils.isNetworkConnected(activity)) { // offline
                    int totalCount = sentCount + pendingCount;
                    // Offline, sent and pending scans count together. With a minimum of 3, two
                    // sent and one pending give 3, so the pending-result popup opens. One sent and
                    // one pending give 2, so the shortfall message opens instead.
                    if (totalCount >= AppletConfigurations.getMinValidScans(currentFeedModel)) {
                        MessagePopup popup = getActivity().showMessagePopup(getActivity().getString(R.string.scan_summary_result_no_network_title), getActivity().getString(R.string.scan_summary_result_no_network_message), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Offline with enough scans, the result is handed to the listener
                                // as pending. The flag is set first, as for an online result, so
                                // the listener or a later dismiss closes the popup without the
                                // abort prompt.
                                isDismiss = true;
                                onActionListener.onPendingResult();
                            }
                        }, null, false, false);
                        popup.enableClosePopup();
                        popup.show();
                    } else {
                        noMinimumRequirements(totalCount);
                    }
                } else { // online
                    // Online, only sent scans count toward the minimum, and every pending scan
                    // must finish before the server is asked. With a minimum of 3, three sent and
                    // one pending show the wait message rather than analyzing.
                    if (sentCount >= AppletConfigurations.getMinValidScans(currentFeedModel)) {
                        if (pendingCount <= 0) {
                            analyzeParent();
                        } else {
                            waitForPendingToBeDone(pendingCount);
                        }
                    } else {
                        noMinimumRequirements(sentCount);
                    }
                }
            }
        });
        viewById(R.id.abort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAbort();
            }
        });
    }

    /**
     * Only the flag changes here; rows already drawn keep their icons and buttons until the
     * adapter is refreshed, for example through touchScan().
     */
    @Override
    public boolean onNetworkConnectionLost() {
        isNetworkConnected = false;
        return false;
    }

    @Override
    public boolean onNetworkConnectionRestored() {
        isNetworkConnected = true;
        return false;
    }

    @Override
    public boolean isNetworkConnected() {
        return isNetworkConnected;
    }

    /**
     * Lets the abort cleanup mark the popup as closable before the listener reacts.
     */
    public void setDismiss(boolean isDismiss) {
        this.isDismiss = isDismiss;
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    /**
     * notifyDataSetChanged must run on the UI thread, so callers on any thread can use this after
     * a scan's status changes.
     */
    public void touchScan() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Tells the user how many scans are missing and how many exist. With a minimum of 3 and one
     * scan, the message gets 2 and 1. Math.max keeps the missing count at 0 when there are already
     * more scans than the minimum.
     */
    private void noMinimumRequirements(int scanLength) {
        MessagePopup popup = getActivity().showMessagePopup(getActivity().getString(R.string.scan_summary_result_not_completed_title), getActivity().getString(R.string.scan_summary_result_not_completed_message, Math.max(0, AppletConfigurations.getMinValidScans(currentFeedModel) - scanLength), scanLength), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        }, null, false, false);
        popup.enableClosePopup();
        popup.setCancelOnClick(null);
        popup.show();
    }

    /**
     * The OK listener does nothing, so the summary stays open while the pending scans finish.
     */
    private void waitForPendingToBeDone(int pendingScans) {
        MessagePopup popup = getActivity().showMessagePopup(getActivity().getString(R.string.scan_summary_result_not_completed_title), getActivity().getString(R.string.scan_summary_result_pending_not_completed_message, pendingScans), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        }, null, false, false);
        popup.enableClosePopup();
        popup.setCancelOnClick(null);
        popup.show();
    }

    /**
     * Asks for confirmation first. Online, the server batch is deleted before the local cleanup
     * runs. Offline, the cleanup runs at once.
     */
    private void handleAbort() {
        getActivity().showMessagePopup(
                R.string.abort_scan_result_title,
                R.string.abort_scan_result_message,
                R.string.abort_scan_result_title,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isNetworkConnected()) {
                            deleteBatch(currentFeedModel.getId(), new Runnable() {
                                @Override
                                public void run() {
                                    // Set before onAbort so that a dismiss from the listener
                                    // closes the window rather than reopening this prompt.
                                    setDismiss(true);
                                    deleteScansFromDB();
                                    onActionListener.onAbort();
                                }
                            });
                        } else {
                            Crashlytics.log("TODO! Handle scans on server but not on device. " + scans.size() + " left on server.");
                            setDismiss(true);
                            deleteScansFromDB();
                            onActionListener.onAbort();
                        }
                    }
                }, null, false);
    }

    /**
     * Any dismiss that comes before a result, rescan or confirmed abort is turned into the abort
     * confirmation.
     */
    @Override
    public void dismiss() {
        if (isDismiss) {
            super.dismiss();
            return;
        }
        handleAbort();
    }

    /**
     * Requests the aggregated result for the parent scan's batch in the background, stores it, and
     * hands it to the listener on success.
     */
    private void analyzeParent() {
        SimpleAsyncTask.execute(new CPAsyncTask(getActivity(), getActivity().getString(R.string.failed_to_analyze_scan_title)) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected BaseServerResponse doInBackground(Void... voids) {
                // Storage and the parent scan change only when the response is successful;
                // otherwise the response is returned as it is.
                BaseServerResponse response = new ServerAPI(ConsumerModelParser.getInstance()).aggregateResult(getActivity(), currentFeedModel.getId(), getPrefs().getSCiOId(), parentScan.getBatchId());
                if (response != null && response.isSuccess()) {
                    ScanStorage scanStorage = StorageManager.getStorage(getContext(), ScanStorage.class);
                    AnalyzeResponseModel analyzeResponseModel = (AnalyzeResponseModel) response.getModel();
                    FacetsModel facetsModel = new FacetsModel(currentFeedModel, analyzeResponseModel);
                    ErrorFacetModel errorFacetModel = FacetsManager.getInstance().getErrorFacet(facetsModel);
                    parentScan.setRecordId(facetsModel.getRecordId());
                    // Status 1 when the facets hold no error facet, 3 when they do; the list shows
                    // status 3 with the error icon.
                    parentScan.setStatus(errorFacetModel == null ? 1 : 3);
                    // The parent scan is saved before the demo and applet manipulations, so its
                    // stored status reflects the server's facets as received.
                    scanStorage.updateScan(getContext(), parentScan);
                    // demo manipulation
                    facetsModel = DemoFacetsModelManipulatorManager.getInstance().manipulate(getContext(), currentFeedModel, facetsModel);
                    // applet manipulation
                    facetsModel = AppletsFacetsModelManipulatorManager.getInstance().manipulate(getContext(), currentFeedModel.getInternalName(), parentScan, facetsModel);
                    ScanResultModel scanResultModel = new ScanResultModel();
                    scanResultModel.setScanId(parentScan.getId());
                    scanResultModel.setFeedId(parentScan.getFeedId());
                    scanResultModel.setRead(true);
                    // Keeps the raw response string in the json field, which the list's error-icon
                    // handler parses back into facets.
                    scanResultModel.setJson(response.getHcasString());
                    scanResultModel.setDate(DateUtils.getNow());
                    scanResultModel.setResult(FacetsManager.getInstance().getResult(getContext(), currentFeedModel, facetsModel, errorFacetModel));
                    scanResultModel.setValue(FacetsManager.getInstance().getEstimationValue(facetsModel, errorFacetModel));
                    // The storage returns a long id, which is narrowed to int for the model.
                    scanResultModel.setId((int) scanStorage.insertOrUpdateScanResult(getContext(), scanResultModel));
                    parentScan.setScanResultModel(scanResultModel);
                }
                return response;
            }

            @Override
            protected void onSuccess(BaseServerResponse baseServerResponse) {
                AnalyzeResponseModel analyzeResponseModel = (AnalyzeResponseModel) baseServerResponse.getModel();
                // A successful response without a model shows a general error, and the popup stays
                // open because isDismiss remains false.
                if (analyzeResponseModel == null) {
                    ErrorUtils.showGeneralError(getActivity(), getActivity().getString(R.string.failed_to_analyze_scan_title), null);
                } else {
                    // Set before onResult so that the listener may dismiss the popup without the
                    // abort prompt.
                    isDismiss = true;
                    onActionListener.onResult(parentScan, analyzeResponseModel);
                }
            }

            @Override
            protected void onPostExecute() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Deletes the parent scan's batch on the server and then runs the runnable. With no batch id
     * there is nothing to delete, so the runnable runs immediately. Otherwise it runs only from
     * onSuccess, so a failed delete leaves the popup open and the local data in place.
     */
    private void deleteBatch(final String feedId, final Runnable runnable) {
        if (StringUtils.isEmpty(parentScan.getBatchId())) {
            runnable.run();
        } else {
            ServerAsyncTask.execute(new CPAsyncTask(getActivity(), getContext().getString(R.string.failed_to_delete_item_title)) {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                protected BaseServerResponse doInBackground(Void... voids) {
                    return new ServerAPI(ConsumerModelParser.getInstance()).deleteBatch(getContext(), feedId, parentScan.getBatchId());
                }

                @Override
                protected void onSuccess(BaseServerResponse baseServerResponse) {
                    runnable.run();
                }

                @Override
                protected void onPostExecute() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Deletes only the parent scan through ScanStorage; the scans list held by this popup is not
     * changed.
     */
    private void deleteScansFromDB() {
        StorageManager.getStorage(getContext(), ScanStorage.class).deleteScan(getContext(), parentScan);
    }

    /**
     * Adapter over the enclosing popup's scans list; setInternalData ignores its argument, so the
     * rows always reflect that field.
     */
    public class ListAdapter extends BaseAdapter<List<ScanModel>> {
        private LayoutInflater inflater;

        public ListAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        protected void setInternalData(List<ScanModel> scans) {
        }

        @Override
        public List<ScanModel> getData() {
            return scans;
        }

        /**
         * Rows are recycled through a ViewHolder. Each row is reset first (rescan hidden,
         * animation and icon click cleared) before its status is applied, so a recycled row never
         * keeps the previous scan's state.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_scan_summary, viewGroup, false);
                holder = new ViewHolder();
                holder.statusIcon = (ImageView) ViewUtils.viewById(convertView, R.id.status_icon);
                holder.scan = (TextView) ViewUtils.viewById(convertView, R.id.scan);
                holder.rescan = (Button) ViewUtils.viewById(convertView, R.id.rescan);
                // The tint is applied once, at inflation, to the drawable the layout provides.
                DrawableCompat.setTint(holder.statusIcon.getDrawable(), getResources().getColor(R.color.primary_color));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.rescan.setVisibility(View.GONE);
            final ScanModel scanModel = scans.get(position);
            holder.statusIcon.clearAnimation();
            holder.statusIcon.setOnClickListener(null);
            // Statuses 2 and 3 show the error icon. Clicking it re-parses the scan's stored JSON
            // to find the error facet and show its message.
            if (scanModel.getStatus() == 3 || scanModel.getStatus() == 2) {
                holder.statusIcon.setImageResource(R.drawable.quickscan_error);
                holder.statusIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            AnalyzeResponseModel analyzeResponseModel = (AnalyzeResponseModel) ConsumerModelParser.getInstance().parse(scanModel.getScanResultModel().getJson());
                            FacetsModel facetsModel = new FacetsModel(currentFeedModel, analyzeResponseModel);
                            ErrorFacetModel errorFacetModel = FacetsManager.getInstance().getErrorFacet(facetsModel);
                            String msg = FacetsManager.getInstance().getError(getContext(), errorFacetModel.getErrorType());
                            ErrorUtils.showError(getActivity(), getActivity().getString(R.string.scan_summary_scan_failed), msg, false);
                        } catch (Exception ex) {
                            Crashlytics.logException(ex);
                            ErrorUtils.showError(getActivity(), getActivity().getString(R.string.scan_summary_scan_failed), FacetsManager.getInstance().getError(getContext(), ""), false);
                        }
                    }
                });
                if (isNetworkConnected) {
                    addRescan(position, holder, scanModel);
                }
            } else if (scanModel.getStatus() == 0) {
                if (isNetworkConnected) {
                    holder.statusIcon.setImageResource(R.drawable.quickscan_before_sent);
                    holder.statusIcon.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.pending_rotate));
                } else {
                    holder.statusIcon.setImageResource(R.drawable.scan_pending);
                    if (isNetworkConnected) {
                        addRescan(position, holder, scanModel);
                    }
                }
            } else if (scanModel.getStatus() == 1) {
                holder.statusIcon.setImageResource(R.drawable.quickscan_sent_success);
                // setImageResource swaps in a new drawable, so the tint has to be applied again.
                DrawableCompat.setTint(holder.statusIcon.getDrawable(), getResources().getColor(R.color.primary_color));
                if (isNetworkConnected) {
                    addRescan(position, holder, scanModel);
                }
            }
            // Labels are 1-based, so position 0 reads as the scan string followed by 1.
            holder.scan.setText(getActivity().getString(R.string.scan_summary_scan) + " " + (position + 1));
            return convertView;
        }

        /**
         * A scan without a record id has nothing to delete on the server, so the popup closes and
         * reports the rescan at once. Otherwise the record is deleted first, and the popup closes
         * only on success. Either way isDismiss is set before dismiss() so the popup closes
         * instead of prompting for abort.
         */
        private void addRescan(final int position, final ViewHolder holder, final ScanModel scanModel) {
            holder.rescan.setVisibility(View.VISIBLE);
            holder.rescan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (StringUtils.isEmpty(scanModel.getRecordId())) {
                        isDismiss = true;
                        dismiss();
                        onActionListener.onRescan(scanModel, position);
                    } else {
                        ServerAsyncTask.execute(new CPAsyncTask(getActivity(), getActivity().getString(R.string.failed_to_delete_item_title)) {
                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                progressBar.setVisibility(View.VISIBLE);
                            }

                            @Override
                            protected BaseServerResponse doInBackground(Void... voids) {
                                return new ServerAPI(ConsumerModelParser.getInstance()).deleteRecord(getActivity(), scanModel.getRecordId());
                            }

                            @Override
                            protected void onSuccess(BaseServerResponse baseServerResponse) {
                                isDismiss = true;
                                dismiss();
                                onActionListener.onRescan(scanModel, position);
                            }

                            @Override
                            protected void onPostExecute() {
                                progressBar.setVisibility(View.GONE);
                            }

                        });
                    }
                }
            });
        }

        @Override
        public int getCount() {
            return scans.size();
        }

        @Override
        public Object getItem(int i) {
            return scans.get(i);
        }

        private class ViewHolder {
            ImageView statusIcon;
            TextView scan;
            Button rescan;
        }
    }

    /**
     * Callbacks the owner must set before any button is used. Each one is called after isDismiss
     * is set, so the owner may dismiss the popup; onRescan also receives the scan's list position.
     */
    public interface OnActionListener {
        void onPendingResult();

        void onResult(ScanModel scanModel, AnalyzeResponseModel analyzeResponseModel);

        void onRescan(ScanModel scanModel, int place);

        void onAbort();
    }
}
