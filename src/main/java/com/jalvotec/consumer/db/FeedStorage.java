/*
 * Stores feed models in SQLite using two parallel sets of four tables: a log set and an active
 * set, chosen by the Type enum. Each set holds feed rows plus three side tables (portion sizes,
 * item names, child widget ids) keyed by user id and feed id. On write, updateOrInsertFeedModel
 * turns a FeedModel into one feed row, storing nested maps and lists as JSON text, and then
 * upserts the side-table rows. On read, getFeeds loads the current user's feed rows, runs one
 * query per side table for each feed, and parses the JSON columns back into the model. Every entry
 * point pairs a StorageManager open call with its matching close call, and onCreate and onUpgrade
 * keep the schema current.
 */
package com.jalvotec.consumer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.db.TableStructure.Column;
import com.jalvotec.consumer.logging.LogglyProvider;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.FeedModel.Badge;
import com.jalvotec.consumer.model.FeedModel.Info;
import com.jalvotec.consumer.model.FeedModel.Status;
import com.jalvotec.consumer.model.FeedsModel;
import com.jalvotec.consumer.model.PortionSizeValueModel;
import com.jalvotec.consumer.model.UserTaggingModel;
import com.jalvotec.consumer.model.WidgetPortionSizeModel;
import com.jalvotec.consumer.utils.DateUtils;
import com.jalvotec.consumer.utils.Prefs;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedStorage extends BaseStorage {

	/**
	 * Shared logger that every query and schema change sends its SQL text to at debug level.
	 */
	private static final Logger log = Logger.getLogger(FeedStorage.class).setLogLevel(1);

	/**
	 * Log-side feed table. It has the same 23-column list as TableActiveFeed, so a new feed column
	 * must be added to both builders and to onUpgrade for both tables.
	 */
	private static TableStructure TableScanLogFeed;

	/**
	 * Log-side portion sizes: one row per user, feed and portion name, holding an integer size.
	 */
	private static TableStructure TableScanLogPortionSize;

	/**
	 * Log-side item names attached to a feed, one row per name.
	 */
	private static TableStructure TableLogFeedItem;

	/**
	 * Log-side child widget ids attached to a parent feed.
	 */
	private static TableStructure TableLogChildWidgets;

	/**
	 * Active-side counterpart of TableScanLogFeed. getFeeds sorts it by feedOrder rather than by
	 * update time.
	 */
	private static TableStructure TableActiveFeed;

	private static TableStructure TableActivePortionSize;

	private static TableStructure TableActiveFeedItem;

	private static TableStructure TableActiveChildWidgets;

	static {
		// Builds all eight table descriptions once, when the class loads. onCreate, clean,
		// onUpgrade and every query read table names and SQL from them, so they exist before any
		// storage method runs. None of the builders adds the _ID column constants.
		TableScanLogFeed = new TableStructure.Builder()
				.setName("log_feed")
				.addColumn(FeedColumns.id)
				.addColumn(FeedColumns.userId)
				.addColumn(FeedColumns.title)
				.addColumn(FeedColumns.internalName)
				.addColumn(FeedColumns.createdAt)
				.addColumn(FeedColumns.updatedAt)
				.addColumn(FeedColumns.theme)
				.addColumn(FeedColumns.appletImage)
				.addColumn(FeedColumns.scanImage)
				.addColumn(FeedColumns.defaultPortionSize)
				.addColumn(FeedColumns.feedOrder)
				.addColumn(FeedColumns.status)
				.addColumn(FeedColumns.badge)
				.addColumn(FeedColumns.info)
				.addColumn(FeedColumns.feedFront)
				.addColumn(FeedColumns.isChildWidget)
				.addColumn(FeedColumns.appletConfig)
				.addColumn(FeedColumns.subtitle)
				.addColumn(FeedColumns.aggregateConfig)
				.addColumn(FeedColumns.localizedAbout)
				.addColumn(FeedColumns.resultFacets)
				.addColumn(FeedColumns.localizedFields)
				.addColumn(FeedColumns.scanAttributes)
				.build();

		// Child widget tables hold only the three key columns; a feed's child list is every
		// widgetId stored for that user and feed.
		TableLogChildWidgets = new TableStructure.Builder()
				.setName("log_child_widgets")
				.addColumn(ChildWidgetsColumns.userId)
				.addColumn(ChildWidgetsColumns.feedId)
				.addColumn(ChildWidgetsColumns.widgetId)
				.build();

		TableActiveChildWidgets = new TableStructure.Builder()
				.setName("active_child_widgets")
				.addColumn(ChildWidgetsColumns.userId)
				.addColumn(ChildWidgetsColumns.feedId)
				.addColumn(ChildWidgetsColumns.widgetId)
				.build();

		TableScanLogPortionSize = new TableStructure.Builder()
				.setName("log_portion_size")
				.addColumn(PortionSizeColumns.userId)
				.addColumn(PortionSizeColumns.feedId)
				.addColumn(PortionSizeColumns.name)
				.addColumn(PortionSizeColumns.size)
				.build();

		TableActiveFeed = new TableStructure.Builder()
				.setName("active_feed")
				.addColumn(FeedColumns.id)
				.addColumn(FeedColumns.userId)
				.addColumn(FeedColumns.title)
				.addColumn(FeedColumns.internalName)
				.addColumn(FeedColumns.createdAt)
				.addColumn(FeedColumns.updatedAt)
				.addColumn(FeedColumns.theme)
				.addColumn(FeedColumns.appletImage)
				.addColumn(FeedColumns.scanImage)
				.addColumn(FeedColumns.defaultPortionSize)
				.addColumn(FeedColumns.feedOrder)
				.addColumn(FeedColumns.status)
				.addColumn(FeedColumns.badge)
				.addColumn(FeedColumns.info)
				.addColumn(FeedColumns.feedFront)
				.addColumn(FeedColumns.isChildWidget)
				.addColumn(FeedColumns.appletConfig)
				.addColumn(FeedColumns.subtitle)
				.addColumn(FeedColumns.aggregateConfig)
				.addColumn(FeedColumns.localizedAbout)
				.addColumn(FeedColumns.resultFacets)
				.addColumn(FeedColumns.localizedFields)
				.addColumn(FeedColumns.scanAttributes)
				.build();

		TableActivePortionSize = new TableStructure.Builder()
				.setName("active_portion_size")
				.addColumn(PortionSizeColumns.userId)
				.addColumn(PortionSizeColumns.feedId)
				.addColumn(PortionSizeColumns.name)
				.addColumn(PortionSizeColumns.size)
				.build();

		// Item tables store plain names; getFeedItems returns them as strings in the model's item
		// list.
		TableActiveFeedItem = new TableStructure.Builder()
				.setName("active_feed_item")
				.addColumn(FeedItemColumns.userId)
				.addColumn(FeedItemColumns.feedId)
				.addColumn(FeedItemColumns.name)
				.build();

		TableLogFeedItem = new TableStructure.Builder()
				.setName("log_feed_item")
				.addColumn(FeedItemColumns.userId)
				.addColumn(FeedItemColumns.feedId)
				.addColumn(FeedItemColumns.name)
				.build();
	}

	/**
	 * A fresh install gets the full current schema here, so none of the incremental alter steps in
	 * onUpgrade apply to it.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TableScanLogFeed.getSqlCreate());
		db.execSQL(TableScanLogPortionSize.getSqlCreate());
		db.execSQL(TableLogFeedItem.getSqlCreate());
		db.execSQL(TableLogChildWidgets.getSqlCreate());
		db.execSQL(TableActiveFeed.getSqlCreate());
		db.execSQL(TableActivePortionSize.getSqlCreate());
		db.execSQL(TableActiveFeedItem.getSqlCreate());
		db.execSQL(TableActiveChildWidgets.getSqlCreate());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Below version 12 the four feed and portion tables are dropped and onCreate rebuilds the
		// schema. The early return skips every later step, so any rows in those tables are lost
		// instead of migrated.
		if (oldVersion < 12) {
			db.execSQL(TableScanLogFeed.getSqlDrop());
			db.execSQL(TableScanLogPortionSize.getSqlDrop());
			db.execSQL(TableActiveFeed.getSqlDrop());
			db.execSQL(TableActivePortionSize.getSqlDrop());
			onCreate(db);
			return;
		}

		// Each later block tests oldVersion < N and newVersion >= N on its own, so a single jump
		// runs every step it crosses. For example, 20 to 35 runs the 21, 25, 33, 26, 30, 32 and 35
		// blocks once each, in the order they appear.
		if (oldVersion < 13 && newVersion >= 13) {
			String alterCommand = "alter table " + TableActiveFeed.getName() + "\n"
					+ "add column " + FeedColumns.feedOrder.getName() + " integer not null\nDEFAULT 0"
					;
			log.d(alterCommand);
			// A failing alter is reported to Crashlytics rather than thrown, so the remaining
			// upgrade steps still run.
			try {
				db.execSQL(alterCommand);
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
		}

		if (oldVersion < 14 && newVersion >= 14) {
			// new attributes
			{
				String alterCommand = "alter table " + TableActiveFeed.getName() + "\n"
						+ "add column " + FeedColumns.status.getName() + " text";
				log.d(alterCommand);
				try {
					db.execSQL(alterCommand);
				} catch (Exception e) {
					Crashlytics.logException(e);
				}
			}

			{
				String alterCommand = "alter table " + TableActiveFeed.getName() + "\n"
						+ "add column " + FeedColumns.badge.getName() + " text";
				log.d(alterCommand);
				try {
					db.execSQL(alterCommand);
				} catch (Exception e) {
					Crashlytics.logException(e);
				}
			}

			{
				String alterCommand = "alter table " + TableActiveFeed.getName() + "\n"
						+ "add column " + FeedColumns.info.getName() + " text";
				log.d(alterCommand);
				try {
					db.execSQL(alterCommand);
				} catch (Exception e) {
					Crashlytics.logException(e);
				}
			}
		}

		// Version 16 creates the two item tables. Each create has its own try, so one failure does
		// not prevent the other.
		if (oldVersion < 16 && newVersion >= 16) {
			// new table item
			try {
				db.execSQL(TableLogFeedItem.getSqlCreate());
			} catch (Exception e) {
				Crashlytics.logException(e);
			}

			try {
				db.execSQL(TableActiveFeedItem.getSqlCreate());
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
		}

		// Version 18 gives the log feed table the four columns the active table gained in versions
		// 13 and 14, then drops and recreates the active feed table from its current description,
		// which discards active feed rows.
		if (oldVersion < 18 && newVersion >= 18) {
			execute(db, "alter table " + TableScanLogFeed.getName() + "\n"
				+ "add column " + FeedColumns.feedOrder.getName() + " integer not null\nDEFAULT 0"
				);

			execute(db, "alter table " + TableScanLogFeed.getName() + "\n"
				+ "add column " + FeedColumns.status.getName() + " text"
				);

			execute(db, "alter table " + TableScanLogFeed.getName() + "\n"
				+ "add column " + FeedColumns.badge.getName() + " text"
				);

			execute(db, "alter table " + TableScanLogFeed.getName() + "\n"
				+ "add column " + FeedColumns.info.getName() + " text"
				);

			try {
				db.execSQL(TableActiveFeed.getSqlDrop());
			} catch (Exception e) {
				Crashlytics.logException(e);
			}

			try {
				db.execSQL(TableActiveFeed.getSqlCreate());
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
		}

		// feedFront defaults to 1, so existing rows read back as true through
		// CursorUtils.getBoolean. Version 20 also creates both child widget tables.
		if (oldVersion < 20 && newVersion >= 20) {
			execute(db, "alter table " + TableActiveFeed.getName() + "\n"
				+ "add column " + FeedColumns.feedFront.getName() + " integer not null\nDEFAULT 1"
				);

			execute(db, "alter table " + TableScanLogFeed.getName() + "\n"
				+ "add column " + FeedColumns.feedFront.getName() + " integer not null\nDEFAULT 1"
				);

			try {
				db.execSQL(TableLogChildWidgets.getSqlCreate());
			} catch (Exception e) {
				Crashlytics.logException(e);
			}

			try {
				db.execSQL(TableActiveChildWidgets.getSqlCreate());
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
		}

		// The column behind isChildWidget is named isChild; it defaults to 0, so existing feeds
		// read back as not being child widgets.
		if (oldVersion < 21 && newVersion >= 21) {
			execute(db, "alter table " + TableActiveFeed.getName() + "\n"
				+ "add column " + FeedColumns.isChildWidget.getName() + " integer not null\nDEFAULT 0"
				);

			execute(db, "alter table " + TableScanLogFeed.getName() + "\n"
				+ "add column " + FeedColumns.isChildWidget.getName() + " integer not null\nDEFAULT 0"
				);
		}

		if (oldVersion < 25 && newVersion >= 25) {
			execute(db, "alter table " + TableActiveFeed.getName() + "\n"
				+ "add column " + FeedColumns.appletConfig.getName() + " text"
				);

			execute(db, "alter table " + TableScanLogFeed.getName() + "\n"
				+ "add column " + FeedColumns.appletConfig.getName() + " text"
				);
		}

		if (oldVersion < 33 && newVersion >= 33) {
			execute(db, "alter table " + TableActiveFeed.getName() + "\n"
				+ "add column " + FeedColumns.aggregateConfig.getName() + " text"
				);

			execute(db, "alter table " + TableScanLogFeed.getName() + "\n"
				+ "add column " + FeedColumns.aggregateConfig.getName() + " text"
				);
		}

		if (oldVersion < 26 && newVersion >= 26) {
			execute(db, "alter table " + TableActiveFeed.getName() + "\n"
				+ "add column " + FeedColumns.subtitle.getName() + " text"
				);

			execute(db, "alter table " + TableActiveFeed.getName() + "\n"
				+ "add column " + FeedColumns.localizedAbout.getName() + " text"
				);

			execute(db, "alter table " + TableScanLogFeed.getName() + "\n"
				+ "add column " + FeedColumns.subtitle.getName() + " text"
				);

			execute(db, "alter table " + TableScanLogFeed.getName() + "\n"
				+ "add column " + FeedColumns.localizedAbout.getName() + " text"
				);
		}

		// resultFacets is added as not null with an empty-string default, so rows that existed
		// before version 30 hold '' rather than null.
		if (oldVersion < 30 && newVersion >= 30) {
			execute(db, "alter table " + TableActiveFeed.getName() + "\n"
				+ "add column " + FeedColumns.resultFacets.getName() + " text not null DEFAULT ''"
				);

			execute(db, "alter table " + TableScanLogFeed.getName() + "\n"
				+ "add column " + FeedColumns.resultFacets.getName() + " text not null DEFAULT ''"
				);
		}

		if (oldVersion < 32 && newVersion >= 32) {
			execute(db, "alter table " + TableActiveFeed.getName() + "\n"
				+ "add column " + FeedColumns.localizedFields.getName() + " text"
				);

			execute(db, "alter table " + TableScanLogFeed.getName() + "\n"
				+ "add column " + FeedColumns.localizedFields.getName() + " text"
				);
		}

		if (oldVersion < 35 && newVersion >= 35) {
			execute(db, "alter table " + TableActiveFeed.getName() + "\n"
					+ "add column " + FeedColumns.scanAttributes.getName() + " text"
			);

			execute(db, "alter table " + TableScanLogFeed.getName() + "\n"
					+ "add column " + FeedColumns.scanAttributes.getName() + " text"
			);
		}
	}

	/**
	 * Runs one SQL statement and sends any exception to Crashlytics instead of throwing it, so a
	 * failing alter does not end onUpgrade. The SQL is logged before it runs, so the failing
	 * statement shows in the debug log.
	 */
	private void execute(SQLiteDatabase db, String sql) {
		try {
			log.d(sql);
			db.execSQL(sql);
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}
	
	/**
	 * Package-private constructor that relies on BaseStorage's no-argument constructor and
	 * supplies no Context.
	 */
	FeedStorage() {
	}

	public FeedStorage(Context context) {
		super(context);
	}

	@Override
	public void clean() {
		SQLiteDatabase db = StorageManager.getInstance().openDatabaseWrite();
		db.delete(TableScanLogFeed.getName(), null, null);
		db.delete(TableScanLogPortionSize.getName(), null, null);
		db.delete(TableLogFeedItem.getName(), null, null);
		db.delete(TableLogChildWidgets.getName(), null, null);
		db.delete(TableActiveFeed.getName(), null, null);
		db.delete(TableActivePortionSize.getName(), null, null);
		db.delete(TableActiveFeedItem.getName(), null, null);
		db.delete(TableActiveChildWidgets.getName(), null, null);
		StorageManager.getInstance().closeDatabaseWrite();
	}

	/**
	 * ACTIVE clears the four active tables. Any other value, including LOG or null, clears the
	 * four log tables.
	 */
	public void clean(Type type) {
		SQLiteDatabase db = StorageManager.getInstance().openDatabaseWrite();
		if (type == Type.ACTIVE) {
			db.delete(TableActiveFeed.getName(), null, null);
			db.delete(TableActivePortionSize.getName(), null, null);
			db.delete(TableActiveFeedItem.getName(), null, null);
			db.delete(TableActiveChildWidgets.getName(), null, null);
		} else {
			db.delete(TableScanLogFeed.getName(), null, null);
			db.delete(TableScanLogPortionSize.getName(), null, null);
			db.delete(TableLogFeedItem.getName(), null, null);
			db.delete(TableLogChildWidgets.getName(), null, null);
		}
		StorageManager.getInstance().closeDatabaseWrite();
	}

	/**
	 * Sets updatedAt to the current time for one feed of one user in the log table, which moves
	 * that feed to the top of getFeeds(LOG). The caller supplies an open database. The timestamp
	 * is placed in the SQL text; userId and feedId are bound, and a null id becomes the string
	 * "null" through String.valueOf.
	 */
	public void touchLogFeed(SQLiteDatabase db, String userId, String feedId) {
		db.execSQL("UPDATE " + TableScanLogFeed.getName() +
				" SET " + FeedColumns.updatedAt + " = '" + DateUtils.asISODate(System.currentTimeMillis()) + "'" +
				" WHERE " + FeedColumns.userId.getName() + " = ? and " +
				FeedColumns.id.getName() + " = ?", new Object[] { String.valueOf(userId), String.valueOf(feedId) });
	}

	/**
	 * Reads the user id from Prefs and returns that user's feeds from the table set chosen by
	 * type. Each row is rebuilt from its columns, its JSON columns and three extra queries
	 * (portion sizes, child widgets, items). With N feeds this makes 1 + 3N queries. The cursor is
	 * closed before the read handle is released.
	 */
	public FeedsModel getFeeds(Context context, Type type) {
		SQLiteDatabase db = StorageManager.getInstance().openDatabaseRead();
		String userID = new Prefs(context).getUserID();
		FeedsModel feeds = new FeedsModel();
		String sql = "select * from " + (type == Type.ACTIVE ? TableActiveFeed.getName() : TableScanLogFeed.getName()) + "\n";
		sql += " where " + FeedColumns.userId.getName() + " = ?\n";
		// LOG lists the most recently updated feeds first. ACTIVE lists feeds by feedOrder,
		// highest first, so stored orders 5, 2, 9 come back as 9, 5, 2.
		if (type == Type.LOG) {
			sql += " order by " + FeedColumns.updatedAt.getName() + " desc";
		} else if (type == Type.ACTIVE) {
			sql += " order by " + FeedColumns.feedOrder.getName() + " desc";
		}
		log.d("sql: " + sql);
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(userID) });
		while (cursor.moveToNext()) {
			FeedModel model = new FeedModel();
			model.setId(CursorUtils.getString(cursor, FeedColumns.id));
			model.setTitle(CursorUtils.getString(cursor, FeedColumns.title));
			model.setSubtitle(CursorUtils.getString(cursor, FeedColumns.subtitle));
			model.setInternalName(CursorUtils.getString(cursor, FeedColumns.internalName));
			model.setUpdatedAt(CursorUtils.getString(cursor, FeedColumns.updatedAt));
			model.setCreatedAt(CursorUtils.getString(cursor, FeedColumns.createdAt));
			model.setTheme(CursorUtils.getString(cursor, FeedColumns.theme));
			model.setImage(CursorUtils.getString(cursor, FeedColumns.appletImage));
			model.setScanImageUrl(CursorUtils.getString(cursor, FeedColumns.scanImage));
			model.setIsFeedFront(CursorUtils.getBoolean(cursor, FeedColumns.feedFront));
			model.setChildWidget(CursorUtils.getBoolean(cursor, FeedColumns.isChildWidget));

			// Enum valueOf throws on a null or unknown name. The catch leaves the model's own
			// default status and logs the message to Loggly.
			try {
				model.setStatus(Status.valueOf(CursorUtils.getString(cursor, FeedColumns.status)));
			} catch (Exception e) {
				LogglyProvider.d(e.getMessage());
			}

			try {
				model.setBadge(Badge.valueOf(CursorUtils.getString(cursor, FeedColumns.badge)));
			} catch (Exception e) {
				LogglyProvider.d(e.getMessage());
			}

			handleDefaultInfo(cursor, model);
			handleLocalizedAbout(cursor, model);
			handleLocalizedFields(cursor, model);

			// The default size comes from the feed row, while the list of named sizes comes from
			// the matching portion size table for the same type, user and feed.
			WidgetPortionSizeModel sizeModel = new WidgetPortionSizeModel();
			sizeModel.setDefaultPortionSize(CursorUtils.getInt(cursor, FeedColumns.defaultPortionSize));
			for (PortionSizeValueModel value : getPortionSizeList(type, userID, model.getId())) {
				sizeModel.addPortionSizeValue(value);
			}
			model.setPortionSize(sizeModel);
			
			model.getChildWidgets().addAll(getChildWidgets(type, userID, model.getId()));
			
			List<String> feedItems = getFeedItems(type, userID, model.getId());
			model.getItems().addAll(feedItems);
			
			// An empty internal name marks the feed as a WIDGET and "spectrometer" marks it as
			// SPECTROMETER. Any other non-empty name leaves the type that FeedModel sets itself.
			if (!StringUtils.isEmpty(model.getInternalName())) {
				if (model.getInternalName().equals("spectrometer")) {
					model.setType(FeedModel.Type.SPECTROMETER);
				}
			} else {
				model.setType(FeedModel.Type.WIDGET);
			}
			
			parseAppletConfig(model, cursor);
			parseAggregateConfig(model, cursor);
			parseScanAttributes(model, cursor);

			model.setResultFacets(CursorUtils.getString(cursor, FeedColumns.resultFacets));

			feeds.add(model);
		}
		cursor.close();
		StorageManager.getInstance().closeDatabaseRead();

		return feeds;
	}

	/**
	 * Parses a JSON array of objects, each with id, is_mandatory, name, value and type, and keeps
	 * only entries whose type is 0 or 2. For example, types [0, 1, 2] keep two entries. A missing
	 * or mistyped key in any element abandons the whole array and leaves the model's list
	 * unchanged. An empty column, which the writer stores when there are no taggings, is skipped.
	 */
	private void parseScanAttributes(FeedModel model, Cursor cursor) {
		String atts = CursorUtils.getString(cursor, FeedColumns.scanAttributes);
		if (!StringUtils.isEmpty(atts)) {
			try {
				List<UserTaggingModel> taggings = new ArrayList<>();
				JSONArray jatts = new JSONArray(atts);
				for (int i = 0; i < jatts.length(); i++) {
					UserTaggingModel utm = new UserTaggingModel();
					JSONObject jobj = jatts.getJSONObject(i);
					utm.setScanAttributeId(jobj.getString("id"));
					utm.setMandatory(jobj.getBoolean("is_mandatory"));
					utm.setName(jobj.getString("name"));
					utm.setValue(jobj.getString("value"));
					int type = jobj.getInt("type");
					utm.setType(type);
					if (type == 0 || type == 2) {
						taggings.add(utm);
					}
				}
				model.setUserTaggingModels(taggings);
			} catch (JSONException e) {
				Crashlytics.logException(e);
			}
		}
	}

	/**
	 * The localized fields string is kept exactly as stored; it is not parsed here.
	 */
	private void handleLocalizedFields(Cursor cursor, FeedModel model) {
		String localizedFields = CursorUtils.getString(cursor, FeedColumns.localizedFields);
		model.setLocalizedFields(localizedFields);
	}

	/**
	 * Expects a JSON object keyed by locale, where each value holds a template and a fields array
	 * of arrays; from each inner array only index 1 is kept. For example,
	 * {"en":{"template":"t","fields":[["k","v"]]}} gives en mapped to fields ["v"]. A locale
	 * without a template, or one that fails to parse, is skipped on its own. The parsed entries
	 * are merged into the model's existing map rather than replacing it.
	 */
	private void handleLocalizedAbout(Cursor cursor, FeedModel model) {
		String jAbout = CursorUtils.getString(cursor, FeedColumns.localizedAbout);
		try {
			if (!StringUtils.isEmpty(jAbout)) {
				Map<String, Info> map = new HashMap<>();
				JSONObject jsonObject = new JSONObject(jAbout);
				for (Iterator<String> locale = jsonObject.keys(); locale.hasNext();) {
					String lc = locale.next();
					try {
						JSONObject o = jsonObject.getJSONObject(lc);
						if (o.has("template")) {
							Info info = new Info();
							info.template = o.optString("template", null);
							info.fields = new ArrayList<>();
							JSONArray jfields = o.getJSONArray("fields");
							for (int i = 0; i < jfields.length(); i++) {
								info.fields.add(jfields.getJSONArray(i).getString(1));
							}
							map.put(lc, info);
						}
					} catch (JSONException jex) {
						// ignore it.
					}
				}

				model.getLocalizedAbout().putAll(map);
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}

	/**
	 * Same shape as one locale entry of localizedAbout. The info is set only when a template key
	 * is present. An empty column, which the writer stores when the model has no info, leaves the
	 * model's info untouched.
	 */
	private void handleDefaultInfo(Cursor cursor, FeedModel model) {
		String jInfo = CursorUtils.getString(cursor, FeedColumns.info);
		try {
			if (!StringUtils.isEmpty(jInfo)) {
				JSONObject o = new JSONObject(jInfo);
				if (o.has("template")) {
					Info info = new Info();
					info.template = o.optString("template", null);
					info.fields = new ArrayList<>();
					JSONArray jfields = o.getJSONArray("fields");
					for (int i = 0; i < jfields.length(); i++) {
						info.fields.add(jfields.getJSONArray(i).getString(1));
					}
					model.setInfo(info);
				}
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}

	/**
	 * Looks up a feed in the log table by id only, with no user filter and no side-table reads,
	 * and does not load status or badge. With no match it returns an empty new model. With several
	 * matches, later rows overwrite the plain fields and their config entries merge into the same
	 * maps.
	 */
	public FeedModel getFeedBasic(String feedId) {
		SQLiteDatabase db = StorageManager.getInstance().openDatabaseRead();
		FeedModel model = new FeedModel();
		String sql = "select * from " + TableScanLogFeed.getName() + "\n";
		sql += " where " + FeedColumns.id.getName() + " = ?";
		log.d("sql: " + sql);
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(feedId) });
		while (cursor.moveToNext()) {
			model.setId(CursorUtils.getString(cursor, FeedColumns.id));
			model.setTitle(CursorUtils.getString(cursor, FeedColumns.title));
			model.setSubtitle(CursorUtils.getString(cursor, FeedColumns.subtitle));
			model.setInternalName(CursorUtils.getString(cursor, FeedColumns.internalName));
			model.setUpdatedAt(CursorUtils.getString(cursor, FeedColumns.updatedAt));
			model.setCreatedAt(CursorUtils.getString(cursor, FeedColumns.createdAt));
			model.setTheme(CursorUtils.getString(cursor, FeedColumns.theme));
			model.setImage(CursorUtils.getString(cursor, FeedColumns.appletImage));
			model.setScanImageUrl(CursorUtils.getString(cursor, FeedColumns.scanImage));
			model.setResultFacets(CursorUtils.getString(cursor, FeedColumns.resultFacets));
			parseAppletConfig(model, cursor);
			parseAggregateConfig(model, cursor);
			parseScanAttributes(model, cursor);
		}

		cursor.close();
		StorageManager.getInstance().closeDatabaseRead();
		return model;
	}

	/**
	 * Parses a flat JSON object into string pairs and skips keys whose value is JSON null.
	 * getString turns non-string values into text, so {"a":"x","b":null,"c":3} yields a to "x" and
	 * c to "3". Entries are merged only after the whole object parses, so a failure adds nothing.
	 */
	private void parseAggregateConfig(FeedModel model, Cursor cursor) {
		String config = CursorUtils.getString(cursor, FeedColumns.aggregateConfig);
		if (!StringUtils.isEmpty(config)) {
			try {
				Map<String, String> appletConfigs = new HashMap<>();
				JSONObject jsonObject = new JSONObject(config);

				for (Iterator<String> i = jsonObject.keys(); i.hasNext();) {
					String key = i.next();
					if (jsonObject.isNull(key)) {
						continue;
					}
					String value = jsonObject.getString(key);
					appletConfigs.put(key, value);
				}

				model.getAggregateConfig().putAll(appletConfigs);
			} catch (JSONException e) {
				Crashlytics.logException(e);
			}
		}
	}

	/**
	 * Parses a two-level JSON object: each top-level key names a config and maps to an object
	 * whose properties become string pairs. If any top-level value is not an object, the
	 * JSONException stops the loop and nothing is merged into the model.
	 */
	private void parseAppletConfig(FeedModel model, Cursor cursor) {
		String config = CursorUtils.getString(cursor, FeedColumns.appletConfig);
		if (!StringUtils.isEmpty(config)) {
			try {
				Map<String, Map<String, String>> appletConfigs = new HashMap<>();
				JSONObject jsonObject = new JSONObject(config);

				for (Iterator<String> i = jsonObject.keys(); i.hasNext();) {
					String key = i.next();

					Map<String, String> props = new HashMap<>();
					appletConfigs.put(key, props);

					JSONObject conf = jsonObject.getJSONObject(key);
					for (Iterator<String> j = conf.keys(); j.hasNext();) {
						String prop = j.next();
						props.put(prop, conf.getString(prop));
					}
				}

				model.getAppletConfig().putAll(appletConfigs);
			} catch (JSONException e) {
				Crashlytics.logException(e);
			}
		}
	}

	/**
	 * Writes a batch of feeds for the user stored in Prefs inside one transaction. An exception
	 * from any feed skips setTransactionSuccessful, so endTransaction rolls back the whole batch
	 * rather than keeping the feeds written before it.
	 */
	public void updateOrInsertFeedModel(Type type, Context context, FeedsModel feedsModel) {
		SQLiteDatabase db = StorageManager.getInstance().openDatabaseWrite();
		db.beginTransaction();
		try {
			String userID = new Prefs(context).getUserID();
			for (FeedModel model : feedsModel.getFeeds()) {
				updateOrInsertFeedModel(type, userID, model);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Crashlytics.logException(e);
			log.e("failed to update feeds");
		}
		db.endTransaction();
		StorageManager.getInstance().closeDatabaseWrite();
	}

	/**
	 * Upserts one feed row, then its side-table rows. Nested maps and lists are serialized to JSON
	 * text here, in the same shapes the parse methods above read back.
	 */
	public void updateOrInsertFeedModel(Type type, String userId, FeedModel model) {
		SQLiteDatabase db = StorageManager.getInstance().openDatabaseWrite();
		ContentValues values = new ContentValues();
		String table;
		if (type == Type.ACTIVE) {
			table = TableActiveFeed.getName();
		} else {
			table = TableScanLogFeed.getName();
		}
		values.put(FeedColumns.userId.getName(), userId);
		values.put(FeedColumns.title.getName(), model.getTitle(null));
		values.put(FeedColumns.subtitle.getName(), model.getSubtitle(null));
		values.put(FeedColumns.internalName.getName(), model.getInternalName());
		values.put(FeedColumns.theme.getName(), model.getTheme());
		values.put(FeedColumns.appletImage.getName(), model.getImage());
		values.put(FeedColumns.scanImage.getName(), model.getScanImageUrl());
		values.put(FeedColumns.feedOrder.getName(), model.getOrder());
		// Status and badge are stored by enum name, which getFeeds turns back into values with
		// valueOf.
		values.put(FeedColumns.status.getName(), model.getStatus().name());
		values.put(FeedColumns.badge.getName(), model.getBadge().name());
		Info info = model.getInfo(null);
		// A missing info is stored as an empty string, which handleDefaultInfo treats as "no
		// info".
		values.put(FeedColumns.info.getName(), info != null ? info.asJsonString() : "");

		// When the map is empty the column is left out of the values. An update then keeps the
		// previous stored JSON, while an insert leaves the column at its default. The aggregate
		// and applet config blocks below follow the same rule.
		if (!model.getLocalizedAbout().isEmpty()) {
			try {
				JSONObject jObj = new JSONObject();
				for (String locale : model.getLocalizedAbout().keySet()) {
					Info info1 = model.getLocalizedAbout().get(locale);
					jObj.put(locale, new JSONObject(info1.asJsonString()));
				}
				values.put(FeedColumns.localizedAbout.getName(), jObj.toString());
			} catch (JSONException e) {
				Crashlytics.logException(e);
			}
		}

		// Booleans go into ContentValues as Boolean values and are read back with
		// CursorUtils.getBoolean.
		values.put(FeedColumns.feedFront.getName(), model.isFeedFront());
		values.put(FeedColumns.isChildWidget.getName(), model.isChildWidget());

		if (model.getPortionSize() != null) {
			values.put(FeedColumns.defaultPortionSize.getName(), model.getPortionSize().getDefaultPortionSize());
		}

		if (!model.getAggregateConfig().isEmpty()) {
			try {
				JSONObject jConfigs = new JSONObject();
				Map<String, String> aggregateConfigs = model.getAggregateConfig();
				for (String key : aggregateConfigs.keySet()) {
					jConfigs.put(key, aggregateConfigs.get(key));
				}
				values.put(FeedColumns.aggregateConfig.getName(), jConfigs.toString());
			} catch (JSONException e) {
				Crashlytics.logException(e);
			}
		}

		if (!model.getAppletConfig().isEmpty()) {
			try {
				JSONObject jConfigs = new JSONObject();
				for (String key : model.getAppletConfig().keySet()) {
					Map<String, String> props = model.getAppletConfig().get(key);
					JSONObject jProps = new JSONObject();
					for (String prop : props.keySet()) {
						jProps.put(prop, props.get(prop));
					}
					jConfigs.put(key, jProps);
				}
				values.put(FeedColumns.appletConfig.getName(), jConfigs.toString());
			} catch (JSONException e) {
				Crashlytics.logException(e);
			}
		}

		// Unlike the config maps, an empty tagging list writes an empty string, so an update
		// clears any earlier tags. A JSON failure here only prints a stack trace, and the column
		// is then left out.
		if (!model.getUserTaggingModels().isEmpty()) {
			try {
				JSONArray jatts = new JSONArray();
				for (UserTaggingModel utm : model.getUserTaggingModels()) {
					JSONObject o = new JSONObject();
					o.put("id", utm.getScanAttributeId());
					o.put("is_mandatory", utm.isMandatory());
					o.put("name", utm.getName());
					o.put("type", utm.getType());
					o.put("value", utm.getValue());
					jatts.put(o);
				}
				values.put(FeedColumns.scanAttributes.getName(), jatts.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			values.put(FeedColumns.scanAttributes.getName(), "");
		}

		values.put(FeedColumns.resultFacets.getName(), model.getResultFacets());
		values.put(FeedColumns.localizedFields.getName(), model.getLocalizedFields());

		// The update matches on feed id alone. Only when it changes no row are id, createdAt and
		// updatedAt added and a new row inserted. An existing row therefore keeps its original
		// createdAt and updatedAt.
		long created = db.update(table, values, FeedColumns.id.getName() + "=?", new String[] { model.getId() });
		if (created <= 0) {
			values.put(FeedColumns.id.getName(), model.getId());
			values.put(FeedColumns.createdAt.getName(), model.getCreatedAt());
			values.put(FeedColumns.updatedAt.getName(), model.getUpdatedAt());
			created = db.insert(table, null, values);
			if (created > 0) {
				log.d("Feed created " + model.getInternalName());
			}
		} else {
			log.d("Feed updated " + model.getInternalName());
		}

		// Side tables are written only if the update or insert touched a row. These steps add or
		// refresh rows but never delete them, so entries dropped from the model stay stored.
		if (created > 0) {
			if (model.getPortionSize() != null) {
				updateOrInsertPortionSize(type, userId, model.getId(), model.getPortionSize().getPortionSizeValueList());
			}
			if (model.getChildWidgets() != null && !model.getChildWidgets().isEmpty()) {
				updateOrInsertChildWidgets(type, userId, model.getId(), model.getChildWidgets());
			}
			if (model.getItems() != null && !model.getItems().isEmpty()) {
				updateOrInsertFeedItems(type, userId, model.getId(), model.getItems());
			}
		}

		StorageManager.getInstance().closeDatabaseWrite();
	}

	/**
	 * Upserts each item name for one feed inside its own transaction. Any exception skips
	 * setTransactionSuccessful, so endTransaction rolls back the items written so far.
	 */
	private void updateOrInsertFeedItems(Type type, String userId, String feedId, List<String> items) {
		SQLiteDatabase db = StorageManager.getInstance().openDatabaseWrite();
		db.beginTransaction();
		try {
			for (String item : items) {
				updateOrInsertFeedItem(type, userId, feedId, item);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			log.e("failed to update portion sizes");
			Crashlytics.logException(e);
		}
		db.endTransaction();
		StorageManager.getInstance().closeDatabaseWrite();
	}

	/**
	 * Tries a plain insert with CONFLICT_IGNORE, which returns -1 when the row is ignored or the
	 * insert fails. In that case it falls back to an update of the rows matching this item name.
	 */
	private void updateOrInsertFeedItem(Type type, String userId, String feedId, String name) {
		SQLiteDatabase db = StorageManager.getInstance().openDatabaseWrite();
		ContentValues values = new ContentValues();
		values.put(FeedItemColumns.userId.getName(), userId);
		values.put(FeedItemColumns.feedId.getName(), feedId);
		values.put(FeedItemColumns.name.getName(), name);

		String tableName;
		if (type == Type.ACTIVE) {
			tableName = TableActiveFeedItem.getName();
		} else {
			tableName = TableLogFeedItem.getName();
		}

		if (db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_IGNORE) <= 0) {
			long rowsUpdated = db.update(tableName, values, FeedItemColumns.name.getName() + "=?", new String[] { name });
			if (rowsUpdated > 0) {
				log.d("feed item updated");
			}
		} else {
			log.d("feed item created");
		}
		StorageManager.getInstance().closeDatabaseWrite();
	}

	/**
	 * Upserts each portion size value for one feed inside a single transaction. The first
	 * exception stops the loop, and the items already written are rolled back.
	 */
	private void updateOrInsertPortionSize(Type type, String userId, String feedId, List<PortionSizeValueModel> portionSizeList) {
		SQLiteDatabase db = StorageManager.getInstance().openDatabaseWrite();
		db.beginTransaction();
		try {
			for (PortionSizeValueModel portionSizeValueModel : portionSizeList) {
				updateOrInsertPortionSize(type, userId, feedId, portionSizeValueModel);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			log.e("failed to update portion sizes");
			Crashlytics.logException(e);
		}
		db.endTransaction();
		StorageManager.getInstance().closeDatabaseWrite();
	}

	/**
	 * Same insert-then-update pattern as the item upsert, but the fallback update matches user,
	 * feed and name together, so it only rewrites that one portion's size.
	 */
	private void updateOrInsertPortionSize(Type type, String userId, String feedId, PortionSizeValueModel model) {
		SQLiteDatabase db = StorageManager.getInstance().openDatabaseWrite();
		ContentValues values = new ContentValues();
		values.put(PortionSizeColumns.userId.getName(), userId);
		values.put(PortionSizeColumns.feedId.getName(), feedId);
		values.put(PortionSizeColumns.name.getName(), model.getName());
		values.put(PortionSizeColumns.size.getName(), model.getSize());

		String tableName;
		if (type == Type.ACTIVE) {
			tableName = TableActivePortionSize.getName();
		} else {
			tableName = TableScanLogPortionSize.getName();
		}

		if (db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_IGNORE) <= 0) {
			long rowsUpdated = db.update(tableName, values, PortionSizeColumns.userId.getName() + "=? and " + PortionSizeColumns.feedId.getName()
					+ "=? and " + PortionSizeColumns.name.getName() + "=?", new String[] { userId, feedId, model.getName() });
			if (rowsUpdated > 0) {
				log.d("portion updated");
			}
		} else {
			log.d("portion created");
		}
		StorageManager.getInstance().closeDatabaseWrite();
	}

	/**
	 * Returns the portion sizes stored for one feed and user in the table set chosen by type. The
	 * query has no order by, so the list follows SQLite's row order.
	 */
	private List<PortionSizeValueModel> getPortionSizeList(Type type, String userId, String feedId) {
		List<PortionSizeValueModel> result = new ArrayList<>();
		String tableName;
		if (type == Type.ACTIVE) {
			tableName = TableActivePortionSize.getName();
		} else {
			tableName = TableScanLogPortionSize.getName();
		}
		SQLiteDatabase db = StorageManager.getInstance().openDatabaseRead();
		String sql = "select * from " + tableName + "\n";
		sql += " where " + PortionSizeColumns.feedId.getName() + " = ? and " + PortionSizeColumns.userId.getName() + " = ?";
		log.d("sql: " + sql);
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(feedId), String.valueOf(userId) });
		while (cursor.moveToNext()) {
			PortionSizeValueModel model = new PortionSizeValueModel();
			model.setName(CursorUtils.getString(cursor, PortionSizeColumns.name));
			model.setSize(CursorUtils.getInt(cursor, PortionSizeColumns.size));
			result.add(model);
		}
		cursor.close();

		StorageManager.getInstance().closeDatabaseRead();

		return result;
	}

	/**
	 * Returns the child widget ids for one feed and user. The filter uses the PortionSizeColumns
	 * names, which are the same strings, feedId and userId, as the ChildWidgetsColumns names, so
	 * the two must stay equal.
	 */
	private List<String> getChildWidgets(Type type, String userId, String feedId) {
		List<String> result = new ArrayList<>();
		String tableName;
		if (type == Type.ACTIVE) {
			tableName = TableActiveChildWidgets.getName();
		} else {
			tableName = TableLogChildWidgets.getName();
		}
		SQLiteDatabase db = StorageManager.getInstance().openDatabaseRead();
		String sql = "select * from " + tableName + "\n";
		sql += " where " + PortionSizeColumns.feedId.getName() + " = ? and " + PortionSizeColumns.userId.getName() + " = ?";
		log.d("sql: " + sql);
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(feedId), String.valueOf(userId) });
		while (cursor.moveToNext()) {
			result.add(CursorUtils.getString(cursor, ChildWidgetsColumns.widgetId));
		}
		cursor.close();

		StorageManager.getInstance().closeDatabaseRead();

		return result;
	}

	/**
	 * Upserts each child widget id inside one transaction. An exception rolls back the ids written
	 * so far and is reported rather than thrown.
	 */
	private void updateOrInsertChildWidgets(Type type, String userId, String feedId, List<String> widgetIds) {
		SQLiteDatabase db = StorageManager.getInstance().openDatabaseWrite();
		db.beginTransaction();
		try {
			for (String widgetId : widgetIds) {
				updateOrInsertChildWidgets(type, userId, feedId, widgetId);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			log.e("failed to update child widgets");
			Crashlytics.logException(e);
		}
		db.endTransaction();
		StorageManager.getInstance().closeDatabaseWrite();
	}

	/**
	 * Insert with CONFLICT_IGNORE. If the row is ignored, the fallback update matches all three
	 * columns, so it writes the same values again and only confirms the row exists.
	 */
	private void updateOrInsertChildWidgets(Type type, String userId, String feedId, String widgetId) {
		SQLiteDatabase db = StorageManager.getInstance().openDatabaseWrite();
		ContentValues values = new ContentValues();
		values.put(ChildWidgetsColumns.userId.getName(), userId);
		values.put(ChildWidgetsColumns.feedId.getName(), feedId);
		values.put(ChildWidgetsColumns.widgetId.getName(), widgetId);

		String tableName;
		if (type == Type.ACTIVE) {
			tableName = TableActiveChildWidgets.getName();
		} else {
			tableName = TableLogChildWidgets.getName();
		}

		if (db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_IGNORE) <= 0) {
			long updated = db.update(tableName, values,
					ChildWidgetsColumns.userId.getName() + "=? and " + ChildWidgetsColumns.feedId.getName() +
							"=? and " + ChildWidgetsColumns.widgetId.getName() + "=?",
					new String[] { userId, feedId, widgetId });

			if (updated > 0) {
				log.d("child updated");
			}
		} else {
			log.d("child created");
		}
		StorageManager.getInstance().closeDatabaseWrite();
	}

	/**
	 * Returns the item names for one feed and user from the table set chosen by type, in SQLite's
	 * row order.
	 */
	private List<String> getFeedItems(Type type, String userId, String feedId) {
		List<String> result = new ArrayList<>();
		String tableName;
		if (type == Type.ACTIVE) {
			tableName = TableActiveFeedItem.getName();
		} else {
			tableName = TableLogFeedItem.getName();
		}
		SQLiteDatabase db = StorageManager.getInstance().openDatabaseRead();
		String sql = "select * from " + tableName + "\n";
		sql += " where " + FeedItemColumns.feedId.getName() + " = ? and " + FeedItemColumns.userId.getName() + " = ?";
		log.d("sql: " + sql);
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(feedId), String.valueOf(userId) });
		while (cursor.moveToNext()) {
			result.add(CursorUtils.getString(cursor, FeedItemColumns.name));
		}
		cursor.close();

		StorageManager.getInstance().closeDatabaseRead();

		return result;
	}

	/**
	 * Chooses the table set. Most methods test only for ACTIVE, so any other value, including
	 * null, uses the log tables.
	 */
	public enum Type {
		LOG, ACTIVE
	}

	/**
	 * Column definitions for the item tables. _ID is declared here but is not added to either
	 * table builder.
	 */
	private static final class FeedItemColumns {

		public static final Column _ID = new Column("_id", TableStructure.ColumnType.INT);
		public static final Column userId = new Column("userId", TableStructure.ColumnType.TEXT);
		public static final Column feedId = new Column("feedId", TableStructure.ColumnType.TEXT);
		public static final Column name = new Column("name", TableStructure.ColumnType.TEXT);
	}

	/**
	 * Column definitions for the portion size tables. The size value is stored in a column named
	 * createdAt; every read and write goes through this constant, so they stay consistent.
	 */
	private static final class PortionSizeColumns {

		public static final Column _ID = new Column("_id", TableStructure.ColumnType.INT);
		public static final Column userId = new Column("userId", TableStructure.ColumnType.TEXT);
		public static final Column feedId = new Column("feedId", TableStructure.ColumnType.TEXT);
		public static final Column name = new Column("name", TableStructure.ColumnType.TEXT);
		public static final Column size = new Column("createdAt", TableStructure.ColumnType.INT);

	}

	private static final class ChildWidgetsColumns {

		public static final Column _ID = new Column("_id", TableStructure.ColumnType.INT);
		public static final Column userId = new Column("userId", TableStructure.ColumnType.TEXT);
		public static final Column feedId = new Column("feedId", TableStructure.ColumnType.TEXT);
		public static final Column widgetId = new Column("widgetId", TableStructure.ColumnType.TEXT);
	}

	/**
	 * Column definitions shared by both feed tables. The id column holds the feed's own text id,
	 * used for lookups and as the side-table key; _ID is not part of either feed table.
	 */
	private static final class FeedColumns {

		public static final Column _ID = new Column("_id", TableStructure.ColumnType.INT);
		public static final Column id = new Column("id", TableStructure.ColumnType.TEXT);
		public static final Column userId = new Column("userId", TableStructure.ColumnType.TEXT);
		public static final Column title = new Column("title", TableStructure.ColumnType.TEXT);
		public static final Column internalName = new Column("internalName", TableStructure.ColumnType.TEXT);
		public static final Column createdAt = new Column("createdAt", TableStructure.ColumnType.TEXT);
		public static final Column updatedAt = new Column("updatedAt", TableStructure.ColumnType.TEXT_NULLABLE);
		public static final Column theme = new Column("theme", TableStructure.ColumnType.TEXT);
		public static final Column appletImage = new Column("appletImage", TableStructure.ColumnType.TEXT);
		public static final Column scanImage = new Column("scanImage", TableStructure.ColumnType.TEXT);
		public static final Column defaultPortionSize = new Column("defaultPortionSize", TableStructure.ColumnType.INT_NULLABLE);
		public static final Column feedOrder = new Column("feedOrder", TableStructure.ColumnType.INT);
		public static final Column status = new Column("status", TableStructure.ColumnType.TEXT_NULLABLE);
		public static final Column badge = new Column("badge", TableStructure.ColumnType.TEXT_NULLABLE);
		public static final Column info = new Column("info", TableStructure.ColumnType.TEXT_NULLABLE);
		public static final Column feedFront = new Column("feedFront", TableStructure.ColumnType.BOOLEAN);
		public static final Column isChildWidget = new Column("isChild", TableStructure.ColumnType.BOOLEAN);
		public static final Column appletConfig = new Column("appletConfig", TableStructure.ColumnType.TEXT_NULLABLE);
		public static final Column subtitle = new Column("subtitle", TableStructure.ColumnType.TEXT_NULLABLE);
		public static final Column localizedAbout = new Column("localizedAbout", TableStructure.ColumnType.TEXT_NULLABLE);
		public static final Column aggregateConfig = new Column("aggregateConfig", TableStructure.ColumnType.TEXT_NULLABLE);
		public static final Column resultFacets = new Column("resultFacets", TableStructure.ColumnType.TEXT);
		public static final Column localizedFields = new Column("localizedFields", TableStructure.ColumnType.TEXT_NULLABLE);
		public static final Column scanAttributes = new Column("scanAttributes", TableStructure.ColumnType.TEXT);
	}
}
