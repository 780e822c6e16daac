/*
 * Stores tracking events as rows of one SQLite table and reads them back, mapping each
 * TrackingEvent field to a column. Every method takes an open SQLiteDatabase from the caller, and
 * the class keeps no state besides column-name constants. addEvent inserts a row and writes the
 * generated sequence number back into the event. getEvents rebuilds every stored row as an event
 * that carries its sequence number, and deleteEvents removes rows by the sequence numbers the
 * given events carry. createTable builds the full schema, while addReportingColumns,
 * addLayoutColumns and addAdUnitIdColumn each add one group of columns to an existing table that
 * lacks them.
 */
package com.cybeto.sdk.common.tracking;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Preconditions;

import java.util.LinkedList;
import java.util.List;

public class TrackingEventStore {
    private static final String LOG_TAG = TrackingEventStore.class.getName();
    private static final String TABLE_NAME = "trackingevent";
    private static final String SEQNUM_COLUMN = "seqnum";
    private static final String NETWORK_COLUMN = "network";
    private static final String ROOTED_COLUMN = "rooted";
    private static final String TS_COLUMN = "ts";
    private static final String GID_COLUMN = "gid";
    private static final String TYPE_COLUMN = "type";
    private static final String PLATFORM_COLUMN = "platform";
    private static final String ADVERTISING_ID_COLUMN = "advertisingId";
    private static final String PUBLISHER_ID_COLUMN = "publisherId";
    private static final String ADVERTISER_ID_COLUMN = "advertiserId";
    private static final String P5_COLUMN = "p5";
    private static final String DATA_COLUMN = "data";
    private static final String REPORTING_ID_COLUMN = "reportingId";
    private static final String APP_ID_COLUMN = "appId";
    private static final String APP_VERSION_COLUMN = "appV";
    private static final String LV_COLUMN = "lv";
    private static final String OSV_COLUMN = "osv";
    private static final String DM_COLUMN = "dm";
    private static final String P1_COLUMN = "p1";
    private static final String P2_COLUMN = "p2";
    private static final String P3_COLUMN = "p3";
    private static final String P4_COLUMN = "p4";
    private static final String P6_COLUMN = "p6";
    private static final String SERVING_ID_COLUMN = "servingId";
    private static final String CAMPAIGN_ID_COLUMN = "campaignId";
    private static final String LO_COLUMN = "lo";
    private static final String LU_COLUMN = "lu";
    private static final String LX_COLUMN = "lx";
    private static final String LY_COLUMN = "ly";
    private static final String AD_UNIT_ID_COLUMN = "adUnitId";
    /**
     * Projection for getEvents, in the same order as the columns in createTable. getEvents looks
     * each index up by name, so reordering this array does not change decoding. Every name must
     * already exist as a column, so a table created with fewer columns has to gain the added
     * groups before getEvents can query it.
     */
    private static final String ALL_COLUMNS[] = {
            SEQNUM_COLUMN, NETWORK_COLUMN, ROOTED_COLUMN, TS_COLUMN, GID_COLUMN, TYPE_COLUMN,
            PLATFORM_COLUMN, ADVERTISING_ID_COLUMN, PUBLISHER_ID_COLUMN, ADVERTISER_ID_COLUMN,
            P5_COLUMN, DATA_COLUMN, REPORTING_ID_COLUMN, APP_ID_COLUMN, APP_VERSION_COLUMN,
            LV_COLUMN, OSV_COLUMN, DM_COLUMN, P1_COLUMN, P2_COLUMN, P3_COLUMN, P4_COLUMN,
            P6_COLUMN, SERVING_ID_COLUMN, CAMPAIGN_ID_COLUMN, LO_COLUMN, LU_COLUMN, LX_COLUMN,
            LY_COLUMN, AD_UNIT_ID_COLUMN
    };

    /**
     * Requires a non-null event whose sequence number is still null, meaning it has not been
     * stored yet. On success the event gets its row's sequence number. If the insert fails, the
     * failure is only logged: nothing is thrown and the sequence number stays null, so callers
     * must check it to learn whether the event was saved.
     */
    public void addEvent(SQLiteDatabase db, TrackingEvent event) {
        Preconditions.checkNotNull(event, "event must not be null");
        Preconditions.checkArgument(event.getSequenceNumber() == null, "event.sequenceNumber must be null");

        // SQLiteDatabase.insert returns the new row id, which for an INTEGER PRIMARY KEY
        // AUTOINCREMENT column is the seqnum value itself, or -1 when the insert fails.
        long seqNum = insertRow(db, event);
        if (seqNum == -1) {
            Logger.error(LOG_TAG, "New event cannot be added; {0}", event);
        } else {
            event.setSequenceNumber(seqNum);
            Logger.debug(LOG_TAG, "New event added; {0}", event);
        }
    }

