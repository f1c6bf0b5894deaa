/*
 * Creates and upgrades the app's local SQLite database, building each table's CREATE TABLE
 * statement from the column names in the StencilContract interfaces and, for the read-marker
 * tables, from ReadedTableInfo values. The constructor opens the database at once. The base class
 * then runs onCreate on a new file, or onUpgrade when the stored version is lower, before the
 * object is handed out. onUpgrade keeps no data: it drops the tables named in dropTables and calls
 * onCreate again. Because onCreate uses CREATE TABLE IF NOT EXISTS throughout, anything dropped is
 * rebuilt empty and anything not dropped is left as it was.
 */
package com.nordenia.stencil.lib.core.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.inject.Inject;
import com.nordenia.stencil.lib.core.database.ReadedTableInfo;
import com.nordenia.stencil.lib.core.provider.StencilContract.AssetTableInfo;
import com.nordenia.stencil.lib.core.provider.StencilContract.CartItemTableInfo;
import com.nordenia.stencil.lib.core.provider.StencilContract.CartTableInfo;
import com.nordenia.stencil.lib.core.provider.StencilContract.PollOptionTableInfo;
import com.nordenia.stencil.lib.core.provider.StencilContract.PollTableInfo;
import com.nordenia.stencil.lib.core.provider.StencilContract.PriceTableInfo;
import com.nordenia.stencil.lib.core.provider.StencilContract.ProductTableInfo;
import com.nordenia.stencil.lib.core.provider.StencilContract.ReportsTableInfo;
import com.nordenia.stencil.lib.core.provider.StencilContract.SettingsTableInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseOpenHelper extends SQLiteOpenHelper {
    private static final Logger LOG = LoggerFactory.getLogger(DatabaseOpenHelper.class);
    public static final String DATABASE_NAME = "stencil.db";
    /**
     * Version stored in the database file; raising it makes the base class call onUpgrade on the
     * next open, which here wipes and rebuilds the cached tables.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * The trailing space keeps the table name appended in dropTables a separate SQL word.
     */
    private static final String DROP_TABLE_IF_EXISTS_LITERAL = "DROP TABLE IF EXISTS ";

    @Inject
    public DatabaseOpenHelper(final Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.getWritableDatabase().execSQL("PRAGMA synchronous = OFF");

    }

    /**
     * Called when a database is created for the first time.
     * @param db The database.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        LOG.debug("onCreate");

        // Polls are keyed by their text id; the time fields are REAL columns and multiplechoice is
        // an INTEGER column, so cursor reads need the matching getters.
        final StringBuilder pollsQuery = new StringBuilder();
        pollsQuery
                .append("CREATE TABLE IF NOT EXISTS ")
                .append("polls")
                .append(" (")
                .append(PollTableInfo.ID).append(" TEXT PRIMARY KEY,")
                .append(PollTableInfo.ASSETID).append(" TEXT,")
                .append(PollTableInfo.BODY).append(" TEXT,")
                .append(PollTableInfo.EXPIRESAT).append(" REAL,")
                .append(PollTableInfo.MULTIPLECHOICE).append(" INTEGER,")
                .append(PollTableInfo.PUBLISHEAT).append(" REAL,")
                .append(PollTableInfo.STARTAT).append(" REAL,")
                .append(PollTableInfo.SUBJECT).append(" TEXT,")
                .append(PollTableInfo.ACL).append(" TEXT,")
                .append(PollTableInfo.CLEARANCES).append(" TEXT,")
                .append(PollTableInfo.UPDATEAT).append(" REAL);");
        db.execSQL(pollsQuery.toString());

        // Options hang off a poll through pollid. The composite key (pollid, id) lets two polls
        // reuse the same option id. SQLite enforces the foreign key only when foreign-key checking
        // is switched on for the connection, and nothing here switches it on.
        final StringBuilder pollsOptionsQuery = new StringBuilder();
        pollsOptionsQuery
                .append("CREATE TABLE IF NOT EXISTS ")
                .append("polls_options")
                .append(" (")
                .append(PollOptionTableInfo.POLLID).append(" TEXT,")
                .append(PollOptionTableInfo.ID).append(" TEXT,")
                .append(PollOptionTableInfo.BODY).append(" TEXT,")
                .append(PollOptionTableInfo.ASSETID).append(" TEXT,")
                .append(PollOptionTableInfo.SEQUENCE).append(" INTEGER,")
                .append(PollOptionTableInfo.SHOWTEXTBOX).append(" INTEGER,")
                .append("PRIMARY KEY(").append(PollOptionTableInfo.POLLID).
                append(",").append(PollOptionTableInfo.ID).append(")")
                .append("FOREIGN KEY(").append(PollOptionTableInfo.POLLID)
                .append(") REFERENCES ")
                .append("polls")
                .append("(").append(PollTableInfo.ID).append("));");
        db.execSQL(pollsOptionsQuery.toString());

        // One read-marker table per listed value; each value supplies its own table name and
        // column names.
        ReadedTableInfo[] tablesInfo
                = {ReadedTableInfo.CATALOG,
                ReadedTableInfo.MESSAGE,
                ReadedTableInfo.POLL,
                ReadedTableInfo.DOCUMENT,
                ReadedTableInfo.VIDEO,
                ReadedTableInfo.DOCUMENT_AND_VIDEO};

        for (ReadedTableInfo tableInfo: tablesInfo) {
            final StringBuilder readedQuery = new StringBuilder();
            // Each table stores (entity id, subscriber id) pairs. ON CONFLICT IGNORE on the
            // composite key makes a repeat insert a silent no-op: inserting (7, 3) twice leaves
            // one row and raises no error.
            readedQuery
                    .append("CREATE TABLE IF NOT EXISTS ")
                    .append(tableInfo.getTableName()).append(" (")
                    .append(tableInfo.getEntityIdAttribute()).append(" TEXT,")
                    .append(tableInfo.getSubscriberIdAttribute()).append(" TEXT,")
                    .append("PRIMARY KEY(").append(tableInfo.getEntityIdAttribute()).append(",")
                    .append(tableInfo.getSubscriberIdAttribute()).append(") ON CONFLICT IGNORE)");
            db.execSQL(readedQuery.toString());
        }

        // Keyed by (feedid, assetid), so the same asset id may exist under different feeds. NUMBER
        // is not a SQLite type name, so by the affinity rules those columns get NUMERIC affinity,
        // and text such as '42' is stored as the number 42.
        final StringBuilder assetsQuery = new StringBuilder();
        assetsQuery
                .append("CREATE TABLE IF NOT EXISTS ")
                .append("assets")
                .append(" (")
                .append(AssetTableInfo.FEEDID).append(" TEXT,")
                .append(AssetTableInfo.ASSETID).append(" TEXT,")
                .append(AssetTableInfo.ASSETNAME).append(" TEXT,")
                .append(AssetTableInfo.ACL).append(" TEXT,")
                .append(AssetTableInfo.CLEARANCES).append(" TEXT,")
                .append(AssetTableInfo.CONTENTPATH).append(" TEXT,")
                .append(AssetTableInfo.CUSTOM1).append(" TEXT,")
                .append(AssetTableInfo.CUSTOM2).append(" TEXT,")
                .append(AssetTableInfo.CUSTOM3).append(" TEXT,")
                .append(AssetTableInfo.CUSTOM4).append(" TEXT,")
                .append(AssetTableInfo.CUSTOM5).append(" TEXT,")
                .append(AssetTableInfo.CUSTOM6).append(" TEXT,")
                .append(AssetTableInfo.CUSTOM7).append(" TEXT,")
                .append(AssetTableInfo.CUSTOM8).append(" TEXT,")
                .append(AssetTableInfo.CUSTOM9).append(" TEXT,")
                .append(AssetTableInfo.CUSTOM10).append(" TEXT,")
                .append(AssetTableInfo.CUSTOM11).append(" TEXT,")
                .append(AssetTableInfo.CUSTOM12).append(" TEXT,")
                .append(AssetTableInfo.CUSTOM13).append(" TEXT,")
                .append(AssetTableInfo.CREATIONDATE).append(" NUMBER,")
                .append(AssetTableInfo.UPDATEAT).append(" NUMBER,")
                .append(AssetTableInfo.CATEGORY).append(" TEXT,")
                .append("PRIMARY KEY(").append(AssetTableInfo.FEEDID).
                append(",").append(AssetTableInfo.ASSETID).append("));");
        db.execSQL(assetsQuery.toString());

        // The key is the primary key, so a plain insert of an existing key fails under SQLite's
        // default ABORT rule; changing a value needs an update or a replace.
        final StringBuilder settingsQuery = new StringBuilder();
        settingsQuery
                .append("CREATE TABLE IF NOT EXISTS ")
                .append("settings")
                .append(" (")
                .append(SettingsTableInfo.KEY).append(" TEXT PRIMARY KEY,")
                .append(SettingsTableInfo.VALUE).append(" TEXT);");
        db.execSQL(settingsQuery.toString());

        // Here _id is TEXT and only half of the key (_id, catalogId), so it is not the SQLite
        // rowid alias, and the same _id can appear once per catalog.
        final StringBuilder productsQuery = new StringBuilder();
        productsQuery
                .append("CREATE TABLE IF NOT EXISTS ")
                .append("products")
                .append(" (")
                .append(ProductTableInfo.ROWID).append(" TEXT,")
                .append(ProductTableInfo.CATALOGID).append(" TEXT,")
                .append(ProductTableInfo.CATALOGPAGE).append(" TEXT,")
                .append(ProductTableInfo.DESCRIPTION).append(" TEXT,")
                .append(ProductTableInfo.DETAILS_TEMPLATE_SELECTOR).append(" TEXT,")
                .append(ProductTableInfo.DISCRIMINATOR).append(" TEXT,")
                .append(ProductTableInfo.HOT_SPOT_POLYGON).append(" TEXT,")
                .append(ProductTableInfo.INVENTORY_LEVEL).append(" INTEGER,")
                .append(ProductTableInfo.INVENTORY_UPDATEAT).append(" NUMBER,")
                .append(ProductTableInfo.NAME).append(" TEXT,")
                .append(ProductTableInfo.PRODUCT_CATEGORY).append(" TEXT,")
                .append(ProductTableInfo.SKU).append(" TEXT,")
                .append(ProductTableInfo.QUANTITY).append(" INTEGER,")
                .append(ProductTableInfo.UPDATEAT).append(" NUMBER,")
                .append(ProductTableInfo.INVENTORY_STATUS).append(" TEXT,")
                .append(ProductTableInfo.CUSTOM1).append(" TEXT,")
                .append(ProductTableInfo.CUSTOM2).append(" TEXT,")
                .append(ProductTableInfo.CUSTOM3).append(" TEXT,")
                .append(ProductTableInfo.CUSTOM4).append(" TEXT,")
                .append(ProductTableInfo.CUSTOM5).append(" TEXT,")
                .append(ProductTableInfo.CUSTOM6).append(" TEXT,")
                .append(ProductTableInfo.CUSTOM7).append(" TEXT,")
                .append(ProductTableInfo.CUSTOM8).append(" TEXT,")
                .append(ProductTableInfo.CUSTOM9).append(" TEXT,")
                .append(ProductTableInfo.CUSTOM10).append(" TEXT,")
                .append(ProductTableInfo.CUSTOM11).append(" TEXT,")
                .append(ProductTableInfo.CUSTOM12).append(" TEXT,")
                .append(ProductTableInfo.CUSTOM13).append(" TEXT,")
                .append(ProductTableInfo.CUSTOM14).append(" TEXT,")
                .append(ProductTableInfo.CUSTOM15).append(" TEXT,")
                .append("PRIMARY KEY(").append(ProductTableInfo.ROWID).
                append(",").append(ProductTableInfo.CATALOGID).append("));");
        db.execSQL(productsQuery.toString());

        // priceList is part of the key, so one product row in one catalog can hold one price per
        // price list.
        final StringBuilder pricesListsQuery = new StringBuilder();
        pricesListsQuery
                .append("CREATE TABLE IF NOT EXISTS ")
                .append("prices_lists")
                .append(" (")
                .append(PriceTableInfo.ROWID).append(" TEXT,")
                .append(PriceTableInfo.CATALOGID).append(" TEXT,")
                .append(PriceTableInfo.AMMOUNT).append(" REAL,")
                .append(PriceTableInfo.UOM).append(" TEXT,")
                .append(PriceTableInfo.UPDATEAT).append(" NUMBER,")
                .append(PriceTableInfo.SKU).append(" TEXT,")
                .append(PriceTableInfo.PRICELIST).append(" TEXT,")
                .append("PRIMARY KEY(").append(PriceTableInfo.ROWID).append(",")
                .append(PriceTableInfo.CATALOGID).append(",")
                .append(PriceTableInfo.PRICELIST).append("));");
        db.execSQL(pricesListsQuery.toString());

        // _id is the autoincrement rowid and is never reused. UNIQUE(cart_id) ON CONFLICT REPLACE
        // turns a second insert of the same cart_id into delete-then-insert. For example, a cart
        // at _id 5 that is inserted again becomes a new row with _id 6, and an _id kept from
        // before no longer finds it. total is TEXT, so SQL comparisons on it are textual.
        final StringBuilder cartsQuery = new StringBuilder();
        cartsQuery
                .append("CREATE TABLE IF NOT EXISTS ")
                .append("carts")
                .append(" (")
                .append(CartTableInfo.ROWID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append(CartTableInfo.CARTID).append(" TEXT NOT NULL,")
                .append(CartTableInfo.CARTTYPE).append(" TEXT NOT NULL,")
                .append(CartTableInfo.BUYER).append(" TEXT NOT NULL,")
                .append(CartTableInfo.BUYERTYPE).append(" TEXT NOT NULL,")
                .append(CartTableInfo.CREATIONDATE).append(" TEXT NOT NULL,")
                .append(CartTableInfo.NAME).append(" TEXT NOT NULL,")
                .append(CartTableInfo.EXTRA_DATA).append(" TEXT,")
                .append(CartTableInfo.TOTAL).append(" TEXT NOT NULL,")
                .append(CartTableInfo.TYPEORDER).append(" INTEGER,")
                .append(CartTableInfo.SYNCRONIZED).append(" INTEGER,")
                .append(" UNIQUE (").append(CartTableInfo.CARTID).append(") ON CONFLICT REPLACE);");

        db.execSQL(cartsQuery.toString());

        // UNIQUE(cart_id, sku) ON CONFLICT REPLACE means inserting a SKU already in that cart
        // replaces the row instead of adding a second one, and the new quantity overwrites the old
        // rather than adding to it. quantity and unit_price are TEXT, so ordering on them in SQL
        // is textual: '10' sorts before '9'.
        final StringBuilder cartItemsQuery = new StringBuilder();
        cartItemsQuery
                .append("CREATE TABLE IF NOT EXISTS ")
                .append("cart_items")
                .append(" (")
                .append(CartItemTableInfo.ROWID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append(CartItemTableInfo.CARTID).append(" TEXT NOT NULL,")
                .append(CartItemTableInfo.PRODUCTNAME).append(" TEXT NOT NULL,")
                .append(CartItemTableInfo.DESCRIPTION).append(" TEXT,")
                .append(CartItemTableInfo.QUANTITY).append(" TEXT NOT NULL,")
                .append(CartItemTableInfo.SKU).append(" TEXT NOT NULL,")
                .append(CartItemTableInfo.UNITPRICE).append(" TEXT NOT NULL,")
                .append(CartItemTableInfo.CATALOGID).append(" TEXT,")
                .append(CartItemTableInfo.CATALOGPAGE).append(" TEXT,")
                .append(CartItemTableInfo.OUM).append(" TEXT,")
                .append(CartItemTableInfo.CUSTOMS).append(" TEXT,")
                .append(CartItemTableInfo.DRAWABLEPATH).append(" TEXT,")
                .append(CartItemTableInfo.BUYERTYPE).append(" TEXT,")
                .append(" UNIQUE (").append(CartItemTableInfo.CARTID).
                append(",").append(CartItemTableInfo.SKU).append(") ON CONFLICT REPLACE);");

        db.execSQL(cartItemsQuery.toString());

        // _id is a TEXT primary key with no autoincrement, so every insert must supply it.
        final StringBuilder reportsQuery = new StringBuilder();
        reportsQuery
                .append("CREATE TABLE IF NOT EXISTS ")
                .append("reports")
                .append(" (")
                .append(ReportsTableInfo.ROWID).append(" TEXT PRIMARY KEY,")
                .append(ReportsTableInfo.JSON).append(" TEXT,")
                .append(ReportsTableInfo.TYPE).append(" TEXT,")
                .append(ReportsTableInfo.PERIOD).append(" TEXT,")
                .append(ReportsTableInfo.MEMBER).append(" TEXT,")
                .append(ReportsTableInfo.DATE).append(" INTEGER);");

        db.execSQL(reportsQuery.toString());

    }

    /**
     * Called when the database needs to be upgraded.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LOG.debug("onUpgrade: " + oldVersion + " " + newVersion) ;
        // Any version change, such as 1 to 2, discards all cached rows in the dropped tables,
        // since onCreate recreates them empty. The base class calls this only when the stored
        // version is lower, so the check matters only for a direct call with equal versions.
        if (oldVersion != newVersion) {
            this.dropTables(db);
            this.onCreate(db);
        }
    }

    /**
     * Drop all the tables.
     */
    private void dropTables(SQLiteDatabase db) {
        // Only these nine tables are dropped. The read-marker tables created in onCreate's
        // ReadedTableInfo loop are not listed, so their rows survive an upgrade, and onCreate's IF
        // NOT EXISTS leaves them untouched.
        db.execSQL(DROP_TABLE_IF_EXISTS_LITERAL + "polls");
        db.execSQL(DROP_TABLE_IF_EXISTS_LITERAL + "polls_options");
        db.execSQL(DROP_TABLE_IF_EXISTS_LITERAL + "assets");
        db.execSQL(DROP_TABLE_IF_EXISTS_LITERAL + "settings");
        db.execSQL(DROP_TABLE_IF_EXISTS_LITERAL + "products");
        db.execSQL(DROP_TABLE_IF_EXISTS_LITERAL + "prices_lists");
        db.execSQL(DROP_TABLE_IF_EXISTS_LITERAL + "cart_items");
        db.execSQL(DROP_TABLE_IF_EXISTS_LITERAL + "carts");
        db.execSQL(DROP_TABLE_IF_EXISTS_LITERAL + "reports");
    }

}
