/*
 * Uploads scans that were saved on the device while offline and turns the server's answers into
 * stored results. One process-wide semaphore lets only one run happen at a time. start() loads the
 * records, and prepareLists splits them into standalone scans and mixture parents that have
 * children. processScans uploads each standalone scan, and then, unless a scan session is in
 * progress, processParents asks the server to aggregate each parent batch. Outcomes are written
 * back through ScanStorage as a status and a ScanResultModel, and local broadcasts report when
 * processing starts and stops and when each record changes. Status 1 is written on success, 3 on
 * an error result, 4 on leftover children of an invalid batch, and 0 marks a record still to be
 * processed.
 */
package com.jalvotec.consumer.serverapi;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.jalvotec.android.common.model.BaseErrorModel;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.NetworkUtils;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.analytics.analytics.AnalyticsFactory;
import com.jalvotec.consumer.applets.AppletsFacetsModelManipulatorManager;
import com.jalvotec.consumer.applets.FacetsManager;
import com.jalvotec.consumer.db.FeedStorage;
import com.jalvotec.consumer.db.ScanStorage;
import com.jalvotec.consumer.db.StorageManager;
import com.jalvotec.consumer.demo.DemoFacetsModelManipulatorManager;
import com.jalvotec.consumer.logging.LogglyProvider;
import com.jalvotec.consumer.model.AnalyzeResponseModel;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.model.ErrorFacetModel;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.FacetsModel;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.ScanModel;
import com.jalvotec.consumer.model.ScanResultModel;
import com.jalvotec.consumer.utils.DateUtils;
import com.jalvotec.consumer.utils.Prefs;
import com.jalvotec.consumer.utils.Utils;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcessOfflineRecords {

	private static final Logger log = Logger.getLogger(ProcessOfflineRecords.class).setLogLevel(1);

	/**
	 * Holds the response of the last scan uploaded by processScans and is exposed through
	 * getResponse; it stays null if no scan was sent.
	 */
	private BaseServerResponse response;
	/**
	 * Also decides whether prepareLists deletes records that have neither children nor json, and
	 * whether start runs processParents at all.
	 */
	private boolean isCurrentlyInScanningProcess = false;// in case it is true, we shouldn't wait for other scans and
															// upload result

	private Context context;

	/**
	 * Intent actions for LocalBroadcastManager: PROCESS_OFFLINE carries the boolean "processing";
	 * RECORD_UPDATED carries isConnected, id, status, record_id, complete_record and, when
	 * present, result.
	 */
	public static final String PROCESS_OFFLINE = "com.jalvotec.consumer.action.PROCESS_OFFLINE";
	public static final String ACTION_RECORD_UPDATED = "com.jalvotec.consumer.action.RECORD_UPDATED";

	/**
	 * A static semaphore with a single permit, shared by every instance, so a second start() that
	 * overlaps a running one gets no permit and returns at once instead of blocking.
	 */
	private static Semaphore lock = new Semaphore(1);
	private Prefs prefs;

	public ProcessOfflineRecords(Context context, boolean isCurrentlyInScanningProcess) {
		// Keeps the application context rather than the caller's, so the instance does not hold on
		// to an Activity.
		this.context = context.getApplicationContext();
		this.isCurrentlyInScanningProcess = isCurrentlyInScanningProcess;
		// The field is used by sendAnalyticsEvent; processParents builds its own local Prefs for
		// the id it sends.
		prefs = new Prefs(context);
	}

	/**
	 * Runs synchronously on the calling thread, server calls included, and returns this so a
	 * caller can chain getResponse().
	 */
	public ProcessOfflineRecords start() {
		log.i("Offline: ProcessOfflineRecords starting");
		// If another run holds the permit, control skips to the end and only broadcasts that
		// processing is false.
		if (lock.tryAcquire()) {
			try {
				// When offline, nothing is loaded or broadcast; the method returns through the
				// finally block, which still releases the permit.
				boolean isOnline = NetworkUtils.isNetworkConnected(context);
				if (isOnline) {
					ScanStorage scanStorage = StorageManager.getStorage(context, ScanStorage.class);
					FeedStorage feedStorage = StorageManager.getStorage(context, FeedStorage.class);

					List<ScanModel> listParentScans = new ArrayList<>();

					// models has no children - scans
					// models has children - parents
					List<ScanModel> listScans = scanStorage.getScansWithChildren(context, 0);

					// Processing is announced as true only when at least one record was loaded; an
					// empty load sends false.
					broadcastProcessOfflineStatus(listScans.size() > 0);

					// prepareLists edits listScans in place and fills listParentScans, so it must
					// run before processScans or parents would be uploaded as single scans.
					prepareLists(scanStorage, listParentScans, listScans);
					Log.d("maria", " TESTING: scans size: " + listScans.size());
					Log.d("maria", " TESTING: parents size " + listParentScans.size());
					// Standalone scans go first because processScans refreshes the children inside
					// the parent list, and processParents then reads those updated statuses.
					processScans(scanStorage, feedStorage, listParentScans, listScans);

					// During a scan session, parents are left for a later run and no final
					// processing-false broadcast is sent from here.
					if (!isCurrentlyInScanningProcess) {
						processParents(scanStorage, feedStorage, listParentScans);
						broadcastProcessOfflineStatus(false);
					}
				}
				return this;
			} catch (Exception ex) {
				log.e(ex.getMessage(), ex);
			} finally {
				lock.release();
			}
		}

		// lock not acquired or processing failed
		broadcastProcessOfflineStatus(false);
		return this;
	}

	/**
	 * For each parent with status 0, the children are classified, and then the server aggregates
	 * the batch, the batch is deleted, or the parent is marked failed or invalid. Parents with
	 * another status are only re-broadcast.
	 */
	private void processParents(ScanStorage scanStorage, FeedStorage feedStorage, List<ScanModel> listParentScans) {
		Prefs prefs = new Prefs(context);

		for (ScanModel scanModel : listParentScans) {
			try {
				ScanResultModel firstErrorScanResult = null;
				boolean hasError = false;
				boolean containsNetworkError = false;
				// Stays true unless the aggregate call reports a connection error or timeout; the
				// value goes into the RECORD_UPDATED broadcast.
				boolean isConnected = true;

				if (scanModel.getStatus() == 0) {
					ServerAPI serverAPI;
					// A parent without children is deleted locally, and continue skips its
					// broadcast.
					if (scanModel.getChildren().isEmpty()) {
						scanStorage.deleteScan(context, scanModel);
						continue;
					} else {
						int countErrorScans = 0;

						for (ScanModel scan : scanModel.getChildren()) {
							// One child with poor_connectivity tags the whole parent that way;
							// otherwise the parent is tagged "disconnected" for analytics.
							if ("poor_connectivity".equals(scan.getNetworkErrorStatus()))
								containsNetworkError = true;
							// Set as soon as any child still has status 0, which sends the parent
							// to the branch that waits on pending children.
							if (scan.getStatus() == 0)
								hasError = true;
							// Children with status 2 or 3 count as failed, and the first failed
							// child's result is kept for reuse if the batch fails.
							if (scan.getStatus() == 3 || scan.getStatus() == 2) {
								countErrorScans++;
								if (firstErrorScanResult == null) {
									firstErrorScanResult = scan.getScanResultModel();
								}
							}
						}

						if (containsNetworkError)
							scanModel.setNetworkErrorStatus("poor_connectivity");
						else
							scanModel.setNetworkErrorStatus("disconnected");

						// Example: minimum 3, four children, one failed: 3 <= 4 gives enough
						// children, and 3 <= 4 - 1 gives enough valid scans, so the server is
						// asked to aggregate.
						boolean hasEnoughNumberOfChildren = scanModel.getMinValidScans() <= scanModel.getChildren().size();
						boolean enoughValidScans = scanModel.getMinValidScans() <= scanModel.getChildren().size() - countErrorScans;
						if (!hasError) {
							if (enoughValidScans) {
								serverAPI = new ServerAPI(ConsumerModelParser.getInstance());
								BaseServerResponse response = serverAPI.aggregateResult(context, scanModel.getFeedId(), prefs.getSCiOId(), scanModel.getBatchId());
								// A null response skips updateScan and the broadcast, so the
								// parent keeps status 0 and is retried on the next run.
								if (response == null) {
									continue;
								}

								// Follows the same path as processScans: the facets pass through
								// the demo and then the applet manipulators, and an ErrorFacet in
								// the result turns the parent to status 3.
								if (response.isSuccess()) {
									FeedModel feed = feedStorage.getFeedBasic(scanModel.getFeedId());
									AnalyzeResponseModel analyzeResponseModel = (AnalyzeResponseModel) response.getModel();
									FacetsModel facetsModelOriginal = new FacetsModel(feed, analyzeResponseModel);

									// The analytics flag is 1 only when the server returned a
									// non-empty record id.
									if (!StringUtils.isEmpty(analyzeResponseModel.getRecordId())) {
										sendAnalyticsEvent(scanModel.getBatchId(), scanModel.getRecordId(), 1, scanModel.getNetworkErrorStatus());
									} else {
										sendAnalyticsEvent(scanModel.getBatchId(), scanModel.getRecordId(), 0, scanModel.getNetworkErrorStatus());
									}

									FacetsModel demoModel = DemoFacetsModelManipulatorManager.getInstance().manipulate(context, feed, facetsModelOriginal);
									FacetsModel facetsModel = AppletsFacetsModelManipulatorManager.getInstance().manipulate(context, feed.getInternalName(), scanModel, demoModel);

									ErrorFacetModel errorFacetModel = null;
									errorFacetModel = getErrorModel(facetsModel);
									if (errorFacetModel == null) {
										scanModel.setStatus(1);
										scanModel.setRecordId(facetsModel.getRecordId());
										ScanResultModel scanResultModel = new ScanResultModel();
										scanResultModel.setRead(false);
										scanResultModel.setScanId(scanModel.getId());
										scanResultModel.setFeedId(scanModel.getFeedId());
										scanResultModel.setJson(response.getHcasString());
										scanResultModel.setDate(DateUtils.getNow());
										scanResultModel.setResult(FacetsManager.getInstance().getResult(context, feed, facetsModel, errorFacetModel));
										scanResultModel.setValue(FacetsManager.getInstance().getEstimationValue(facetsModel, errorFacetModel));// estimation

										// insertOrUpdateScanResult returns a long, which is
										// narrowed to int for the result's id.
										int id = (int) scanStorage.insertOrUpdateScanResult(context, scanResultModel);

										scanResultModel.setId(id);
										scanModel.setScanResultModel(scanResultModel);

										log.d("response ok");
									} else {
										scanModel.setStatus(3);
										scanModel.setRecordId(facetsModel.getRecordId());

										ScanResultModel scanResultModel = new ScanResultModel();
										scanResultModel.setRead(false);
										scanResultModel.setScanId(scanModel.getId());
										scanResultModel.setFeedId(scanModel.getFeedId());
										scanResultModel.setJson(response.getHcasString());
										scanResultModel.setDate(DateUtils.getNow());
										scanResultModel.setResult(FacetsManager.getInstance().getError(context, errorFacetModel.getErrorType()));
										scanResultModel.setValue(null);

										int id = (int) scanStorage.insertOrUpdateScanResult(context, scanResultModel);
										scanResultModel.setId(id);
										scanModel.setScanResultModel(scanResultModel);
									}

								} else if (response.isUnAuthorized()) {
									sendAnalyticsEvent(scanModel.getBatchId(), scanModel.getRecordId(), 0, scanModel.getNetworkErrorStatus());
									// The user is logged out; the parent's status is not changed,
									// so updateScan below writes it back unchanged.
									Utils.performLogout(context);
								} else if (response.isConnectionError() || response.isTimeOut()) {
									sendAnalyticsEvent(scanModel.getBatchId(), scanModel.getRecordId(), 0, scanModel.getNetworkErrorStatus());
									// The status stays 0 so the batch is retried; only the
									// broadcast's isConnected flag changes.
									isConnected = false;
								} else if (response.isError()) {
									sendAnalyticsEvent(scanModel.getBatchId(), scanModel.getRecordId(), 0, scanModel.getNetworkErrorStatus());
									scanModel.setStatus(3);
									// Status 3 is stored at once through updateScanStatus and
									// stored again, with its result, by updateScan after the
									// branches.
									scanStorage.updateScanStatus(context, scanModel);

									BaseErrorModel errorModel = (BaseErrorModel) response.getModel();
									log.d("scan error - " + errorModel);

									ScanResultModel scanResultModel = new ScanResultModel();

									scanResultModel.setRead(false);
									scanResultModel.setScanId(scanModel.getId());
									scanResultModel.setFeedId(scanModel.getFeedId());
									scanResultModel.setJson(response.getHcasString());
									scanResultModel.setDate(DateUtils.getNow());
									scanResultModel.setResult(FacetsManager.getInstance().getError(context, errorModel.getErrorType()));
									scanResultModel.setValue(null);

									int id = (int) scanStorage.insertOrUpdateScanResult(context, scanResultModel);

									scanResultModel.setId(id);
									scanModel.setScanResultModel(scanResultModel);

								} else if (response.isFail()) {
									sendAnalyticsEvent(scanModel.getBatchId(), scanModel.getRecordId(), 0, scanModel.getNetworkErrorStatus());
									Crashlytics.log("Process offline scan failed: " + response.getHcasString());
								}

								// Persists whatever the chosen branch left on the parent,
								// including an unchanged status after logout, connection errors or
								// failures.
								scanStorage.updateScan(context, scanModel);

							} else {// there are not enough valid scans for aggregate
								// With fewer children than the minimum, the batch is deleted when
								// the pending and non-failed children together cannot reach it.
								// Example: minimum 3, two children, one failed, none pending: 0 +
								// 1 >= 3 is false, so deleteBatch runs.
								if (!hasEnoughNumberOfChildren) {
									int numberOfPendingChildren = 0;
									for (ScanModel childModel : scanModel.getChildren()) {
										if (childModel.getStatus() == 0) {
											numberOfPendingChildren++;
										}
									}
									boolean theoreticallyHasTheMinValidScans = numberOfPendingChildren + (scanModel.getChildren().size() - countErrorScans) >= scanModel.getMinValidScans();
									if (!theoreticallyHasTheMinValidScans) {
										// deleteBatch removes the server batch only when online,
										// but always removes the local parent; the broadcast below
										// still reports it.
										deleteBatch(scanModel);
									}
								} else {
									// There are enough children but too many failed, so the parent
									// is marked 3 and reuses the first failed child's result.
									scanModel.setStatus(3);
									// Here countErrorScans is at least one, because the minimum
									// fits the child count but not the count minus failures. The
									// failed child's result object is reused and is re-pointed at
									// the parent's scan id.
									scanModel.setScanResultModel(firstErrorScanResult);
									scanModel.getScanResultModel().setRead(false);
									scanModel.getScanResultModel().setDate(DateUtils.getNow());
									scanModel.getScanResultModel().setScanId(scanModel.getId());

									sendAnalyticsEvent(scanModel.getBatchId(), scanModel.getRecordId(), 0, scanModel.getNetworkErrorStatus());
									scanStorage.updateScan(context, scanModel);
								}
							}
						} else {// hasError
							// Children still at status 0 are not subtracted, so they count as
							// succeeded here; only status 2 and 3 reduce the count.
							int countSucceedScans = scanModel.getChildren().size() - countErrorScans;
							if (countSucceedScans < scanModel.getMinValidScans()) {
								int numberPending = 0;
								for (ScanModel child : scanModel.getChildren()) {
									if (child.getStatus() == 0) {
										numberPending++;
									}
								}
								// Example: min 3, three children, two with status 2 or 3 and one
								// with status 0. countSucceedScans is 1, which already counts the
								// pending child, so 1 < 3 and the parent gets an InvalidScan result.
								boolean pendingScansCouldMateTheMinValidScans = countSucceedScans >= scanModel.getMinValidScans();
								if (!pendingScansCouldMateTheMinValidScans) {
									// The parent gets status 3 and an InvalidScan result built
									// from a fresh ErrorFacetModel, with null feed and facets
									// passed to getResult.
									scanModel.setStatus(3);
									ScanResultModel invalidScanResult = new ScanResultModel();
									invalidScanResult.setRead(false);
									invalidScanResult.setScanId(scanModel.getId());
									invalidScanResult.setDate(DateUtils.getNow());
									invalidScanResult.setFeedId(scanModel.getFeedId());
									ErrorFacetModel errorFacetModel = new ErrorFacetModel();
									errorFacetModel.setErrorType("InvalidScan");
									invalidScanResult.setJson(errorFacetModel.getJson());
									invalidScanResult.setResult(FacetsManager.getInstance().getResult(context, null, null, errorFacetModel));
									scanModel.setScanResultModel(invalidScanResult);
									// update status and the result model of the parent
									scanStorage.updateScan(context, scanModel);

									// Children still at status 0 move to status 4, so they no
									// longer carry the status this class treats as waiting to be
									// processed.
									for (ScanModel child : scanModel.getChildren()) {
										if (child.getStatus() == 0) {
											child.setStatus(4);
											scanStorage.updateScan(context, child);
										}
									}
								}

							}

						}

					}

				}
				// Sent for every parent that reaches here, including parents whose status was not
				// 0 and were only reported.
				broadcastRecordUpdated(scanModel, isConnected);
			} catch (Exception e) {
				// A failure on one parent is reported and the loop moves on to the next parent.
				Crashlytics.logException(e);
			}
		}
	}

	private void sendAnalyticsEvent(String batchId, String recordId, int i, String networkErrorStatus) {
		// The int argument is 1 only on a successful analysis that returned a record id, and 0 on
		// every other call in this class.
		AnalyticsFactory.getProvider().offlineAnalysisEvent(prefs, batchId, recordId, i, networkErrorStatus);
	}

	/**
	 * Uploads each standalone scan's stored json, records the outcome, and swaps the updated scan
	 * into any parent child list so processParents sees its new status.
	 */
	private void processScans(ScanStorage scanStorage, FeedStorage feedStorage, List<ScanModel> listParentScans, List<ScanModel> listScans) {
		for (ScanModel scanModel : listScans) {
			// With no json there is nothing to upload, and the scan gets no broadcast; this only
			// happens during a scan session, since otherwise prepareLists deleted such records.
			if (StringUtils.isEmpty(scanModel.getJson()))
				continue;

			try {
				JSONObject json = new JSONObject(scanModel.getJson());
				ServerAPI serverAPI = new ServerAPI(ConsumerModelParser.getInstance());
				// The timeout argument is 15 * 1000 = 15000. The field is overwritten on each
				// iteration, so getResponse returns the last scan's response.
				response = serverAPI.scan(context, scanModel.getFeedId(), json, 15 * 1000);
				boolean connected = false;// true if the server answered
				if (response.isSuccess()) {

					AnalyzeResponseModel analyzeResponseModel = (AnalyzeResponseModel) response.getModel();
					FeedModel feed = feedStorage.getFeedBasic(scanModel.getFeedId());

					boolean recordIsEmpty = StringUtils.isEmpty(analyzeResponseModel.getRecordId()); // to avoid NullPointerException
					// Analytics are sent here only for scans without a batch id; batch members are
					// reported by processParents after aggregation.
					if (scanModel.getBatchId() == null) { // single scan
						if (!recordIsEmpty) {
							sendAnalyticsEvent(scanModel.getBatchId(), analyzeResponseModel.getRecordId(), 1, scanModel.getNetworkErrorStatus());
						} else {
							sendAnalyticsEvent(scanModel.getBatchId(), analyzeResponseModel.getRecordId(), 0, scanModel.getNetworkErrorStatus());
						}
					}

					FacetsModel facetsModelOriginal = new FacetsModel(feed, analyzeResponseModel);
					FacetsModel demoModel = DemoFacetsModelManipulatorManager.getInstance().manipulate(context, feed, facetsModelOriginal);
					FacetsModel facetsModel = AppletsFacetsModelManipulatorManager.getInstance().manipulate(context, feed.getInternalName(), scanModel, demoModel);

					connected = true;

					ErrorFacetModel errorFacetModel = null;
					errorFacetModel = getErrorModel(facetsModel);
					if (errorFacetModel == null) {
						scanModel.setStatus(1);
						scanModel.setRecordId(facetsModel.getRecordId());
						scanModel.getScanResultModel().setFeedId(scanModel.getFeedId());
						ScanResultModel scanResultModel = new ScanResultModel();// in case of mixtures, the scanResultModel is
																				// created with read true.
						if (scanModel.getParentId() > 0)
							scanResultModel.setRead(true);
						scanResultModel.setScanId(scanModel.getId());
						scanResultModel.setFeedId(scanModel.getFeedId());
						scanResultModel.setJson(response.getHcasString());
						scanResultModel.setDate(DateUtils.getNow());
						scanResultModel.setResult(FacetsManager.getInstance().getResult(context, feed, facetsModel, errorFacetModel));
						scanResultModel.setValue(FacetsManager.getInstance().getEstimationValue(facetsModel, errorFacetModel));// estimation

						// The result is stored first so its generated id is set before updateScan
						// writes the scan that refers to it.
						int id = (int) scanStorage.insertOrUpdateScanResult(context, scanResultModel);

						scanResultModel.setId(id);
						scanModel.setScanResultModel(scanResultModel);

						scanStorage.updateScan(context, scanModel);// update the status so this scan is not processed again

						// Replaces the stale copy of this child inside its parent's list so
						// aggregation sees status 1.
						updateParentChildren(listParentScans, scanModel);
					} else {
						scanModel.setStatus(3);
						scanModel.setRecordId(facetsModel.getRecordId());

						ScanResultModel scanResultModel = new ScanResultModel();
						if (scanModel.getParentId() > 0)
							scanResultModel.setRead(true);
						scanResultModel.setScanId(scanModel.getId());
						scanResultModel.setFeedId(scanModel.getFeedId());
						scanResultModel.setJson(response.getHcasString());
						scanResultModel.setDate(DateUtils.getNow());
						scanResultModel.setResult(FacetsManager.getInstance().getError(context, errorFacetModel.getErrorType()));
						scanResultModel.setValue(null);

						scanModel.setScanResultModel(scanResultModel);
						scanStorage.updateScan(context, scanModel);// update the status so this scan is not processed again

						int id = (int) scanStorage.insertOrUpdateScanResult(context, scanResultModel);
						scanResultModel.setId(id);

						updateParentChildren(listParentScans, scanModel);
					}
				} else if (response.isUnAuthorized()) {
					sendAnalyticsEvent(scanModel.getBatchId(), scanModel.getRecordId(), 0, scanModel.getNetworkErrorStatus());
					// The server answered, so connected is true; the scan's status is not changed,
					// so the record stays for a later run.
					connected = true;

					Utils.performLogout(context);

				} else if (response.isConnectionError() || response.isTimeOut()) {
					sendAnalyticsEvent(scanModel.getBatchId(), scanModel.getRecordId(), 0, scanModel.getNetworkErrorStatus());
					// The status is not changed, so the scan is uploaded again on the next run;
					// the broadcast reports it as not connected.
					connected = false;

				} else {
					if (response.isError()) {
						sendAnalyticsEvent(scanModel.getBatchId(), scanModel.getRecordId(), 0, scanModel.getNetworkErrorStatus());

						scanModel.setStatus(3);
						scanStorage.updateScanStatus(context, scanModel);// update the status so this scan is not processed again

						BaseErrorModel errorModel = (BaseErrorModel) response.getModel();
						log.d("scan error - " + errorModel);

						ScanResultModel scanResultModel = new ScanResultModel();

						if (scanModel.getParentId() > 0)
							scanResultModel.setRead(true);
						scanResultModel.setScanId(scanModel.getId());
						scanResultModel.setFeedId(scanModel.getFeedId());
						scanResultModel.setJson(response.getHcasString());
						scanResultModel.setDate(DateUtils.getNow());
						scanResultModel.setResult(FacetsManager.getInstance().getError(context, errorModel.getErrorType()));
						scanResultModel.setValue(null);

						int id = (int) scanStorage.insertOrUpdateScanResult(context, scanResultModel);

						scanResultModel.setId(id);
						scanModel.setScanResultModel(scanResultModel);
						// The parent's copy now has status 3, which processParents counts as a
						// failed child.
						updateParentChildren(listParentScans, scanModel);

					} else if (response.isFail()) {
						sendAnalyticsEvent(scanModel.getBatchId(), scanModel.getRecordId(), 0, scanModel.getNetworkErrorStatus());
						Crashlytics.log("Process offline scan failed: " + response.getHcasString());
					}
					// Any response other than success, unauthorized, connection error or timeout
					// means the server answered.
					connected = true;
				}

				Log.d("broadcasting", "TESTING: broadcasting response " + response.isSuccess());

				broadcastRecordUpdated(scanModel, connected);
			} catch (JSONException e) {
				Crashlytics.logException(e);
			}

		}
	}

	/**
	 * Splits the loaded records in place: records with children move to listParentScans, and
	 * json-less childless records are deleted unless a scan session is running.
	 */
	private void prepareLists(ScanStorage scanStorage, List<ScanModel> listParentScans, List<ScanModel> listScans) {
		Iterator<ScanModel> iterator = listScans.iterator();
		while (iterator.hasNext()) {
			ScanModel scanModel = iterator.next();
			if (!scanModel.getChildren().isEmpty()) { // mixture
				iterator.remove();
				listParentScans.add(scanModel);
			} else if (!isCurrentlyInScanningProcess && StringUtils.isEmpty(scanModel.getJson())) { // no children and no json to
																									// process. Remove!
				LogglyProvider.d("deleted a scan from the db. had no children and no json to process.");
				iterator.remove();
				// The record is removed from both the list and storage, so processScans never sees
				// it.
				scanStorage.deleteScan(context, scanModel);
			}

		}
	}

	/**
	 * Relies on ScanModel equality for contains and remove; removing and re-adding puts the
	 * updated instance at the end of the child list, so child order can change.
	 */
	private void updateParentChildren(List<ScanModel> listParentScans, ScanModel scanModel) {
		for (ScanModel parent : listParentScans) {
			if (parent.getChildren().contains(scanModel)) {
				parent.getChildren().remove(scanModel);
				parent.getChildren().add(scanModel);
			}
		}
	}

	/**
	 * Returns the last response from processScans, or null if no scan was uploaded by this
	 * instance.
	 */
	public BaseServerResponse getResponse() {
		return response;
	}

	/**
	 * Despite the parameter name, the value sent is whether offline processing is active, under
	 * the "processing" extra.
	 */
	private void broadcastProcessOfflineStatus(boolean isOnline) {
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
		Intent intent = new Intent(PROCESS_OFFLINE);
		intent.putExtra("processing", isOnline);
		manager.sendBroadcast(intent);
	}

	private final void broadcastRecordUpdated(ScanModel scanModel, boolean isConnected) {
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
		Intent intent = new Intent(ACTION_RECORD_UPDATED);
		intent.putExtra("isConnected", isConnected);
		intent.putExtra("id", scanModel.getId());
		intent.putExtra("status", scanModel.getStatus());
		intent.putExtra("record_id", scanModel.getRecordId());
		// True for a record without a batch id, or for a batch record that has children; a batch
		// child with no children of its own gives false.
		intent.putExtra("complete_record", StringUtils.isEmpty(scanModel.getBatchId()) || (!StringUtils.isEmpty(scanModel.getBatchId()) && scanModel.getChildren().size() != 0));
		if (scanModel.getScanResultModel() != null)
			intent.putExtra("result", scanModel.getScanResultModel());
		manager.sendBroadcast(intent);
	}

	/**
	 * Returns the first facet whose type is ErrorFacet, cast to ErrorFacetModel, or null when
	 * there is none; a facet with a null type would throw on equals.
	 */
	private ErrorFacetModel getErrorModel(FacetsModel facetsModel) {
		for (FacetModel facetModel : facetsModel.getFacets()) {
			if (facetModel.getType().equals("ErrorFacet")) {
				return (ErrorFacetModel) facetModel;
			}
		}
		return null;
	}

	/**
	 * The server delete runs only when online and its response is ignored; the local record is
	 * deleted either way.
	 */
	private void deleteBatch(ScanModel scanModel) {
		if (scanModel == null)
			return;

		ScanStorage scanStorage = StorageManager.getStorage(context, ScanStorage.class);

		if (NetworkUtils.isNetworkConnected(context)) {
			ServerAPI serverAPI = new ServerAPI(ConsumerModelParser.getInstance());
			serverAPI.deleteBatch(context, scanModel.getFeedId(), scanModel.getBatchId());
		}

		scanStorage.deleteScan(context, scanModel);
	}
}