    /**
     * Builds one ContentValues row. Most object fields are put only when non-null; a field that is
     * left out gets NULL in its column, since no column declares a default. seqnum is never put,
     * so SQLite assigns the next value.
     */
    private long insertRow(SQLiteDatabase db, TrackingEvent event) {
        ContentValues values = new ContentValues();

        values.put(NETWORK_COLUMN, event.getNetwork());
        // SQLite has no boolean type, so the flag is stored as 1 or 0. getEvents treats only 1 as
        // true.
        values.put(ROOTED_COLUMN, event.isRooted() ? 1 : 0);
        values.put(TS_COLUMN, event.getTimestamp());
        values.put(GID_COLUMN, event.getGroupId());
        // The type column is NOT NULL. If this value is null, the row violates the constraint,
        // insert returns -1, and addEvent logs the failure.
        values.put(TYPE_COLUMN, event.getType());

        if (event.getPlatform() != null) {
            values.put(PLATFORM_COLUMN, event.getPlatform());
        }

        if (event.getAdvertisingId() != null) {
            values.put(ADVERTISING_ID_COLUMN, event.getAdvertisingId());
        }

        if (event.getPublisherId() != null) {
            values.put(PUBLISHER_ID_COLUMN, event.getPublisherId());
        }

        if (event.getAdvertiserId() != null) {
            values.put(ADVERTISER_ID_COLUMN, event.getAdvertiserId());
        }

        if (event.getParameter5() != null) {
            values.put(P5_COLUMN, event.getParameter5());
        }

        if (event.getData() != null) {
            values.put(DATA_COLUMN, event.getData());
        }

        if (event.getReportingId() != null) {
            values.put(REPORTING_ID_COLUMN, event.getReportingId());
        }

        if (event.getAppId() != null) {
            values.put(APP_ID_COLUMN, event.getAppId());
        }

        if (event.getAppVersion() != null) {
            values.put(APP_VERSION_COLUMN, event.getAppVersion());
        }

        if (event.getLibVersion() != null) {
            values.put(LV_COLUMN, event.getLibVersion());
        }

        if (event.getOsVersion() != null) {
            values.put(OSV_COLUMN, event.getOsVersion());
        }

        if (event.getDeviceModel() != null) {
            values.put(DM_COLUMN, event.getDeviceModel());
        }

        if (event.getParameter1() != null) {
            values.put(P1_COLUMN, event.getParameter1());
        }

        if (event.getParameter2() != null) {
            values.put(P2_COLUMN, event.getParameter2());
        }

        // p3 and p4 are put without a null check, as are campaignId and the four layout values
        // below. Unlike the optional text fields, these columns are written on every insert.
        values.put(P3_COLUMN, event.getParameter3());
        values.put(P4_COLUMN, event.getParameter4());

        if (event.getParameter6() != null) {
            values.put(P6_COLUMN, event.getParameter6());
        }

        if (event.getServingId() != null) {
            values.put(SERVING_ID_COLUMN, event.getServingId());
        }

        values.put(CAMPAIGN_ID_COLUMN, event.getCampaignId());
        values.put(LO_COLUMN, event.getLayoutOrientation());
        values.put(LU_COLUMN, event.getLayoutUnit());
        values.put(LX_COLUMN, event.getLayoutX());
        values.put(LY_COLUMN, event.getLayoutY());

        if (event.getAdunitId() != null) {
            values.put(AD_UNIT_ID_COLUMN, event.getAdunitId());
        }

        // The nullColumnHack can be null here because values is never empty: network, rooted, ts,
        // gid and type are always put.
        return db.insert(TABLE_NAME, null, values);
    }

