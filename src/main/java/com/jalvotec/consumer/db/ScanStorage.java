/*
 * Stores the signed-in user's scans in SQLite across three tables: scan rows, one response row per
 * scan in scanResult, and keyed scan attributes such as notes, images, locations and user tagging.
 * The column holder classes feed the TableStructure definitions, which onCreate and onUpgrade turn
 * into table SQL. The scan-list queries join scan to scanResult and alias every column with a
 * scans or results prefix so the row readers can fetch them by name. Each read or write opens a
 * handle through StorageManager and closes it before returning, and several writes also touch the
 * feed log through FeedStorage. Where a query is scoped by user, the user id comes from Prefs at
 * call time.
 */
package com.jalvotec.consumer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.applets.FacetsManager;
import com.jalvotec.consumer.db.TableStructure.Column;
import com.jalvotec.consumer.db.TableStructure.ColumnType;
import com.jalvotec.consumer.model.ClassificationAttributeResultModel;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.model.ErrorFacetModel;
import com.jalvotec.consumer.model.EstimationAttributeModel;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.FacetsModel;
import com.jalvotec.consumer.model.MainClassificationAttributesFacetModel;
import com.jalvotec.consumer.model.MainEstimationAttributesFacetModel;
import com.jalvotec.consumer.model.ScanAttributeModel;
import com.jalvotec.consumer.model.ScanModel;
import com.jalvotec.consumer.model.ScanResultModel;
import com.jalvotec.consumer.model.SpectrumFacetModel;
import com.jalvotec.consumer.model.TableFacetModel;
import com.jalvotec.consumer.model.TableItemModel;
import com.jalvotec.consumer.model.UserTaggingModel;
import com.jalvotec.consumer.model.WidgetOutputResultModel;
import com.jalvotec.consumer.utils.DateUtils;
import com.jalvotec.consumer.utils.Prefs;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanStorage extends BaseStorage {
	/**
	 * Table names appear both in raw SQL strings and in the TableStructure definitions, so a
	 * change here alters which table every query reads and writes.
	 */
	private static final String TABLE_SCAN = "scan";
	private static final String TABLE_SCAN_RESULT = "scanResult";
	private static final String TABLE_SCAN_ATTRIBUTES = "scanAttributes";
	
	private static final Logger log = Logger.getLogger(ScanStorage.class).setLogLevel(1);
	
	/**
	 * Column definitions for the scan table. getScans treats a parentId that is null or not above
	 * zero as a top-level scan, and the filtered scan lists compare isDemoMode with 1 or 0.
	 */
	private static final class ScanColumns {
		public static final Column _ID = new Column("_id", ColumnType.INT);
		public static final Column userId = new Column("userId", ColumnType.TEXT);
		public static final Column feedId = new Column("feedId", ColumnType.TEXT);
		public static final Column json = new Column("json", ColumnType.TEXT);
		public static final Column status = new Column("status", ColumnType.INT);
		public static final Column date = new Column("date", ColumnType.TEXT);
		public static final Column recordId = new Column("recordId", ColumnType.TEXT_NULLABLE);
		/**
		 * Holds the _id of the parent scan for a child scan; the v23 upgrade gives existing rows
		 * -1, which the parentId <= 0 test in getScans reads as top-level.
		 */
		public static final Column parentId = new Column("parentId", ColumnType.INT_NULLABLE);
		public static final Column minValidScans = new Column("minValidScans", ColumnType.INT_NULLABLE);
		/**
		 * Stored under the column name childAlgo, so raw SQL must use getName() rather than the
		 * field name.
		 */
		public static final Column childAlgorithm = new Column("childAlgo", ColumnType.TEXT_NULLABLE);
		public static final Column batchId = new Column("batchId", ColumnType.TEXT_NULLABLE);
		/**
		 * Stored as an integer flag; the filtered scan queries compare it with 1 or 0 from the
		 * demo setting, so one call returns either demo or real scans.
		 */
		public static final Column isDemoMode = new Column("isDemoMode", ColumnType.BOOLEAN);
		public static final Column networkErrorStatus = new Column("networkErrorStatus", ColumnType.TEXT);
	}

	/**
	 * Column definitions for scanResult, which holds the server response JSON for one scan and
	 * joins to scan on scanId = scan._id.
	 */
	private static final class ScanResultColumns {
		public static final Column _ID = new Column("_id", ColumnType.INT);
		public static final Column userId = new Column("userId", ColumnType.TEXT);
		public static final Column feedId = new Column("feedId", ColumnType.TEXT);
		public static final Column response = new Column("response", ColumnType.TEXT);
		public static final Column scanId = new Column("scanId", ColumnType.INT);
		public static final Column date = new Column("date", ColumnType.TEXT);
		public static final Column result = new Column("result", ColumnType.TEXT);
		/**
		 * Results with read = 0 are the ones counted by getUnreadScansCount; updateScanResultsRead
		 * changes this flag.
		 */
		public static final Column read = new Column("read", ColumnType.BOOLEAN);
		/**
		 * Numeric result value, read back with CursorUtils.getDouble and used as the sort key
		 * behind getSortByResult.
		 */
		public static final Column resultValue = new Column("resultValue", ColumnType.REAL_NULLABLE);
	}
	
	/**
	 * Column definitions for scanAttributes, one row per key and value attached to a scan. The
	 * keys used here are novelty, note, image, location, user_tagging and guest; status, mandatory
	 * and serverValue decide how deleteScanAttribute removes a row.
	 */
	private static final class ScanAttributesColumns {
		public static final Column _ID = new Column("_id", ColumnType.INT);
		public static final Column userId = new Column("userId", ColumnType.TEXT);
	    public static final Column feedId = new Column("feedId", ColumnType.TEXT);
	    public static final Column scanId = new Column("scanId", ColumnType.INT);
	    public static final Column createdAt = new Column("createdAt", ColumnType.TEXT);
	    public static final Column key = new Column("key", ColumnType.TEXT);
	    public static final Column value = new Column("value", ColumnType.TEXT);
	    public static final Column status = new Column("status", ColumnType.INT);
	    public static final Column mandatory = new Column("mandatory", ColumnType.BOOLEAN);
		/**
		 * An empty serverValue on an image attribute makes isForceDelete true, so that row is
		 * deleted outright instead of being flagged.
		 */
		public static final Column serverValue = new Column("serverValue", ColumnType.TEXT_NULLABLE);
	    public static final Column attributeId = new Column("attributeId", ColumnType.TEXT_NULLABLE);
	    /**
	     * For user_tagging rows this holds the JSON written by userTaggingListToString and parsed
	     * by getScanAttribute(String); inserts with any other key store an empty string.
	     */
	    public static final Column additionalInfo = new Column("additionalInfo", ColumnType.TEXT);
	}
	
	/**
	 * Scan table schema. The parentId index serves the per-parent query that getScansByParentId
	 * runs once for each scan getScans returns.
	 */
	private static TableStructure TableScan = new TableStructure.Builder()
		.setName(TABLE_SCAN)
		.addColumn(ScanColumns.userId)
		.addColumn(ScanColumns.feedId)
		.addColumn(ScanColumns.json)
		.addColumn(ScanColumns.status)
		.addColumn(ScanColumns.date)
		.addColumn(ScanColumns.recordId)
		.addColumn(ScanColumns.parentId)
		.addColumn(ScanColumns.minValidScans)
		.addColumn(ScanColumns.childAlgorithm)
		.addColumn(ScanColumns.batchId)
		.addColumn(ScanColumns.isDemoMode)
		.addColumn(ScanColumns.networkErrorStatus)
		.addIndex(ScanColumns.parentId)
		.build();
	
	/**
	 * The unique constraint on (feedId, scanId) allows at most one result per scan within a feed;
	 * insertOrUpdateScanResult updates first and inserts only when no row matched, keeping normal
	 * writes within that rule.
	 */
	private static TableStructure TableScanResults = new TableStructure.Builder()
		.setName(TABLE_SCAN_RESULT)
		.addColumn(ScanResultColumns.userId)
		.addColumn(ScanResultColumns.feedId)
		.addColumn(ScanResultColumns.response)
		.addColumn(ScanResultColumns.scanId)
		.addColumn(ScanResultColumns.date)
		.addColumn(ScanResultColumns.result)
		.addColumn(ScanResultColumns.read)
		.addColumn(ScanResultColumns.resultValue)
		.addUniqueConstraints(new String[]{ScanResultColumns.feedId.getName(), ScanResultColumns.scanId.getName()})
		.build();
	
	/**
	 * Full attributes schema, used by onCreate and as the final table name in the v28 rebuild.
	 */
	private static TableStructure TableScanAttributes = new TableStructure.Builder()
		.setName(TABLE_SCAN_ATTRIBUTES)
		.addColumn(ScanAttributesColumns.userId)
		.addColumn(ScanAttributesColumns.feedId)
		.addColumn(ScanAttributesColumns.scanId)
		.addColumn(ScanAttributesColumns.createdAt)
		.addColumn(ScanAttributesColumns.key)
		.addColumn(ScanAttributesColumns.value)
		.addColumn(ScanAttributesColumns.status)
		.addColumn(ScanAttributesColumns.mandatory)
		.addColumn(ScanAttributesColumns.serverValue)
		.addColumn(ScanAttributesColumns.attributeId)
		.addColumn(ScanAttributesColumns.additionalInfo)
		.build();

	/**
	 * Temporary table named scanAttributes_temp holding only the first eight attribute columns.
	 * The v28 upgrade copies rows into it, drops the original and renames the copy to
	 * scanAttributes; nothing else uses it.
	 */
	private static TableStructure TableScanAttributesCopy = new TableStructure.Builder()
			.setName(TABLE_SCAN_ATTRIBUTES + "_temp")
			.addColumn(ScanAttributesColumns.userId)
			.addColumn(ScanAttributesColumns.feedId)
			.addColumn(ScanAttributesColumns.scanId)
			.addColumn(ScanAttributesColumns.createdAt)
			.addColumn(ScanAttributesColumns.key)
			.addColumn(ScanAttributesColumns.value)
			.addColumn(ScanAttributesColumns.status)
			.addColumn(ScanAttributesColumns.mandatory)
			.build();

	/**
	 * Returns resultsresultValue, the alias of scanResult.resultValue in the scan-list selects;
	 * callers pass it as orderBy to getScans.
	 */
	public String getSortByResult() {
		return "results" + ScanResultColumns.resultValue.getName();
	}
	
	/**
	 * Returns scansdate, the alias of scan.date in the scan-list selects; both tables call their
	 * date column date, so taking the name from ScanResultColumns yields the same text. The
	 * getScans overloads append desc to sort newest first.
	 */
	public String getSortByScanDate() {
		return "scans" + ScanResultColumns.date.getName();
	}
	
	/**
	 * Creates the three live tables on a fresh database; the temporary copy table is made only
	 * during the v28 upgrade.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TableScan.getSqlCreate());
		db.execSQL(TableScanResults.getSqlCreate());
		db.execSQL(TableScanAttributes.getSqlCreate());
	}

	/**
	 * Runs migrations in ascending order, each gated by oldVersion below and newVersion at or
	 * above a threshold, so a jump across several versions runs every step in between. Column
	 * additions are wrapped in try/catch and reported to Crashlytics, so a failed ALTER, such as
	 * one on a column that an earlier rebuild already created, does not stop the remaining steps.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Databases older than 12 have scan and scanResult dropped and all tables created at the
		// current structure, then return early because the fresh tables already carry every later
		// column.
		if (oldVersion < 12) {
			db.execSQL(TableScan.getSqlDrop());
			db.execSQL(TableScanResults.getSqlDrop());

			this.onCreate(db);

			return;
		}

		// Only an upgrade from exactly 16 rebuilds these two tables, losing their rows; execution
		// then continues into the later steps, whose ALTERs on the rebuilt tables hit the
		// try/catch guards.
		if (oldVersion == 16 && newVersion >= 17) {
			db.execSQL(TableScan.getSqlDrop());
			db.execSQL(TableScanResults.getSqlDrop());

			db.execSQL(TableScan.getSqlCreate());
			db.execSQL(TableScanResults.getSqlCreate());
		}

		// The attributes table is created here with a guard, so a failure is reported instead of
		// aborting the upgrade, and recordId is added to scan as nullable text.
		if (oldVersion < 19 && newVersion >= 19) {
			try {
				db.execSQL(TableScanAttributes.getSqlCreate());
			} catch (Exception e) {
				Crashlytics.logException(e);
			}

			String sql = "alter table " + TableScan.getName() + "\nadd column " + ScanColumns.recordId.getName() + " text null";
			try {
				log.d(sql);
				db.execSQL(sql);
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
        }

		// Adds the nullable numeric resultValue; results stored before this step keep null.
		if (oldVersion < 22 && newVersion >= 22) {
			String sql = "alter table " + TableScanResults.getName() + "\nadd column " + ScanResultColumns.resultValue.getName() + " real null";
			try {
				log.d(sql);
				db.execSQL(sql);
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
        }

		// Adds parentId with default -1, so existing scans count as top-level under the parentId
		// <= 0 test, then minValidScans and childAlgo with no default, each in its own guarded
		// statement.
		if (oldVersion < 23 && newVersion >= 23) {
			String sql = "alter table " + TableScan.getName() + "\nadd column " + ScanColumns.parentId.getName() + " integer default -1";
			try {
				log.d(sql);
				db.execSQL(sql);
			} catch (Exception e) {
				Crashlytics.logException(e);
			}

			{
				sql = "alter table " + TableScan.getName() + "\nadd column " + ScanColumns.minValidScans.getName() + " integer";
				try {
					log.d(sql);
					db.execSQL(sql);
				} catch (Exception e) {
					Crashlytics.logException(e);
				}
			}

			{
				sql = "alter table " + TableScan.getName() + "\nadd column " + ScanColumns.childAlgorithm.getName() + " text";
				try {
					log.d(sql);
					db.execSQL(sql);
				} catch (Exception e) {
					Crashlytics.logException(e);
				}
			}
        }

		// Adds batchId as text with no default, so older scans read it as null.
		if (oldVersion < 24 && newVersion >= 24) {
			String sql = "alter table " + TableScan.getName() + "\nadd column " + ScanColumns.batchId.getName() + " text";
			try {
				log.d(sql);
				db.execSQL(sql);
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
		}
		
		// isDemoMode defaults to 0, so scans stored before this step are treated as real scans by
		// the demo filters.
		if (oldVersion < 27 && newVersion >= 27) {
			String sql = "alter table " + TableScan.getName() + "\nadd column " + ScanColumns.isDemoMode.getName() + " integer default 0";
			try {
				log.d(sql);
				db.execSQL(sql);
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
		}

		// Three parts in order: add status (default 1) and mandatory (default 0) to attributes,
		// rebuild attributes through the temp table, then move rows from the NoveltyAnswer,
		// scanNote and scanImage tables into attributes and drop those tables.
		if (oldVersion < 28 && newVersion >= 28) {
			String sql;

			sql = "alter table " + TableScanAttributes.getName() + "\nadd column " + ScanAttributesColumns.status.getName() + " integer default 1";
			try {
				log.d(sql);
				db.execSQL(sql);
			} catch (Exception e) {
				Crashlytics.logException(e);
			}

			sql = "alter table " + TableScanAttributes.getName() + "\nadd column " + ScanAttributesColumns.mandatory.getName() + " integer default 0";
			try {
				log.d(sql);
				db.execSQL(sql);
			} catch (Exception e) {
				Crashlytics.logException(e);
			}

			{
			    // _ID is in the copied column list, so each attribute keeps its _id across the
			    // copy and rename.
			    db.execSQL(TableScanAttributesCopy.getSqlCreate());
			    // Columns are copied by name, so any source columns that the copy table lacks are
			    // left out.
			    String copyColumns = ScanAttributesColumns._ID.getName() + ", " + ScanAttributesColumns.userId.getName() + ", " + ScanAttributesColumns.feedId.getName() + ", " + ScanAttributesColumns.scanId.getName() + ", " + ScanAttributesColumns.createdAt.getName() + ", " + ScanAttributesColumns.key.getName() + ", " + ScanAttributesColumns.value.getName() + ", " + ScanAttributesColumns.status.getName() + ", " + ScanAttributesColumns.mandatory.getName();
			    db.execSQL("INSERT INTO " + TableScanAttributesCopy.getName() + " (" + copyColumns + ") SELECT " + copyColumns + " FROM " + TableScanAttributes.getName());
			    db.execSQL(TableScanAttributes.getSqlDrop());
			    db.execSQL("ALTER TABLE " + TableScanAttributesCopy.getName() + " RENAME TO " + TableScanAttributes.getName());
            }

			//getting all novelty answers
			Cursor noveltyCursor = db.rawQuery("select * from NoveltyAnswer", null);
			// Each novelty answer becomes a novelty attribute whose value is a JSON object with
			// item and answer; feedId and userId come from the scan row with the same _id and stay
			// null when no such scan exists.
			while (noveltyCursor.moveToNext()){
				String scanId = CursorUtils.getString(noveltyCursor, "scanId");
				String item = CursorUtils.getString(noveltyCursor, "item");
				String answer = CursorUtils.getString(noveltyCursor, "answer");

				String feedId = null;
				String userId = null;
				Cursor cursor = db.rawQuery("select " + ScanColumns.feedId.getName() + ", " + ScanColumns.userId.getName() + " from " + TABLE_SCAN + " where " + ScanColumns._ID.getName() + " = ?", new String[]{String.valueOf(scanId)});
				if (cursor.moveToNext()) {
					feedId = CursorUtils.getString(cursor, ScanColumns.feedId.getName());
					userId = CursorUtils.getString(cursor, ScanColumns.userId.getName());
				}
				cursor.close();

				// Migrated rows get the migration time as createdAt, status 1 and mandatory false,
				// the same fields the note and image loops below write.
				ContentValues contentValues = new ContentValues();
				contentValues.put(ScanAttributesColumns.createdAt.getName(), DateUtils.asISODate(System.currentTimeMillis()));
				contentValues.put(ScanAttributesColumns.key.getName(), "novelty");
				contentValues.put(ScanAttributesColumns.status.getName(), 1);
				contentValues.put(ScanAttributesColumns.mandatory.getName(), false);
				contentValues.put(ScanAttributesColumns.scanId.getName(), scanId);
				contentValues.put(ScanAttributesColumns.feedId.getName(), feedId);
				contentValues.put(ScanAttributesColumns.userId.getName(), userId);

				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("item", item);
					jsonObject.put("answer", answer);
				} catch (JSONException e) {
				}

				contentValues.put(ScanAttributesColumns.value.getName(), jsonObject.toString());
				db.insert(TableScanAttributes.getName(), null, contentValues);
			}
			noveltyCursor.close();
			//getting all users scanNotes
			Cursor scanNoteCursor = db.rawQuery("select * from scanNote", null);
			// Notes and images carry their own userId and feedId, so no scan lookup is needed; the
			// note text or image value is stored unchanged under key note or image.
			while (scanNoteCursor.moveToNext()){
				String scanId = CursorUtils.getString(scanNoteCursor, "scanId");
				String note = CursorUtils.getString(scanNoteCursor, "note");
				String userId = CursorUtils.getString(scanNoteCursor, "userId");
				String feedId = CursorUtils.getString(scanNoteCursor, "feedId");

				ContentValues contentValues = new ContentValues();
				contentValues.put(ScanAttributesColumns.createdAt.getName(), DateUtils.asISODate(System.currentTimeMillis()));
				contentValues.put(ScanAttributesColumns.key.getName(), "note");
				contentValues.put(ScanAttributesColumns.status.getName(), 1);
				contentValues.put(ScanAttributesColumns.mandatory.getName(), false);
				contentValues.put(ScanAttributesColumns.scanId.getName(), scanId);
				contentValues.put(ScanAttributesColumns.feedId.getName(), feedId);
				contentValues.put(ScanAttributesColumns.userId.getName(), userId);
				contentValues.put(ScanAttributesColumns.value.getName(), note);
				db.insert(TableScanAttributes.getName(), null, contentValues);
			}
			scanNoteCursor.close();

			//getting all users images
			Cursor scanImageCursor = db.rawQuery("select * from scanImage", null);
			while (scanImageCursor.moveToNext()){
				String scanId = CursorUtils.getString(scanImageCursor, "scanId");
				String image = CursorUtils.getString(scanImageCursor, "image");
				String userId = CursorUtils.getString(scanImageCursor, "userId");
				String feedId = CursorUtils.getString(scanImageCursor, "feedId");

				ContentValues contentValues = new ContentValues();
				contentValues.put(ScanAttributesColumns.createdAt.getName(), DateUtils.asISODate(System.currentTimeMillis()));
				contentValues.put(ScanAttributesColumns.key.getName(), "image");
				contentValues.put(ScanAttributesColumns.status.getName(), 1);
				contentValues.put(ScanAttributesColumns.mandatory.getName(), false);
				contentValues.put(ScanAttributesColumns.scanId.getName(), scanId);
				contentValues.put(ScanAttributesColumns.feedId.getName(), feedId);
				contentValues.put(ScanAttributesColumns.userId.getName(), userId);
				contentValues.put(ScanAttributesColumns.value.getName(), image);
				db.insert(TableScanAttributes.getName(), null, contentValues);
			}
			scanImageCursor.close();

			// Rows are deleted before the tables are dropped, and the drops use if exists so they
			// run even when a table is missing.
			db.delete("NoveltyAnswer", null, null);
			db.delete("scanNote", null, null);
			db.delete("scanImage", null, null);

			db.execSQL("drop table if exists NoveltyAnswer");
			db.execSQL("drop table if exists scanNote");
			db.execSQL("drop table if exists scanImage");
		}

		// Adds nullable serverValue text to attributes.
		if (oldVersion < 29 && newVersion >= 29) {
			String sql = "alter table " + TableScanAttributes.getName() + "\nadd column " + ScanAttributesColumns.serverValue.getName() + " text";
			try {
				log.d(sql);
				db.execSQL(sql);
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
		}

		// Rewrites every stored response into a new JSON shape with _type, record_id, an errors
		// array, a results array and spectrum. Each row is parsed with ConsumerModelParser; a row
		// that fails to parse or update is logged and reported and keeps its old JSON, and the
		// loop moves to the next row.
		if (oldVersion < 31 && newVersion >= 31) {
			Cursor cursor = db.rawQuery("select * from " + TableScanResults.getName(), null);
			while (cursor.moveToNext()) {
				String response = CursorUtils.getString(cursor, ScanResultColumns.response.getName());
				log.d("response original json: " + response);
				try {
					FacetsModel facetsModel = (FacetsModel) ConsumerModelParser.getInstance().parse(response);

					// _type is fixed to POST widgetscan2 and record_id is taken from the parsed
					// facets model.
					JSONObject newJsonObject = new JSONObject();
					newJsonObject.put("_type", "POST widgetscan2");
					newJsonObject.put("record_id", facetsModel.getRecordId());

					// An error facet, if FacetsManager finds one, becomes the single errors entry
					// and suppresses all results, so an error response migrates with an empty
					// results array.
					boolean hasError = false;
					JSONArray errors = new JSONArray();
					{
						ErrorFacetModel errorFacet = FacetsManager.getInstance().getErrorFacet(facetsModel);
						if (errorFacet != null) {
							JSONObject errorJsonObject = new JSONObject();
							errorJsonObject.put("error_type", errorFacet.getErrorType());
							errors.put(errorJsonObject);
							hasError = true;
						}
					}
					newJsonObject.put("errors", errors);

					JSONArray results = new JSONArray();
					if (!hasError) {
						//checking if we have table..

						boolean hasTable = false;

						// First pass only detects a TableFacet or FoodTableFacet; when one is
						// present the second pass skips the main estimation facet because the
						// table rows already supply estimation results.
						for (FacetModel facetModel : facetsModel.getFacets()) {
							String type = facetModel.getType();

							switch (type) {
								case "FoodTableFacet":
								case "TableFacet": {
									log.d("we have table facet in our facets...");
									hasTable = true;
									break;
								}
							}
						}

						// Second pass converts facets in their stored order; facet types not named
						// in the switch add nothing.
						for (FacetModel facetModel : facetsModel.getFacets()) {
							log.d("going to handle the following type: " + facetModel.getType());
							String type = facetModel.getType();
							switch (type) {
								case "SpectrumFacet": {
									log.d("handling sperctrum facet...");
									SpectrumFacetModel spectrumFacetModel = (SpectrumFacetModel) facetModel;
									JSONArray jsonArray = new JSONArray();
									// Each reflectance Float is widened to a double and appended,
									// giving one JSON number per spectrum point.
									for (int i = 0; i < spectrumFacetModel.getSpectrumReflectance().length; i++) {
										Float value = spectrumFacetModel.getSpectrumReflectance()[i];
										jsonArray.put(Double.valueOf(value.doubleValue()));
									}
									newJsonObject.put("spectrum", jsonArray);
									log.d("done sperctrum facet: " + jsonArray.toString());
									break;
								}
								case "TableFacet":
								case "FoodTableFacet": {
									log.d("handling table facet...");
									// Each table row becomes one estimation result with name,
									// unit, value and label, so a table with three rows adds three
									// entries to results.
									for (TableItemModel tableItem : ((TableFacetModel) facetModel).getTableItems()) {
										WidgetOutputResultModel tableResult = new WidgetOutputResultModel();
										tableResult.setParameterType("estimation");
										tableResult.setParameterName(tableItem.getName());
										tableResult.setUnit(tableItem.getUnit());
										tableResult.setValue(tableItem.getValue());
										tableResult.setLabel(tableItem.getLabel());

										results.put(tableResult.getJson());
										log.d("DONE handling table facet item: " + tableResult.getJson().toString());
									}
									break;
								}
								case "MainClassificationAttributesFacet": {
									log.d("handling main classification facet...");
									MainClassificationAttributesFacetModel mainClassificationAttributesFacetModel = (MainClassificationAttributesFacetModel) facetModel;
									// Only the first classification attribute is migrated, with
									// the classifier name as parameter name and the type
									// classification.
									ClassificationAttributeResultModel classificationAttributeResultModel = mainClassificationAttributesFacetModel.getClassificationAttributeModels().get(0);

									WidgetOutputResultModel classificationResult = new WidgetOutputResultModel();
									classificationResult.setImageUrl(classificationAttributeResultModel.getImageUrl());
									classificationResult.setText(classificationAttributeResultModel.getText());
									classificationResult.setInfoPageUrl(classificationAttributeResultModel.getPageUrl());
									classificationResult.setLabel(classificationAttributeResultModel.getName());
									classificationResult.setParameterName(mainClassificationAttributesFacetModel.getClassifierName());
									classificationResult.setParameterType("classification");

									results.put(classificationResult.getJson());
									log.d("Done handling main classification facet: " + classificationResult.getJson());
									break;
								}
								case "MainEstimationAttributesFacet": {
									// continue moves on to the next facet of the for loop rather
									// than just leaving the switch.
									if (hasTable) {
										log.d("NOT handling main estimation facet. already handled by table facet");
										continue;
									}
									log.d("handling main estimation facet..");
									// Only the first estimation attribute is migrated, as an
									// estimation result with its name, units, value and label.
									EstimationAttributeModel estimationAttributeModel = ((MainEstimationAttributesFacetModel) facetModel).getEstimationAttributeModels().get(0);

									WidgetOutputResultModel estimationResult = new WidgetOutputResultModel();
									estimationResult.setParameterType("estimation");
									estimationResult.setParameterName(estimationAttributeModel.getName());
									estimationResult.setUnit(estimationAttributeModel.getUnits());
									estimationResult.setValue(estimationAttributeModel.getValue());
									estimationResult.setLabel(estimationAttributeModel.getLabel());

									results.put(estimationResult.getJson());
									log.d("Done handling main estimation facet: " + estimationResult.getJson().toString());
									break;
								}
							}
						}
					}

					log.d("Done processing facets: " + results.toString());

					newJsonObject.put("results", results);
					if (!newJsonObject.has("spectrum")) {
						newJsonObject.put("spectrum", null);
					}
					// The update is keyed by the row's _id read from the same cursor, with the new
					// JSON passed as a bound argument.
					String resultId = CursorUtils.getString(cursor, ScanResultColumns._ID.getName());
					String sql = "update " + TableScanResults.getName() + " set " + ScanResultColumns.response.getName() + " = ? where " + ScanResultColumns._ID.getName() + " = ?";
					try {
						log.d(sql);
						db.execSQL(sql, new Object[]{newJsonObject.toString(), resultId});
					} catch (Exception e) {
						log.d("failed to update new response json: " + e.getMessage());
						Crashlytics.logException(e);
					}

				} catch (Exception e) {
					log.d("failed to parse response original json: " + e.getMessage());
					Crashlytics.logException(e);
				}
			}

			cursor.close();
		}

		// Adds networkErrorStatus text to scan; older rows read it as null.
		if (oldVersion < 34 && newVersion >= 34) {
			String sql = "alter table " + TableScan.getName() + "\nadd column " + ScanColumns.networkErrorStatus.getName() + " text";
			try {
				log.d(sql);
				db.execSQL(sql);
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
		}
		// Adds attributeId and additionalInfo text to attributes, each in its own guarded
		// statement, so one failure does not block the other.
		if (oldVersion < 38 && newVersion >= 38) {
			String sql;

			sql = "alter table " + TableScanAttributes.getName() + "\nadd column " + ScanAttributesColumns.attributeId.getName() + " text";
			try {
				log.d(sql);
				db.execSQL(sql);
			} catch (Exception e) {
				Crashlytics.logException(e);
			}

			sql = "alter table " + TableScanAttributes.getName() + "\nadd column " + ScanAttributesColumns.additionalInfo.getName() + " text";
			try {
				log.d(sql);
				db.execSQL(sql);
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
		}
	}

	ScanStorage() { }
	
	public ScanStorage(Context context) {
		super(context);
	}
	
	/**
	 * Empties all three tables for every user, not only the current one, and keeps the schema.
	 */
	@Override
	public void clean() {
		SQLiteDatabase db = StorageManager.getInstance().openDatabaseWrite();
		db.delete(TableScan.getName(), null, null);
		db.delete(TableScanResults.getName(), null, null);
		db.delete(TableScanAttributes.getName(), null, null);
		StorageManager.getInstance().closeDatabaseWrite();
	}

	//////////////////////////////////////////////// SELECTS ////////////////////////////////////////////////
	public List<ScanModel> getScans(Context context, int ...statuses) {
		// Newest first by scan date, no feed or date filter, no limit (-1), guest-tagged scans
		// included, children excluded, demo filter from the saved preference.
		return getScans(context, null, null, getSortByScanDate() + " desc", -1, true, false, new Prefs(context).isAllowDemoData(), statuses);
	}

	/**
	 * Same defaults as the statuses-only overload, except that the caller chooses demo or real
	 * scans; clearDemoScans calls this with true.
	 */
	public List<ScanModel> getScans(Context context, boolean demoMode, int ...statuses) {
		return getScans(context, null, null, getSortByScanDate() + " desc", -1, true, false, demoMode, statuses);
	}

	/**
	 * Differs only by including child scans, so children appear alongside parents in the returned
	 * list as well as inside each parent's children.
	 */
	public List<ScanModel> getScansWithChildren(Context context, int ...statuses) {
		return getScans(context, null, null, getSortByScanDate() + " desc", -1, true, true, new Prefs(context).isAllowDemoData(), statuses);
	}

	/**
	 * Keeps guest-tagged scans and excludes children, with the demo filter taken from Prefs.
	 */
	public List<ScanModel> getScans(Context context, String feedId, String lessThanDate, String orderBy, int limit, int ...statuses) {
		return getScans(context, feedId, lessThanDate, orderBy, limit, true, false, new Prefs(context).isAllowDemoData(), statuses);
	}


	/**
	 * Builds one select joining each scan to its result and to a guest attribute, appends the
	 * filters, then maps each row to a ScanModel and loads its attributes and child scans with
	 * separate queries. Columns are aliased with a scans or results prefix because both tables
	 * share names such as _id, feedId and date.
	 */
	public List<ScanModel> getScans(Context context, String feedId, String lessThanDate, String orderBy, int limit, boolean includeAttributed, boolean includeChildren, boolean demoMode, int ...statuses) {
		SQLiteDatabase db = StorageManager.getInstance().openDatabaseRead();
		List<ScanModel> list = new ArrayList<ScanModel>();
		// Both joins are left joins, so scans without a result are still listed. The attributes
		// join only matches key guest; attr.value is null for scans with no guest attribute, which
		// is what the includeAttributed filter tests.
		String sql =    "select scans." + ScanColumns._ID.getName() + " as scans" + ScanColumns._ID.getName() +
						", scans." + ScanColumns.feedId.getName() + " as scans" + ScanColumns.feedId.getName() +
						", scans." + ScanColumns.date.getName() + " as scans" + ScanColumns.date.getName() +
						", scans." + ScanColumns.json.getName() + " as scans" + ScanColumns.json.getName() +
						", scans." + ScanColumns.status.getName() + " as scans" + ScanColumns.status.getName() +
		
						", scans." + ScanColumns.recordId.getName() + " as scans" + ScanColumns.recordId.getName() +
						", scans." + ScanColumns.parentId.getName() + " as scans" + ScanColumns.parentId.getName() +
						", scans." + ScanColumns.minValidScans.getName() + " as scans" + ScanColumns.minValidScans.getName() +
						", scans." + ScanColumns.childAlgorithm.getName() + " as scans" + ScanColumns.childAlgorithm.getName() +
						", scans." + ScanColumns.batchId.getName() + " as scans" + ScanColumns.batchId.getName() +
						", scans." + ScanColumns.isDemoMode.getName() + " as scans" + ScanColumns.isDemoMode.getName() +
						", scans." + ScanColumns.networkErrorStatus.getName() + " as scans" + ScanColumns.networkErrorStatus.getName() +
		
						", results." + ScanResultColumns._ID.getName() + " as results" + ScanResultColumns._ID.getName() +
						", results." + ScanResultColumns.scanId.getName() + " as results" + ScanResultColumns.scanId.getName() +
						", results." + ScanResultColumns.date.getName() + " as results" + ScanResultColumns.date.getName() +
						", results." + ScanResultColumns.response.getName() + " as results" + ScanResultColumns.response.getName() +
						", results." + ScanResultColumns.feedId.getName() + " as results" + ScanResultColumns.feedId.getName() +
						", results." + ScanResultColumns.result.getName() + " as results" + ScanResultColumns.result.getName() +
						", results." + ScanResultColumns.read.getName() + " as results" + ScanResultColumns.read.getName() +
						", results." + ScanResultColumns.resultValue.getName() + " as results" + ScanResultColumns.resultValue.getName() +
						"  from " + TABLE_SCAN + " scans left join " + TABLE_SCAN_RESULT + " results on scans." + ScanColumns._ID.getName() + " = results." + ScanResultColumns.scanId.getName() +
								" left join " + TABLE_SCAN_ATTRIBUTES + " attr on scans." + ScanColumns._ID.getName() + " = attr." + ScanAttributesColumns.scanId.getName() + " and attr." + ScanAttributesColumns.key.getName() + " = 'guest'" +

						"\n" +
						"where scans." + ScanColumns.userId.getName() + "=? ";
		// Arguments are added in the order their ? placeholders are appended: user id, then
		// feedId, then lessThanDate.
		List<String> args = new ArrayList<String>();
		args.add(String.valueOf(new Prefs(context).getUserID()));
		// Statuses are written into the SQL as integers rather than bound. For {1, 3} the loop
		// builds "1, 3, " and the substring drops the trailing comma and space, giving in (1, 3);
		// an empty or null array adds no status filter.
		if (statuses != null && statuses.length > 0) {
			String statusesStr = "";
			for (int i : statuses)
				statusesStr += (i + ", ");
			statusesStr = statusesStr.substring(0, statusesStr.length() - 2);
			sql += "and scans." + ScanColumns.status.getName() + " in (" + statusesStr + ")\n";
		}
		
		if (feedId != null) {
			sql += "and scans." + ScanColumns.feedId.getName() + "=? \n";
			args.add(feedId);
		}
		
		// lessThanDate is compared as text, so it must use the same string format as the stored
		// date for the comparison to follow time order.
		if (lessThanDate != null) {
			sql += "and scans." + ScanColumns.date.getName() + " < ? \n";
			args.add(lessThanDate);
		}

		// With includeAttributed false, scans that have a guest attribute with a value are
		// dropped.
		if (includeAttributed == false)
			sql += "and attr." + ScanAttributesColumns.value.getName() + " is null \n";

		// Children are scans with parentId above zero; a null or non-positive parentId marks a
		// top-level scan.
		if (includeChildren == false)
			sql += "and ((scans." + ScanColumns.parentId.getName() + " is null) or (scans." + ScanColumns.parentId.getName() + " <= 0)) \n";

		// The demo filter is always added, so one call returns either demo or real scans, never
		// both.
		sql += "and scans." + ScanColumns.isDemoMode.getName() + " = " + (demoMode ? "1" : "0") + " \n";

		// orderBy is appended as raw SQL and must name a column or alias from the select list,
		// such as scansdate or resultsresultValue.
		if (orderBy != null)
			sql += " order by " + orderBy;
		
		log.d("sql: " + sql);
		Cursor cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));
		// counti counts rows read; with limit 5 the loop stops right after the fifth scan, and
		// with -1 it never matches, so every row is returned.
		int counti = 0;
		while (cursor.moveToNext()) {
			counti++;
			ScanModel  model = new ScanModel();
			model.setId(CursorUtils.getInt(cursor, "scans" + ScanColumns._ID.getName()));
			model.setFeedId(CursorUtils.getString(cursor, "scans" + ScanColumns.feedId.getName()));
			model.setJson(CursorUtils.getString(cursor, "scans" + ScanColumns.json.getName()));
			model.setStatus(CursorUtils.getInt(cursor, "scans" + ScanColumns.status.getName()));
			model.setDate(CursorUtils.getString(cursor, "scans" + ScanColumns.date.getName()));
			model.setRecordId(CursorUtils.getString(cursor, "scans" + ScanColumns.recordId.getName()));
			model.setParentId(CursorUtils.getInt(cursor, "scans" + ScanColumns.parentId.getName()));
			model.setMinValidScans(CursorUtils.getInt(cursor, "scans" + ScanColumns.minValidScans.getName()));
			model.setChildAlgo(CursorUtils.getString(cursor, "scans" + ScanColumns.childAlgorithm.getName()));
			model.setBatchId(CursorUtils.getString(cursor, "scans" + ScanColumns.batchId.getName()));
			model.setDemoMode(CursorUtils.getBoolean(cursor, "scans" + ScanColumns.isDemoMode.getName()));
			model.setNetworkErrorStatus(CursorUtils.getString(cursor, "scans" + ScanColumns.networkErrorStatus.getName()));

			// A ScanResultModel is attached to every scan, including those for which the left join
			// found no result row.
			ScanResultModel result = new ScanResultModel();
			result.setId(CursorUtils.getInt(cursor, "results" + ScanResultColumns._ID));
			result.setFeedId(CursorUtils.getString(cursor, "results" + ScanResultColumns.feedId));
			result.setJson(CursorUtils.getString(cursor, "results" + ScanResultColumns.response));
			result.setScanId(CursorUtils.getInt(cursor, "results" + ScanResultColumns.scanId));
			result.setDate(CursorUtils.getString(cursor, "results" + ScanResultColumns.date));
			result.setResult(CursorUtils.getString(cursor, "results" + ScanResultColumns.result));
			result.setRead(CursorUtils.getBoolean(cursor, "results" + ScanResultColumns.read));
			result.setValue(CursorUtils.getDouble(cursor, "results" + ScanResultColumns.resultValue));
			model.setScanResultModel(result);
			
			// Five attribute lists are loaded per scan, each by its own query with no status
			// filter; user_tagging is read without the createdAt ordering the other four use.
			model.getAttributeModels().put("novelty", getScanAttributes(context, model.getFeedId(), model.getId(), "novelty"));
			model.getAttributeModels().put("note", getScanAttributes(context, model.getFeedId(), model.getId(), "note"));
			model.getAttributeModels().put("image", getScanAttributes(context, model.getFeedId(), model.getId(), "image"));
			model.getAttributeModels().put("location", getScanAttributes(context, model.getFeedId(), model.getId(), "location"));
			model.getAttributeModels().put("user_tagging", getScanAttributes(context, model.getFeedId(), model.getId(), "user_tagging",  false));
			
			// Children come from getScansByParentId, which maps scan and result columns only, so
			// child models carry no attributes or nested children.
			model.getChildren().addAll(getScansByParentId(context, model.getFeedId(), model.getId()));
			
			list.add(model);
			
			if (counti == limit)
				break;
		}
		
		cursor.close();
		StorageManager.getInstance().closeDatabaseRead();
		return list;
	}

	/**
	 * Parses the additionalInfo JSON of a user_tagging row. Empty input gives a blank model. If a
	 * key is missing, its getter throws, the fields set before it stay and the rest keep their
	 * defaults. The keys match those userTaggingListToString writes.
	 */
	private UserTaggingModel getScanAttribute(String additionalInfo) {
		UserTaggingModel userTaggingModel = new UserTaggingModel();
		try {
			if(!StringUtils.isEmpty(additionalInfo)) {
				JSONObject jsonObject = new JSONObject(additionalInfo);

				userTaggingModel.setMandatory(jsonObject.getBoolean("isMandatory"));
				userTaggingModel.setType(jsonObject.getInt("type"));
				userTaggingModel.setValue(jsonObject.getString("value"));
				userTaggingModel.setName(jsonObject.getString("name"));
				userTaggingModel.setScanAttributeId(jsonObject.getString("id"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userTaggingModel;
	}

	/**
	 * Collects the recordId of every scan of the user in the current demo mode, children included
	 * and any status; duplicates collapse and the set can hold null for scans without a record id.
	 */
	public Set<String> getScanRecordIds(Context context) {
		HashSet<String> result = new HashSet<String>();

		List<ScanModel> scans = getScansWithChildren(context);
		for (ScanModel scanModel : scans) {
			result.add(scanModel.getRecordId());
		}

		return result;
	}
	
	/**
	 * Loads the given scans of the current user with result, attributes and children, newest
	 * first. Unlike the filtered getScans it adds no demo, child or guest filter, and a null or
	 * empty list selects all of the user's scans.
	 */
	public List<ScanModel> getScans(Context context, List<Integer> scanIds) {
		SQLiteDatabase db = StorageManager.getInstance().openDatabaseRead();
		List<ScanModel> list = new ArrayList<ScanModel>();
		String sql =    "select scans." + ScanColumns._ID.getName() + " as scans" + ScanColumns._ID.getName() +
						", scans." + ScanColumns.feedId.getName() + " as scans" + ScanColumns.feedId.getName() +
						", scans." + ScanColumns.date.getName() + " as scans" + ScanColumns.date.getName() +
						", scans." + ScanColumns.json.getName() + " as scans" + ScanColumns.json.getName() +
						", scans." + ScanColumns.status.getName() + " as scans" + ScanColumns.status.getName() +
		
						", scans." + ScanColumns.recordId.getName() + " as scans" + ScanColumns.recordId.getName() +
						", scans." + ScanColumns.parentId.getName() + " as scans" + ScanColumns.parentId.getName() +
						", scans." + ScanColumns.minValidScans.getName() + " as scans" + ScanColumns.minValidScans.getName() +
						", scans." + ScanColumns.childAlgorithm.getName() + " as scans" + ScanColumns.childAlgorithm.getName() +
						", scans." + ScanColumns.batchId.getName() + " as scans" + ScanColumns.batchId.getName() +
						", scans." + ScanColumns.isDemoMode.getName() + " as scans" + ScanColumns.isDemoMode.getName() +
						", scans." + ScanColumns.networkErrorStatus.getName() + " as scans" + ScanColumns.networkErrorStatus.getName() +
		
						", results." + ScanResultColumns._ID.getName() + " as results" + ScanResultColumns._ID.getName() +
						", results." + ScanResultColumns.scanId.getName() + " as results" + ScanResultColumns.scanId.getName() +
						", results." + ScanResultColumns.date.getName() + " as results" + ScanResultColumns.date.getName() +
						", results." + ScanResultColumns.response.getName() + " as results" + ScanResultColumns.response.getName() +
						", results." + ScanResultColumns.feedId.getName() + " as results" + ScanResultColumns.feedId.getName() +
						", results." + ScanResultColumns.result.getName() + " as results" + ScanResultColumns.result.getName() +
						", results." + ScanResultColumns.read.getName() + " as results" + ScanResultColumns.read.getName() +
						", results." + ScanResultColumns.resultValue.getName() + " as results" + ScanResultColumns.resultValue.getName() +
						"  from " + TABLE_SCAN + " scans left join " + TABLE_SCAN_RESULT + " results on scans." + ScanColumns._ID.getName() + " = results." + ScanResultColumns.scanId.getName() +
						"\n" +
						"where scans." + ScanColumns.userId.getName() + "=? ";
		String userIdArg = String.valueOf(new Prefs(context).getUserID());
		
		// Ids are inlined the same way as statuses: [4, 9] becomes in (4, 9).
		if (scanIds != null && scanIds.size() > 0) {
			String scanidsStr = "";
			for (int i : scanIds)
				scanidsStr += (i + ", ");
			scanidsStr = scanidsStr.substring(0, scanidsStr.length() - 2);
			sql += "and scans." + ScanColumns._ID.getName() + " in (" + scanidsStr + ")\n";
		}
		
		// Sorts on the scansdate alias, newest first.
		sql += " order by scans" + ScanColumns.date.getName() + " desc";
		
		log.d("sql: " + sql);
		Cursor cursor = db.rawQuery(sql, new String[]{userIdArg});
		while (cursor.moveToNext()) {
			ScanModel  model = new ScanModel();
			model.setId(CursorUtils.getInt(cursor, "scans" + ScanColumns._ID.getName()));
			model.setFeedId(CursorUtils.getString(cursor, "scans" + ScanColumns.feedId.getName()));
			model.setJson(CursorUtils.getString(cursor, "scans" + ScanColumns.json.getName()));
			model.setStatus(CursorUtils.getInt(cursor, "scans" + ScanColumns.status.getName()));
			model.setDate(CursorUtils.getString(cursor, "scans" + ScanColumns.date.getName()));
			model.setRecordId(CursorUtils.getString(cursor, "scans" + ScanColumns.recordId.getName()));
			model.setParentId(CursorUtils.getInt(cursor, "scans" + ScanColumns.parentId.getName()));
			model.setMinValidScans(CursorUtils.getInt(cursor, "scans" + ScanColumns.minValidScans.getName()));
			model.setChildAlgo(CursorUtils.getString(cursor, "scans" + ScanColumns.childAlgorithm.getName()));
			model.setBatchId(CursorUtils.getString(cursor, "scans" + ScanColumns.batchId.getName()));
			model.setDemoMode(CursorUtils.getBoolean(cursor, "scans" + ScanColumns.isDemoMode.getName()));
			model.setNetworkErrorStatus(CursorUtils.getString(cursor, "scans" + ScanColumns.networkErrorStatus.getName()));

			ScanResultModel result = new ScanResultModel();
			result.setId(CursorUtils.getInt(cursor, "results" + ScanResultColumns._ID));
			result.setFeedId(CursorUtils.getString(cursor, "results" + ScanResultColumns.feedId));
			result.setJson(CursorUtils.getString(cursor, "results" + ScanResultColumns.response));
			result.setScanId(CursorUtils.getInt(cursor, "results" + ScanResultColumns.scanId));
			result.setDate(CursorUtils.getString(cursor, "results" + ScanResultColumns.date));
			result.setResult(CursorUtils.getString(cursor, "results" + ScanResultColumns.result));
			result.setRead(CursorUtils.getBoolean(cursor, "results" + ScanResultColumns.read));
			result.setValue(CursorUtils.getDouble(cursor, "results" + ScanResultColumns.resultValue));
			model.setScanResultModel(result);
			
			model.getAttributeModels().put("novelty", getScanAttributes(context, model.getFeedId(), model.getId(), "novelty"));
			model.getAttributeModels().put("note", getScanAttributes(context, model.getFeedId(), model.getId(), "note"));
			model.getAttributeModels().put("image", getScanAttributes(context, model.getFeedId(), model.getId(), "image"));
			model.getAttributeModels().put("location", getScanAttributes(context, model.getFeedId(), model.getId(), "location"));
			model.getAttributeModels().put("user_tagging", getScanAttributes(context, model.getFeedId(), model.getId(), "user_tagging",  false));

			model.getChildren().addAll(getScansByParentId(context, model.getFeedId(), model.getId()));
			
			list.add(model);
		}
		
		cursor.close();
		StorageManager.getInstance().closeDatabaseRead();
		return list;
	}
	
	//////////////////////////////////////////////// INSERTS ////////////////////////////////////////////////
	public long insertScan(Context context, ScanModel model) {
		// Inserts the scan row, touches the feed log and, if the model carries a result, stores
		// it, all inside one transaction; returns the new row id, or -1 when the insert fails.
		SQLiteDatabase db = StorageManager.getInstance().openDatabaseWrite();
		long insertedId = -1;
		db.beginTransaction();
		try {
			ContentValues contentValues = new ContentValues();
			String userId = new Prefs(context).getUserID();
			contentValues.put(ScanColumns.userId.getName(), userId);
			contentValues.put(ScanColumns.feedId.getName(), model.getFeedId());
			contentValues.put(ScanColumns.json.getName(), model.getJson());
			contentValues.put(ScanColumns.status.getName(), model.getStatus());
			contentValues.put(ScanColumns.date.getName(), model.getDate());
			contentValues.put(ScanColumns.parentId.getName(), model.getParentId());
			contentValues.put(ScanColumns.minValidScans.getName(), model.getMinValidScans());
			contentValues.put(ScanColumns.childAlgorithm.getName(), model.getChildAlgo());
			contentValues.put(ScanColumns.batchId.getName(), model.getBatchId());
			contentValues.put(ScanColumns.recordId.getName(), model.getRecordId());
			// The demo flag comes from the current preference, not from the model; updateScan
			// writes model.isDemoMode() instead.
			contentValues.put(ScanColumns.isDemoMode.getName(), new Prefs(context).isAllowDemoData());
			contentValues.put(ScanColumns.networkErrorStatus.getName(), model.getNetworkErrorStatus());

			insertedId = db.insert(TABLE_SCAN, null, contentValues);
			
			FeedStorage feedService = StorageManager.getStorage(context, FeedStorage.class);
			feedService.touchLogFeed(db, userId, model.getFeedId());
			
			// insertOrUpdateScanResult opens its own write handle and transaction through
			// StorageManager. The result's scanId must already be set by the caller, since the id
			// inserted above is not copied into it here.
			if (model.getScanResultModel() != null)
				insertOrUpdateScanResult(context, model.getScanResultModel());
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		StorageManager.getInstance().closeDatabaseWrite();
		return insertedId;
	}

	/**
	 * Serializes a user-tagging attribute into the additionalInfo JSON that
	 * getScanAttribute(String) reads back: id, isMandatory, value, name and type. The model must
	 * be a UserTaggingModel, otherwise the casts throw ClassCastException.
	 */
	private String userTaggingListToString(ScanAttributeModel model) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject = new JSONObject();
			jsonObject.put("id", ((UserTaggingModel) model).getScanAttributeId());
			jsonObject.put("isMandatory", model.isMandatory());
			jsonObject.put("value", model.getValue());
			jsonObject.put("name", ((UserTaggingModel) model).getName());
			jsonObject.put("type", ((UserTaggingModel) model).getType());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	/**
	 * Overwrites every scan column of the row with the model's id and the current user, touches
	 * the feed log and saves any attached result in one transaction. Returns true when at least
	 * one row changed, since db.update returns the number of rows affected.
	 */
	public boolean updateScan(Context context, ScanModel model) {
		SQLiteDatabase db = StorageManager.getInstance().openDatabaseWrite();
		long id = -1;
		db.beginTransaction();
		try {
			ContentValues contentValues = new ContentValues();
			String userId = new Prefs(context).getUserID();
			contentValues.put(ScanColumns.userId.getName(), userId);
			contentValues.put(ScanColumns.feedId.getName(), model.getFeedId());
			contentValues.put(ScanColumns.json.getName(), model.getJson());
			contentValues.put(ScanColumns.status.getName(), model.getStatus());
			contentValues.put(ScanColumns.date.getName(), model.getDate());
			contentValues.put(ScanColumns.parentId.getName(), model.getParentId());
			contentValues.put(ScanColumns.minValidScans.getName(), model.getMinValidScans());
			contentValues.put(ScanColumns.childAlgorithm.getName(), model.getChildAlgo());
			contentValues.put(ScanColumns.recordId.getName(), model.getRecordId());
			contentValues.put(ScanColumns.batchId.getName(), model.getBatchId());
			contentValues.put(ScanColumns.isDemoMode.getName(), model.isDemoMode());
			contentValues.put(ScanColumns.networkErrorStatus.getName(), model.getNetworkErrorStatus());

			id = db.update(TABLE_SCAN, contentValues, ScanColumns.userId.getName() + "=? and " + ScanColumns._ID + "=?", new String[]{userId, String.valueOf(model.getId())});
			
			FeedStorage feedService = StorageManager.getStorage(context, FeedStorage.class);
			feedService.touchLogFeed(db, userId, model.getFeedId());
			
			if (model.getScanResultModel() != null)
				insertOrUpdateScanResult(context, model.getScanResultModel());

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		StorageManager.getInstance().closeDatabaseWrite();
		return id > 0;
	}

	/**
	 * Deletes only the result row of this scan for the current user and feed; the scan row and its
	 * attributes remain.
	 */
	public void deleteScanResult(Context context, ScanModel model) {
		SQLiteDatabase db = StorageManager.getInstance().openDatabaseWrite();
		db.beginTransaction();
		try {
			String userId = new Prefs(context).getUserID();
			db.delete(TABLE_SCAN_RESULT,
					ScanResultColumns.userId.getName() + "=? and " +
							ScanResultColumns.feedId.getName() + "=?" +
							" and " + ScanResultColumns.scanId.getName() + "=?",
					new String[]{userId, model.getFeedId(), String.valueOf(model.getId())});

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		StorageManager.getInstance().closeDatabaseWrite();
	}

	public boolean deleteScanAttribute(ScanModel model, ScanAttributeModel attribute) {

		// Hard delete for force-deletable images and for status 0 or 6; any other status gets a
		// soft delete that sets status 5. The soft path only matches rows with mandatory = 0, so a
		// mandatory attribute is left unchanged and the method returns false.
		if (isForceDelete(attribute) || attribute.getStatus() == 0 || attribute.getStatus() == 6) {
			SQLiteDatabase db = StorageManager.getInstance().openDatabaseWrite();
			// The hard delete matches on feedId and the attribute _id only, without user or scan
			// id.
			int id = db.delete(TABLE_SCAN_ATTRIBUTES,
				ScanAttributesColumns.feedId.getName() + "=? and " +
						ScanAttributesColumns._ID.getName() + "=?",
				new String[]{model.getFeedId(), String.valueOf(attribute.getId())});

			StorageManager.getInstance().closeDatabaseWrite();

			return id > 0;

		} else {
			SQLiteDatabase db = StorageManager.getInstance().openDatabaseWrite();
			db.beginTransaction();
			int id = -1;
			try {
				ContentValues values = new ContentValues();
				values.put(ScanAttributesColumns.status.getName(), 5);
				id = db.update(TABLE_SCAN_ATTRIBUTES, values,
						ScanAttributesColumns.mandatory.getName() + "= 0 and " + ScanAttributesColumns.scanId.getName() + "=? and " +
								ScanAttributesColumns._ID.getName() + "=? and " +
								ScanAttributesColumns.feedId.getName() + "=?",
						new String[]{String.valueOf(model.getId()), String.valueOf(attribute.getId()), model.getFeedId()});

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}

			StorageManager.getInstance().closeDatabaseWrite();

			return id > 0;
		}
	}

	/**
	 * True only for a non-null attribute with key image whose serverValue is empty.
	 */
	private boolean isForceDelete(ScanAttributeModel model) {
		return  (model != null && model.getKey().equals("image") && StringUtils.isEmpty(model.getServerValue()));
	}

	public void updateScanStatus(Context context, ScanModel scanModel) {
		// Writes only status, recordId and networkErrorStatus, leaving the scan's other columns
		// unchanged, and touches the feed log in the same transaction.
		SQLiteDatabase db = StorageManager.getInstance().openDatabaseWrite();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put(ScanColumns.status.getName(), scanModel.getStatus());
			values.put(ScanColumns.recordId.getName(), scanModel.getRecordId());
			values.put(ScanColumns.networkErrorStatus.getName(), scanModel.getNetworkErrorStatus());

			String userId = new Prefs(context).getUserID();
			db.update(TABLE_SCAN, values, ScanColumns.userId.getName() + "=? and " + ScanColumns._ID + "=?", new String[]{userId, String.valueOf(scanModel.getId())});
			
			FeedStorage feedService = StorageManager.getStorage(context, FeedStorage.class);
			feedService.touchLogFeed(db, userId, scanModel.getFeedId());

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		StorageManager.getInstance().closeDatabaseWrite();
	}
	
	public long insertOrUpdateScanResult(Context context, ScanResultModel model) {
		// Update-then-insert keyed by scanId. On insert the new row id is returned; on update the
		// model's own id is returned, since db.update yields a row count rather than an id.
		// dumpScans runs after the handle is closed.
		SQLiteDatabase db = StorageManager.getInstance().openDatabaseWrite();
		long insertedId = -1;
		db.beginTransaction();
		try {
			ContentValues contentValues = new ContentValues();
			String userId = new Prefs(context).getUserID();
			contentValues.put(ScanResultColumns.userId.getName(), userId);
			contentValues.put(ScanResultColumns.feedId.getName(), model.getFeedId());
			contentValues.put(ScanResultColumns.response.getName(), model.getJson());
			contentValues.put(ScanResultColumns.scanId.getName(), model.getScanId());
			contentValues.put(ScanResultColumns.date.getName(), model.getDate());
			contentValues.put(ScanResultColumns.result.getName(), model.getResult());
			contentValues.put(ScanResultColumns.read.getName(), model.isRead());
			contentValues.put(ScanResultColumns.resultValue.getName(), model.getValue());
			
			// The update does not filter by user or feed, so whichever result row has this scanId
			// is overwritten.
			long result = db.update(TABLE_SCAN_RESULT, contentValues, ScanResultColumns.scanId.getName() + "=?", new String[]{String.valueOf(model.getScanId())});
			
			if (result <= 0) {
				result = db.insert(TABLE_SCAN_RESULT, null, contentValues);
				insertedId = result;
				if (result > 0)
					log.d("Scan Results created");
			} else {
				insertedId = model.getId();
				log.d("Scan Results updated");
			}
			
			FeedStorage feedService = StorageManager.getStorage(context, FeedStorage.class);
			feedService.touchLogFeed(db, userId, model.getFeedId());
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		StorageManager.getInstance().closeDatabaseWrite();
		
		dumpScans(context);
		
		return insertedId;
	}

	//////////////////////////////////////////////// DELETES ////////////////////////////////////////////////
	public void deleteScan(Context context, ScanModel model) {
		// Defaults to cancelling attributes rather than deleting them.
		deleteScan(context, model, true);
	}
	
	/**
	 * Removes the scan row, its result and its child scans for the current user and feed in one
	 * transaction, then touches the feed log. If any step throws, endTransaction runs without the
	 * success mark and the deletes are rolled back.
	 */
	public void deleteScan(Context context, ScanModel model, boolean cancelAttributes) {
		SQLiteDatabase db = StorageManager.getInstance().openDatabaseWrite();
		String userId = new Prefs(context).getUserID();
		db.beginTransaction();
		try {
			db.delete(TABLE_SCAN, 
					ScanColumns.userId.getName() + "=? and " +
					ScanColumns.feedId.getName() + "=?" +
					" and " + ScanColumns._ID.getName() + "=?", 
					new String[]{userId, model.getFeedId(), String.valueOf(model.getId())});
			db.delete(TABLE_SCAN_RESULT, 
					ScanResultColumns.userId.getName() + "=? and " +
					ScanResultColumns.feedId.getName() + "=?" +
					" and " + ScanResultColumns.scanId.getName() + "=?", 
					new String[]{userId, model.getFeedId(), String.valueOf(model.getId())});

			// With cancelAttributes the attribute rows stay and get status 5, the same value
			// deleteScanAttribute writes for a soft delete; otherwise they are deleted.
			if (cancelAttributes) {
				ContentValues contentValues = new ContentValues();
				contentValues.put(ScanAttributesColumns.status.getName(), 5);

				db.update(TABLE_SCAN_ATTRIBUTES, contentValues,
						ScanAttributesColumns.userId.getName() + "=? and " +
								ScanAttributesColumns.feedId.getName() + "=?" +
								" and " + ScanAttributesColumns.scanId.getName() + "=?",
						new String[]{userId, model.getFeedId(), String.valueOf(model.getId())});
			} else {
				db.delete(TABLE_SCAN_ATTRIBUTES,
						ScanAttributesColumns.userId.getName() + "=? and " +
						ScanAttributesColumns.feedId.getName() + "=?" +
						" and " + ScanAttributesColumns.scanId.getName() + "=?",
						new String[]{userId, model.getFeedId(), String.valueOf(model.getId())});
			}
			// Child scans are matched by parentId equal to this scan's id; only their scan rows
			// are deleted here.
			db.delete(TABLE_SCAN,
					ScanColumns.userId.getName() + "=? and " +
						ScanColumns.feedId.getName() + "=?" +
						" and " + ScanColumns.parentId.getName() + "=?",
					new String[]{userId, model.getFeedId(), String.valueOf(model.getId())});
			
			FeedStorage feedService = StorageManager.getStorage(context, FeedStorage.class);
			feedService.touchLogFeed(db, userId, model.getFeedId());
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		
		StorageManager.getInstance().closeDatabaseWrite();
	}

	/**
	 * Wraps the one model in a list so the batch version does the work.
	 */
	public void updateScanResultsRead(Context context, ScanResultModel model) {
		List<ScanResultModel> models = new ArrayList<ScanResultModel>();
		models.add(model);
		updateScanResultsRead(context, models);
	}

	/**
	 * Updates the read flag of each model's result inside one transaction, matched by user, feed
	 * and scanId. One ContentValues is reused; each iteration replaces its read entry before the
	 * update.
	 */
	public void updateScanResultsRead(Context context, List<ScanResultModel> models) {
		String userId = new Prefs(context).getUserID();
		SQLiteDatabase db = StorageManager.getInstance().openDatabaseWrite();
		ContentValues values = new ContentValues();
		db.beginTransaction();
		try {
			for (ScanResultModel model : models) {
				values.put(ScanResultColumns.read.getName(), model.isRead());
				db.update(TABLE_SCAN_RESULT, values,
						ScanResultColumns.userId.getName() + "=? and " +
                                ScanResultColumns.feedId.getName() + "=? and " +
                                ScanResultColumns.scanId + "=?",
                        new String[]{userId, model.getFeedId(), String.valueOf(model.getScanId())});
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		StorageManager.getInstance().closeDatabaseWrite();
	}
	
	/**
	 * Counts the current user's result rows whose read flag is 0; a user with no results gets 0.
	 */
	public int getUnreadScansCount(Context context) {
		String userId = new Prefs(context).getUserID();
		SQLiteDatabase db = StorageManager.getInstance().openDatabaseRead();
		int result = 0;
		String sql = "select count(*) from " + TABLE_SCAN_RESULT + "\n"; 
		sql += " where " + ScanResultColumns.userId.getName() + " = ? and " +
						ScanResultColumns.read.getName() + " = 0";
		log.d("sql: " + sql);
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(userId)});
        if (cursor.moveToNext()) {
    		result = CursorUtils.getInt(cursor, 0);
        }
        cursor.close();
		StorageManager.getInstance().closeDatabaseRead();
		return result;
	}
	
	/**
	 * Counts the user's scans in the given feed with status 1, including child and demo scans,
	 * since no other filter is added.
	 */
	public int getSuccessScanCount(Context context, String feedID) {
		String userId = new Prefs(context).getUserID();
		SQLiteDatabase db = StorageManager.getInstance().openDatabaseRead();
		int result = 0;
		String sql = "select count(*) from " + TABLE_SCAN + "\n"; 
		sql += " where " + ScanColumns.userId.getName() + " = ? and " +
						ScanColumns.feedId.getName() + " = ? and " +
						ScanColumns.status.getName() + " = 1";
		log.d("sql: " + sql);
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(userId), String.valueOf(feedID)});
        if (cursor.moveToNext()) {
    		result = CursorUtils.getInt(cursor, 0);
        }
        cursor.close();
		StorageManager.getInstance().closeDatabaseRead();
		return result;
	}
	
	/**
	 * All attributes of the user across feeds and scans, filtered only by status; null and -1 turn
	 * off the feed, key and scan filters.
	 */
	public List<ScanAttributeModel> getScanAttributes(Context context, boolean orderByCreated, int ...statuses) {
		return getScanAttributes(context, null, -1, null, orderByCreated, statuses);
	}

	/**
	 * Returns the first match, which is the newest because the delegated query orders by createdAt
	 * descending, or null when nothing matches.
	 */
	public ScanAttributeModel getScanAttribute(Context context, String feedId, int scanId, String key, int ...statuses) {
		List<ScanAttributeModel> list = getScanAttributes(context, feedId, scanId, key, statuses);
		return (list != null && !list.isEmpty()) ? list.get(0) : null;
	}

	/**
	 * Uses the createdAt-descending order.
	 */
	public List<ScanAttributeModel> getScanAttributes(Context context, String feedId, int scanId, String key, int ...statuses) {
		return getScanAttributes(context, feedId, scanId, key, true, statuses);
	}

	/**
	 * Builds the attribute query from optional filters, where a null feedId or key and a scanId of
	 * -1 each skip their condition. Rows with key user_tagging become UserTaggingModel objects
	 * built from additionalInfo; other rows become plain ScanAttributeModel objects.
	 */
	public List<ScanAttributeModel> getScanAttributes(Context context, String feedId, int scanId, String key, boolean orderByCreated, int ...statuses) {
		SQLiteDatabase db = StorageManager.getInstance().openDatabaseRead();
		List<ScanAttributeModel> list = new ArrayList<ScanAttributeModel>();
		String sql = "select * from " + TABLE_SCAN_ATTRIBUTES + "\n";
		sql += " where " + ScanAttributesColumns.userId.getName() + " = ? ";
		List<String> args = new ArrayList<String>();
		args.add(String.valueOf(new Prefs(context).getUserID()));
		if (feedId != null) {
			sql += " and " + ScanAttributesColumns.feedId.getName() + " = ?";
			args.add(feedId);
		}
		// scanId is inlined as an int, so only -1 disables the filter; 0 would match rows with
		// scanId 0.
		if (scanId != -1)
			sql += " and " + ScanAttributesColumns.scanId.getName() + " = " + scanId;
		if (key != null) {
			sql += " and " + ScanAttributesColumns.key.getName() + " = ?";
			args.add(key);
		}
		if (statuses != null && statuses.length > 0) {
			String statusesStr = "";
			for (int i : statuses)
				statusesStr += (i + ", ");
			statusesStr = statusesStr.substring(0, statusesStr.length() - 2);
			sql += " and " + ScanAttributesColumns.status.getName() + " in (" + statusesStr + ")\n";
		}
		// createdAt is stored as text from DateUtils.asISODate and sorted descending as text.
		if (orderByCreated)
			sql += " order by " + ScanAttributesColumns.createdAt.getName() + " DESC ";
		log.d("sql: " + sql);
		Cursor cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));
		while (cursor.moveToNext()) {

			if(CursorUtils.getString(cursor, ScanAttributesColumns.key).equals("user_tagging")){
				// Row values are set after parsing, so value, scanAttributeId, status and
				// mandatory from the row replace what the JSON held; name and type come only from
				// the JSON.
				UserTaggingModel model = getScanAttribute(CursorUtils.getString(cursor, ScanAttributesColumns.additionalInfo));

				model.setScanId(CursorUtils.getInt(cursor, ScanAttributesColumns.scanId.getName()));
				model.setFeedId(CursorUtils.getString(cursor, ScanAttributesColumns.feedId.getName()));
				model.setUserId(CursorUtils.getString(cursor, ScanAttributesColumns.userId.getName()));
				model.setId(CursorUtils.getInt(cursor, ScanAttributesColumns._ID.getName()));
				model.setKey(CursorUtils.getString(cursor, ScanAttributesColumns.key));
				model.setValue(CursorUtils.getString(cursor, ScanAttributesColumns.value));
				model.setServerValue(CursorUtils.getString(cursor, ScanAttributesColumns.serverValue));

				model.setScanAttributeId(CursorUtils.getString(cursor, ScanAttributesColumns.attributeId));

				model.setStatus(CursorUtils.getInt(cursor, ScanAttributesColumns.status));
				model.setMandatory(CursorUtils.getBoolean(cursor, ScanAttributesColumns.mandatory));

				list.add(model);
			}
			else {
				ScanAttributeModel model = new ScanAttributeModel();
				model.setScanId(CursorUtils.getInt(cursor, ScanAttributesColumns.scanId.getName()));
				model.setFeedId(CursorUtils.getString(cursor, ScanAttributesColumns.feedId.getName()));
				model.setUserId(CursorUtils.getString(cursor, ScanAttributesColumns.userId.getName()));
				model.setId(CursorUtils.getInt(cursor, ScanAttributesColumns._ID.getName()));
				model.setKey(CursorUtils.getString(cursor, ScanAttributesColumns.key));
				model.setValue(CursorUtils.getString(cursor, ScanAttributesColumns.value));
				model.setServerValue(CursorUtils.getString(cursor, ScanAttributesColumns.serverValue));

				model.setStatus(CursorUtils.getInt(cursor, ScanAttributesColumns.status));
				model.setMandatory(CursorUtils.getBoolean(cursor, ScanAttributesColumns.mandatory));

				list.add(model);
			}
		}

		cursor.close();
		StorageManager.getInstance().closeDatabaseRead();
		return list;
	}

	/**
	 * Defaults are no serverValue, status 0 and an empty attributeId.
	 */
	public long insertScanAttribute(Context context, ScanModel model, String key, String value, boolean mandatory) {
		return insertScanAttribute(context, model, key, value, null, mandatory, 0, "");
	}

	/**
	 * Same as the basic insert but with the caller's attributeId, which the user_tagging path uses
	 * to find the matching tag.
	 */
	public long insertScanAttribute(Context context, ScanModel model, String key, String value, boolean mandatory, String attributeId) {
		return insertScanAttribute(context, model, key, value, null, mandatory, 0, attributeId);
	}

	/**
	 * Lets the caller set the initial status; serverValue stays null.
	 */
	public long insertScanAttribute(Context context, ScanModel model, String key, String value, boolean mandatory, String attributeId, int status) {
		return insertScanAttribute(context, model, key, value, null, mandatory, status, attributeId);
	}

	/**
	 * Inserts one attribute row stamped with the current time and user, without a transaction. For
	 * user_tagging, additionalInfo comes from the entry in the model's user_tagging list whose
	 * scanAttributeId equals attributeId, and stays unset when none matches. Other keys store an
	 * empty additionalInfo. Returns the new row id, or -1 when the insert fails.
	 */
	public long insertScanAttribute(Context context, ScanModel model, String key, String value, String serverValue, boolean mandatory, int status, String attributeId) {
		SQLiteDatabase db = StorageManager.getInstance().openDatabaseWrite();
		ContentValues contentValues = new ContentValues();
		contentValues.put(ScanAttributesColumns.userId.getName(), new Prefs(context).getUserID());
		contentValues.put(ScanAttributesColumns.scanId.getName(), model.getId());
		contentValues.put(ScanAttributesColumns.feedId.getName(), model.getFeedId());
		contentValues.put(ScanAttributesColumns.createdAt.getName(), DateUtils.asISODate(System.currentTimeMillis()));
		contentValues.put(ScanAttributesColumns.key.getName(), key);
		contentValues.put(ScanAttributesColumns.value.getName(), value);
		contentValues.put(ScanAttributesColumns.serverValue.getName(), serverValue);


		contentValues.put(ScanAttributesColumns.attributeId.getName(), attributeId);

		contentValues.put(ScanAttributesColumns.mandatory.getName(), mandatory);
		contentValues.put(ScanAttributesColumns.status.getName(), status);

		if ("user_tagging".equals(key)) {


			if(model.getAttributeModels().get("user_tagging") != null) {
				for (ScanAttributeModel scanAttributeModel : model.getAttributeModels().get("user_tagging")) {
					// The first matching tag wins; break stops the search there.
					if (((UserTaggingModel)scanAttributeModel).getScanAttributeId().equals(attributeId)) {
						contentValues.put(ScanAttributesColumns.additionalInfo.getName(), userTaggingListToString(scanAttributeModel));
						break;
					}
				}
			}

			long id = db.insert(TABLE_SCAN_ATTRIBUTES, null, contentValues);
			StorageManager.getInstance().closeDatabaseWrite();

			return id;
		} else {
			contentValues.put(ScanAttributesColumns.additionalInfo.getName(), "");
			long id = db.insert(TABLE_SCAN_ATTRIBUTES, null, contentValues);
			StorageManager.getInstance().closeDatabaseWrite();
			return id;
		}
	}

	/**
	 * Rewrites user, scan, feed, key, value, mandatory, status and serverValue of one attribute
	 * matched by its _id, feedId and scanId; createdAt and additionalInfo stay unchanged, and
	 * attributeId is written only for a UserTaggingModel. Returns true when a row changed.
	 */
	public boolean updateScanAttribute(Context context, ScanModel model, ScanAttributeModel attribute) {
		SQLiteDatabase db = StorageManager.getInstance().openDatabaseWrite();
		ContentValues contentValues = new ContentValues();
		contentValues.put(ScanAttributesColumns.userId.getName(), new Prefs(context).getUserID());
		contentValues.put(ScanAttributesColumns.scanId.getName(), model.getId());
		contentValues.put(ScanAttributesColumns.feedId.getName(), model.getFeedId());
		contentValues.put(ScanAttributesColumns.key.getName(), attribute.getKey());
		contentValues.put(ScanAttributesColumns.value.getName(), attribute.getValue());
		contentValues.put(ScanAttributesColumns.mandatory.getName(), attribute.isMandatory());
		contentValues.put(ScanAttributesColumns.status.getName(), attribute.getStatus());
		contentValues.put(ScanAttributesColumns.serverValue.getName(), attribute.getServerValue());

		if(attribute instanceof UserTaggingModel)
			contentValues.put(ScanAttributesColumns.attributeId.getName(), ((UserTaggingModel)attribute).getScanAttributeId());

		long id = db.update(TABLE_SCAN_ATTRIBUTES, contentValues, ScanAttributesColumns._ID.getName() + "=? and " + ScanAttributesColumns.feedId.getName() + "=? and " + ScanAttributesColumns.scanId.getName() + "=?"
				, new String[]{String.valueOf(attribute.getId()), String.valueOf(model.getFeedId()), String.valueOf(model.getId())});

		if (id <= 0)
			log.d("scan attribute update FAILED.");
		else
			log.d("scan attribute updated");
		StorageManager.getInstance().closeDatabaseWrite();
		return id > 0;
	}


	/**
	 * Two queries: the first finds the latest result date for the feed among the user's status 1
	 * non-guest scans in the current demo mode, and the second returns every such scan whose
	 * result falls on that same day. With no matching result the empty list returns early; an
	 * exception in the second query returns null.
	 */
	public List<ScanModel> getScansByLastDate(Context context, String feedId) {
		SQLiteDatabase db = StorageManager.getInstance().openDatabaseRead();
		List<ScanModel> list = new ArrayList<ScanModel>();
		String sql = "select max(res." + ScanResultColumns.date.getName() + ") as maxi " +
						 "from " + TABLE_SCAN_RESULT + " as res, " + TABLE_SCAN + " as scan left join " + TABLE_SCAN_ATTRIBUTES + " attr on scan." + ScanColumns._ID.getName() + " = attr." + ScanAttributesColumns.scanId.getName() + " and " +
								" attr." + ScanAttributesColumns.key.getName() + " = 'guest' where res." + ScanResultColumns.scanId.getName() + " = scan." + ScanColumns._ID +
								" and res." + ScanResultColumns.feedId.getName() + " = ? and attr." + ScanAttributesColumns.value.getName() + " is null and scan." + ScanColumns.status + " = 1 ";
		
		
		sql += "and scan." + ScanColumns.isDemoMode.getName() + " = " + (new Prefs(context).isAllowDemoData() ? "1" : "0") + " \n";
		
		sql += "and scan." + ScanColumns.userId.getName() + " = ? \n";
		String lastDate = null;
		Cursor maxDateCursor = db.rawQuery(sql, new String[]{String.valueOf(feedId), String.valueOf(new Prefs(context).getUserID())});
		while (maxDateCursor.moveToNext()) {
			String value = CursorUtils.getString(maxDateCursor, "maxi");
			// max() over no rows still yields one row holding null, so this check is how a feed
			// without results exits.
			if (StringUtils.isEmpty(value)) {
				maxDateCursor.close();
				StorageManager.getInstance().closeDatabaseRead();
				return list;
			}
			
			// Keeps the first ten characters, so for a stored value of the form yyyy-MM-ddTHH:mm
			// only the day part yyyy-MM-dd remains.
			lastDate = value.substring(0, 10);
		}
		maxDateCursor.close();
		
		// The day is compared through the alias resultsdatedate, which substr fills with the first
		// ten characters of results.date.
		sql =    "select scans." + ScanColumns._ID.getName() + " as scans" + ScanColumns._ID.getName() +
				", scans." + ScanColumns.feedId.getName() + " as scans" + ScanColumns.feedId.getName() +
				", scans." + ScanColumns.date.getName() + " as scans" + ScanColumns.date.getName() +
				", scans." + ScanColumns.json.getName() + " as scans" + ScanColumns.json.getName() +
				", scans." + ScanColumns.status.getName() + " as scans" + ScanColumns.status.getName() +
		
				", scans." + ScanColumns.recordId.getName() + " as scans" + ScanColumns.recordId.getName() +
				", scans." + ScanColumns.parentId.getName() + " as scans" + ScanColumns.parentId.getName() +
				", scans." + ScanColumns.minValidScans.getName() + " as scans" + ScanColumns.minValidScans.getName() +
				", scans." + ScanColumns.childAlgorithm.getName() + " as scans" + ScanColumns.childAlgorithm.getName() +
				", scans." + ScanColumns.batchId.getName() + " as scans" + ScanColumns.batchId.getName() +
				", scans." + ScanColumns.isDemoMode.getName() + " as scans" + ScanColumns.isDemoMode.getName() +
		
				", results." + ScanResultColumns._ID.getName() + " as results" + ScanResultColumns._ID.getName() +
				", results." + ScanResultColumns.scanId.getName() + " as results" + ScanResultColumns.scanId.getName() +
				", results." + ScanResultColumns.date.getName() + " as results" + ScanResultColumns.date.getName() +
				", substr(results." + ScanResultColumns.date.getName() + ", 1, 10) as results" + ScanResultColumns.date.getName() + "date" +
				", results." + ScanResultColumns.response.getName() + " as results" + ScanResultColumns.response.getName() +
				", results." + ScanResultColumns.feedId.getName() + " as results" + ScanResultColumns.feedId.getName() +
				", results." + ScanResultColumns.result.getName() + " as results" + ScanResultColumns.result.getName() +
				", results." + ScanResultColumns.read.getName() + " as results" + ScanResultColumns.read.getName() +
				", results." + ScanResultColumns.resultValue.getName() + " as results" + ScanResultColumns.resultValue.getName() +
				" from " + TABLE_SCAN + " scans , " + TABLE_SCAN_RESULT + " results left join " + TABLE_SCAN_ATTRIBUTES + " attr on scans." + ScanColumns._ID.getName() + " = attr." + ScanAttributesColumns.scanId.getName() + " and " +
					" attr." + ScanAttributesColumns.key.getName() + " = 'guest' " +
				"where scans." + ScanColumns.userId.getName() + "=? and attr." + ScanAttributesColumns.value.getName() + " is null and scans." + ScanColumns._ID.getName() + " = results." + ScanResultColumns.scanId.getName() + " ";
		List<String> args = new ArrayList<String>();
		args.add(String.valueOf(new Prefs(context).getUserID()));
		sql += "and scans." + ScanColumns.status.getName() + " = 1\n";
		if (feedId != null) {
			sql += "and scans." + ScanColumns.feedId.getName() + "=? \n";
			args.add(feedId);
		}
		// lastDate is bound as text and matched against the resultsdatedate alias.
		sql += " and results" + ScanResultColumns.date.getName() + "date = ?";
		args.add(String.valueOf(lastDate));
		
		sql += "and scans." + ScanColumns.isDemoMode.getName() + " = " + (new Prefs(context).isAllowDemoData() ? "1" : "0") + " \n";
		
		log.d("sql: " + sql);
		try {
			Cursor cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));
			while (cursor.moveToNext()) {
				ScanModel  model = new ScanModel();
				model.setId(CursorUtils.getInt(cursor, "scans" + ScanColumns._ID.getName()));
				model.setFeedId(CursorUtils.getString(cursor, "scans" + ScanColumns.feedId.getName()));
				model.setJson(CursorUtils.getString(cursor, "scans" + ScanColumns.json.getName()));
				model.setStatus(CursorUtils.getInt(cursor, "scans" + ScanColumns.status.getName()));
				model.setDate(CursorUtils.getString(cursor, "scans" + ScanColumns.date.getName()));
				model.setRecordId(CursorUtils.getString(cursor, "scans" + ScanColumns.recordId.getName()));
				model.setParentId(CursorUtils.getInt(cursor, "scans" + ScanColumns.parentId.getName()));
				model.setMinValidScans(CursorUtils.getInt(cursor, "scans" + ScanColumns.minValidScans.getName()));
				model.setChildAlgo(CursorUtils.getString(cursor, "scans" + ScanColumns.childAlgorithm.getName()));
				model.setBatchId(CursorUtils.getString(cursor, "scans" + ScanColumns.batchId.getName()));
				model.setDemoMode(CursorUtils.getBoolean(cursor, "scans" + ScanColumns.isDemoMode.getName()));

				ScanResultModel result = new ScanResultModel();
				result.setId(CursorUtils.getInt(cursor, "results" + ScanResultColumns._ID));
				result.setFeedId(CursorUtils.getString(cursor, "results" + ScanResultColumns.feedId));
				result.setJson(CursorUtils.getString(cursor, "results" + ScanResultColumns.response));
				result.setScanId(CursorUtils.getInt(cursor, "results" + ScanResultColumns.scanId));
				result.setDate(CursorUtils.getString(cursor, "results" + ScanResultColumns.date));
				result.setResult(CursorUtils.getString(cursor, "results" + ScanResultColumns.result));
				result.setRead(CursorUtils.getBoolean(cursor, "results" + ScanResultColumns.read));
				result.setValue(CursorUtils.getDouble(cursor, "results" + ScanResultColumns.resultValue));
				model.setScanResultModel(result);
				
				list.add(model);
			}
			cursor.close();
			
			StorageManager.getInstance().closeDatabaseRead();
			return list;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Loads the user's scans in a feed whose parentId equals the given id, each with its result;
	 * parentId is inlined as an int. Only scan and result columns are mapped, with no attributes,
	 * children, demo flag or network error status. On an exception it reports to Crashlytics and
	 * returns null.
	 */
	public List<ScanModel> getScansByParentId(Context context, String feedId, int parentId) {
		SQLiteDatabase db = StorageManager.getInstance().openDatabaseRead();
		List<ScanModel> list = new ArrayList<ScanModel>();
		String sql =    "select scans." + ScanColumns._ID.getName() + " as scans" + ScanColumns._ID.getName() +
						", scans." + ScanColumns.feedId.getName() + " as scans" + ScanColumns.feedId.getName() +
						", scans." + ScanColumns.date.getName() + " as scans" + ScanColumns.date.getName() +
						", scans." + ScanColumns.json.getName() + " as scans" + ScanColumns.json.getName() +
						", scans." + ScanColumns.status.getName() + " as scans" + ScanColumns.status.getName() +
		
						", scans." + ScanColumns.recordId.getName() + " as scans" + ScanColumns.recordId.getName() +
						", scans." + ScanColumns.parentId.getName() + " as scans" + ScanColumns.parentId.getName() +
						", scans." + ScanColumns.minValidScans.getName() + " as scans" + ScanColumns.minValidScans.getName() +
						", scans." + ScanColumns.childAlgorithm.getName() + " as scans" + ScanColumns.childAlgorithm.getName() +
						", scans." + ScanColumns.batchId.getName() + " as scans" + ScanColumns.batchId.getName() +
		
						", results." + ScanResultColumns._ID.getName() + " as results" + ScanResultColumns._ID.getName() +
						", results." + ScanResultColumns.scanId.getName() + " as results" + ScanResultColumns.scanId.getName() +
						", results." + ScanResultColumns.date.getName() + " as results" + ScanResultColumns.date.getName() +
						", results." + ScanResultColumns.response.getName() + " as results" + ScanResultColumns.response.getName() +
						", results." + ScanResultColumns.feedId.getName() + " as results" + ScanResultColumns.feedId.getName() +
						", results." + ScanResultColumns.result.getName() + " as results" + ScanResultColumns.result.getName() +
						", results." + ScanResultColumns.read.getName() + " as results" + ScanResultColumns.read.getName() +
						", results." + ScanResultColumns.resultValue.getName() + " as results" + ScanResultColumns.resultValue.getName() +
						" from " + TABLE_SCAN + " scans left join " + TABLE_SCAN_RESULT + " results on scans." + ScanColumns._ID.getName() + " = results." + ScanResultColumns.scanId.getName() +
		
						" where scans." + ScanColumns.userId.getName() + "=? ";
		sql += " and scans." + ScanColumns.feedId.getName() + "=? \n";
		sql += " and scans." + ScanColumns.parentId.getName() + " = " + parentId + " \n";
		log.d("sql: " + sql);
		try {
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(new Prefs(context).getUserID()), String.valueOf(feedId)});
			while (cursor.moveToNext()) {
				ScanModel  model = new ScanModel();
				model.setId(CursorUtils.getInt(cursor, "scans" + ScanColumns._ID.getName()));
				model.setFeedId(CursorUtils.getString(cursor, "scans" + ScanColumns.feedId.getName()));
				model.setJson(CursorUtils.getString(cursor, "scans" + ScanColumns.json.getName()));
				model.setStatus(CursorUtils.getInt(cursor, "scans" + ScanColumns.status.getName()));
				model.setDate(CursorUtils.getString(cursor, "scans" + ScanColumns.date.getName()));
				model.setRecordId(CursorUtils.getString(cursor, "scans" + ScanColumns.recordId.getName()));
				model.setParentId(CursorUtils.getInt(cursor, "scans" + ScanColumns.parentId.getName()));
				model.setMinValidScans(CursorUtils.getInt(cursor, "scans" + ScanColumns.minValidScans.getName()));
				model.setChildAlgo(CursorUtils.getString(cursor, "scans" + ScanColumns.childAlgorithm.getName()));
				model.setBatchId(CursorUtils.getString(cursor, "scans" + ScanColumns.batchId.getName()));

				ScanResultModel result = new ScanResultModel();
				result.setId(CursorUtils.getInt(cursor, "results" + ScanResultColumns._ID));
				result.setFeedId(CursorUtils.getString(cursor, "results" + ScanResultColumns.feedId));
				result.setJson(CursorUtils.getString(cursor, "results" + ScanResultColumns.response));
				result.setScanId(CursorUtils.getInt(cursor, "results" + ScanResultColumns.scanId));
				result.setDate(CursorUtils.getString(cursor, "results" + ScanResultColumns.date));
				result.setResult(CursorUtils.getString(cursor, "results" + ScanResultColumns.result));
				result.setRead(CursorUtils.getBoolean(cursor, "results" + ScanResultColumns.read));
				result.setValue(CursorUtils.getDouble(cursor, "results" + ScanResultColumns.resultValue));
				model.setScanResultModel(result);
				
				list.add(model);
			}
			
			cursor.close();
			StorageManager.getInstance().closeDatabaseRead();
			return list;
		} catch (Exception e) {
			Crashlytics.logException(e);
			return null;
		}
	}

	/**
	 * Loads the user's demo scans and deletes each through deleteScan, which cancels their
	 * attributes and removes their child scans; the isDemoMode check repeats the query's own
	 * filter. Returns how many scans were deleted.
	 */
	public int clearDemoScans(Context context) {
		int deletedScans = 0;
		List<ScanModel> demoScans = getScans(context, true);
		for (ScanModel scanModel : demoScans) {
			if (scanModel.isDemoMode()) {
				deleteScan(context, scanModel);
				deletedScans++;
			}
		}

		return deletedScans;
	}

	public void dumpScans(Context context) {
	}
}