    /**
     * Loads the whole table into memory at once. The result is null, never an empty list, when the
     * table has no rows or the query returns no cursor. Rows come in the order SQLite returns
     * them, since the query has no ORDER BY.
     */
    public List<TrackingEvent> getEvents(SQLiteDatabase db) {
        List<TrackingEvent> result;

        Cursor c = db.query(TABLE_NAME, ALL_COLUMNS, null, null, null, null, null);
        if (c != null) {
            try {
                // moveToFirst also positions the cursor on the first row, which the do-while loop
                // below reads before calling moveToNext.
                boolean emptyCursor = c.moveToFirst() == false;
                if (emptyCursor) {
                    result = null;
                } else {
                    // Column indices are resolved once, before the loop, rather than per row.
                    // getColumnIndexOrThrow throws if a name is missing from the cursor; the
                    // finally block still closes the cursor.
                    int seqNumIdx = c.getColumnIndexOrThrow(SEQNUM_COLUMN);
                    int networkIdx = c.getColumnIndexOrThrow(NETWORK_COLUMN);
                    int rootedIdx = c.getColumnIndexOrThrow(ROOTED_COLUMN);
                    int tsIdx = c.getColumnIndexOrThrow(TS_COLUMN);
                    int gidIdx = c.getColumnIndexOrThrow(GID_COLUMN);
                    int typeIdx = c.getColumnIndexOrThrow(TYPE_COLUMN);
                    int platformIdx = c.getColumnIndexOrThrow(PLATFORM_COLUMN);
                    int advIdIdx = c.getColumnIndexOrThrow(ADVERTISING_ID_COLUMN);
                    int pubIdIdx = c.getColumnIndexOrThrow(PUBLISHER_ID_COLUMN);
                    int advertiserIdIdx = c.getColumnIndexOrThrow(ADVERTISER_ID_COLUMN);
                    int p5Idx = c.getColumnIndexOrThrow(P5_COLUMN);
                    int dataIdx = c.getColumnIndexOrThrow(DATA_COLUMN);
                    int reportingIdIdx = c.getColumnIndexOrThrow(REPORTING_ID_COLUMN);
                    int appIdIdx        = c.getColumnIndexOrThrow(APP_ID_COLUMN);
                    int appVersionIdx   = c.getColumnIndexOrThrow(APP_VERSION_COLUMN);
                    int lvIdx           = c.getColumnIndexOrThrow(LV_COLUMN);
                    int osvIdx          = c.getColumnIndexOrThrow(OSV_COLUMN);
                    int dmIdx           = c.getColumnIndexOrThrow(DM_COLUMN);
                    int p1Idx           = c.getColumnIndexOrThrow(P1_COLUMN);
                    int p2Idx           = c.getColumnIndexOrThrow(P2_COLUMN);
                    int p3Idx           = c.getColumnIndexOrThrow(P3_COLUMN);
                    int p4Idx           = c.getColumnIndexOrThrow(P4_COLUMN);
                    int p6Idx           = c.getColumnIndexOrThrow(P6_COLUMN);
                    int servingIdIdx    = c.getColumnIndexOrThrow(SERVING_ID_COLUMN);
                    int campaignIdIdx   = c.getColumnIndexOrThrow(CAMPAIGN_ID_COLUMN);
                    int loIdx           = c.getColumnIndexOrThrow(LO_COLUMN);
                    int luIdx           = c.getColumnIndexOrThrow(LU_COLUMN);
                    int lxIdx           = c.getColumnIndexOrThrow(LX_COLUMN);
                    int lyIdx           = c.getColumnIndexOrThrow(LY_COLUMN);
                    int adUnitIdIdx     = c.getColumnIndexOrThrow(AD_UNIT_ID_COLUMN);

                    result = new LinkedList<TrackingEvent>();
                    do {
                        long seqNum = c.getLong(seqNumIdx);
                        int network = c.getInt(networkIdx);
                        // Any stored value other than 1, including 0, reads back as false.
                        boolean rooted = c.getInt(rootedIdx) == 1;
                        long ts = c.getLong(tsIdx);
                        String gid = c.getString(gidIdx);
                        String type = c.getString(typeIdx);

                        // For the columns from platform through data, a SQL NULL becomes a null
                        // field, matching insertRow, which leaves these columns out when the field
                        // is null.
                        String platform = null;
                        if (!c.isNull(platformIdx)) {
                            platform = c.getString(platformIdx);
                        }

                        String advId = null;
                        if (!c.isNull(advIdIdx)) {
                            advId = c.getString(advIdIdx);
                        }

                        String pubId = null;
                        if (!c.isNull(pubIdIdx)) {
                            pubId = c.getString(pubIdIdx);
                        }
                        
                        String advertiserId = null;
                        if (!c.isNull(advertiserIdIdx) )
                            advertiserId = c.getString(advertiserIdIdx);

                        String p5 = null;
                        if (!c.isNull(p5Idx)) {
                            p5 = c.getString(p5Idx);
                        }

                        String data = null;
                        if (!c.isNull(dataIdx)) {
                            data = c.getString(dataIdx);
                        }
                        
                        // For the columns added later, a SQL NULL becomes a default value: an
                        // empty string for text, 0 for p3, p4 and campaignId, and -1 for the four
                        // layout values. For example, a row that existed before addLayoutColumns
                        // ran has NULL in lo, lu, lx and ly, so its event comes back with -1 for
                        // all four. A null reportingId written by insertRow likewise comes back as
                        // an empty string, not null.
                        String reportingId = "";
                        String appId = "";
                        String appVersion = "";
                        String lv = "";
                        String osv = "";
                        String dm = "";
                        String p1 = "";
                        String p2 = "";
                        long p3 = 0;
                        long p4 = 0;
                        String p6 = "";
                        String servingId = "";
                        long campaignId = 0;
                        int loData = -1;
                        int luData = -1;
                        int lxData = -1;
                        int lyData = -1;
                        String adUnitId = "";
                        
                        if (!c.isNull(reportingIdIdx) )
                            reportingId = c.getString(reportingIdIdx);
                        
                        if( !c.isNull(appIdIdx) )
                            appId = c.getString(appIdIdx);
                        
                        if( !c.isNull(appVersionIdx) )
                            appVersion = c.getString(appVersionIdx);
                        
                        if( !c.isNull(lvIdx) )
                            lv = c.getString(lvIdx);
                        
                        if( !c.isNull(osvIdx) )
                            osv = c.getString(osvIdx);
                        
                        if( !c.isNull(dmIdx) )
                            dm = c.getString(dmIdx);
                        
                        if( !c.isNull(p1Idx) )
                            p1 = c.getString(p1Idx);
                        
                        if( !c.isNull(p2Idx) )
                            p2 = c.getString(p2Idx);
                        
                        if( !c.isNull(p3Idx) )
                            p3 = c.getLong(p3Idx);
                        
                        if( !c.isNull(p4Idx) )
                            p4 = c.getLong(p4Idx);
                        
                        if( !c.isNull(p6Idx) )
                            p6 = c.getString(p6Idx);
                        
                        if( !c.isNull(servingIdIdx) )
                            servingId = c.getString(servingIdIdx);
                        
                        if( !c.isNull(campaignIdIdx) )
                            campaignId = c.getLong(campaignIdIdx);
                        
                        if( !c.isNull(loIdx) )
                            loData = c.getInt(loIdx);
                        
                        if( !c.isNull(luIdx) )
                            luData = c.getInt(luIdx);
                        
                        if( !c.isNull(lxIdx) )
                            lxData = c.getInt(lxIdx);
                        
                        if( !c.isNull(lyIdx) )
                            lyData = c.getInt(lyIdx);
                        
                        if( !c.isNull(adUnitIdIdx) )
                            adUnitId = c.getString(adUnitIdIdx);
                        
                        // Arguments follow the constructor's positional order, which differs from
                        // the column order, so any new field must be placed to match the
                        // constructor. The sequence number is not a constructor argument and is
                        // set right after.
                        TrackingEvent event = new TrackingEvent(
                                network, rooted, ts, gid, type, platform, advId, pubId, advertiserId, p5, data, 
                                reportingId, appId, appVersion, lv, osv, dm, p1, p2, p3, p4, p6, servingId, 
                                campaignId, loData, luData, lxData, lyData, adUnitId);
                        event.setSequenceNumber(seqNum);
                        result.add(event);
                    } while (c.moveToNext());
                }
            } finally {
                // Closing in finally releases the cursor even when an index lookup or a read
                // throws partway through the rows.
                c.close();
            }
        } else {
            // A null cursor is handled the same way as an empty table.
            result = null;
        }
        return result;
    }

    /**
     * With no where clause, every row is removed. Because seqnum is AUTOINCREMENT, SQLite does not
     * reuse the numbers of deleted rows for later inserts.
     */
    public void deleteAllEvents(SQLiteDatabase db) {
        db.delete(TABLE_NAME, null, null);
    }

    /**
     * Deletes only rows whose seqnum matches a sequence number carried by one of the events, so
     * the events should come from getEvents or have been stored through addEvent. A null or empty
     * list does nothing. Numbers with no matching row are ignored, and duplicates are harmless.
     */
    public void deleteEvents(SQLiteDatabase db, List<TrackingEvent> events) {
        if (events == null || events.size() == 0) {
            return;
        }

        StringBuffer keys = new StringBuffer();
        for (int i = 0; i < events.size(); i++) {
            // Only the first element goes in without a leading comma. For events numbered 4, 7 and
            // 9, the buffer becomes "4,7,9" and the where clause becomes "seqnum IN (4,7,9)". The
            // numbers are concatenated into the SQL rather than passed as bound arguments.
            keys.append((i == 0 ? "" : ",") + events.get(i).getSequenceNumber());
        }

        db.delete(TABLE_NAME, SEQNUM_COLUMN + " IN (" + keys.toString() + ")", null);
    }

    /**
     * Creates the table with every column at once, for a database that has none yet. The statement
     * has no IF NOT EXISTS, so running it against an existing table fails. The trailing numbers
     * give each column's position, and they match the order of ALL_COLUMNS.
     */
    public void createTable(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE " + TABLE_NAME + " (" +
                SEQNUM_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT, " + // 0
                NETWORK_COLUMN + " INTEGER NOT NULL, " + // 1
                ROOTED_COLUMN + " INTEGER NOT NULL, " + // 2
                TS_COLUMN + " INTEGER NOT NULL, " + // 3
                GID_COLUMN + " TEXT, " + // 4
                TYPE_COLUMN + " TEXT NOT NULL, " + // 5
                PLATFORM_COLUMN + " TEXT, " + // 6
                ADVERTISING_ID_COLUMN + " TEXT, " + // 7
                PUBLISHER_ID_COLUMN + " TEXT, " + // 8
                ADVERTISER_ID_COLUMN + " TEXT, " + // 9
                P5_COLUMN + " TEXT, " + // 10
                DATA_COLUMN + " TEXT," + // 11
                REPORTING_ID_COLUMN + " TEXT," + // 12
                APP_ID_COLUMN + " TEXT," + // 13
                APP_VERSION_COLUMN + " TEXT," + // 14
                LV_COLUMN + " TEXT," + // 15
                OSV_COLUMN + " TEXT," + // 16
                DM_COLUMN + " TEXT," + // 17
                P1_COLUMN + " TEXT," + // 18
                P2_COLUMN + " TEXT," + // 19
                P3_COLUMN + " INTEGER," + // 20
                P4_COLUMN + " INTEGER," + // 21
                P6_COLUMN + " TEXT," + // 22
                SERVING_ID_COLUMN + " TEXT," + // 23
                CAMPAIGN_ID_COLUMN + " INTEGER," + // 24
                LO_COLUMN + " INTEGER," + // 25
                LU_COLUMN + " INTEGER," + // 26
                LX_COLUMN + " INTEGER," + // 27
                LY_COLUMN + " INTEGER, " + // 28
                AD_UNIT_ID_COLUMN + " TEXT" + // 29
                ")");
    }

    /**
     * Upgrades a table that predates the reporting columns. Splitting on commas yields 13
     * definitions, and each is added by its own ALTER TABLE statement, because SQLite's ALTER
     * TABLE ADD takes one column at a time. Adding a column that already exists fails, so this
     * must run only once and only on a table that lacks all 13. Rows already in the table get NULL
     * in the new columns, which getEvents reads as its defaults.
     */
    public void addReportingColumns(SQLiteDatabase db) {
        String colQuery[] = (REPORTING_ID_COLUMN + " TEXT," +
                            APP_ID_COLUMN + " TEXT," +
                            APP_VERSION_COLUMN + " TEXT," +
                            LV_COLUMN + " TEXT," +
                            OSV_COLUMN + " TEXT," +
                            DM_COLUMN + " TEXT," +
                            P1_COLUMN + " TEXT," +
                            P2_COLUMN + " TEXT," +
                            P3_COLUMN + " INTEGER," +
                            P4_COLUMN + " INTEGER," +
                            P6_COLUMN + " TEXT," +
                            SERVING_ID_COLUMN + " TEXT," +
                            CAMPAIGN_ID_COLUMN + " INTEGER").split(",");
        // For example, the first item "reportingId TEXT" produces "ALTER TABLE trackingevent ADD
        // reportingId TEXT".
        for( String colItm : colQuery ){
            db.execSQL(
                    "ALTER TABLE " + TABLE_NAME + " ADD " +
                    colItm);
        }
    }
    
    /**
     * Adds lo, lu, lx and ly one statement at a time, using the same split-and-alter pattern. The
     * same rule holds: it runs once, on a table that has none of these columns yet.
     */
    public void addLayoutColumns(SQLiteDatabase db) {
        String queryColumn = LO_COLUMN + " INTEGER," + 
                    LU_COLUMN + " INTEGER," +
                    LX_COLUMN + " INTEGER," +
                    LY_COLUMN + " INTEGER";
        for(String col : queryColumn.split(",")){
            db.execSQL(
                "ALTER TABLE " + TABLE_NAME + " ADD " +
                col);
        }
    }
    
    /**
     * Adds only the adUnitId column, so no split is needed. Existing rows get NULL, which
     * getEvents turns into an empty string.
     */
    public void addAdUnitIdColumn(SQLiteDatabase db){
        String queryColumn = AD_UNIT_ID_COLUMN + " TEXT";
        db.execSQL(
            "ALTER TABLE " + TABLE_NAME + " ADD " +
            queryColumn);
    }
}
