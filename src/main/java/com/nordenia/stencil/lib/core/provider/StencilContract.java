/*
 * Holds the column names for each table, grouped by table, plus integer constants whose names
 * match the carts table's sincronized and type_order columns. DatabaseOpenHelper builds its CREATE
 * TABLE statements from these strings. A changed value therefore alters the schema only when
 * onCreate runs again, which happens on a new database or on an upgrade.
 */
package com.nordenia.stencil.lib.core.provider;

public interface StencilContract {

    /**
     * Members of an interface are implicitly public, static and final, so the modifiers written on
     * these fields change nothing.
     */
    interface SettingsTableInfo {
        public static final String KEY = "key";
        public static final String VALUE = "value";
    }

    /**
     * _id is the column name Android's CursorAdapter requires. In carts it is the autoincrement
     * rowid, while cart_id is the unique key that insert conflicts replace on.
     */
    interface CartTableInfo {
        public static final String ROWID = "_id";
        public static final String CARTID = "cart_id";
        public static final String CARTTYPE = "cart_type";
        public static final String BUYER = "buyer";
        public static final String BUYERTYPE = "buyerType";
        public static final String CREATIONDATE = "creation_date";
        public static final String NAME = "name";
        public static final String EXTRA_DATA = "extra_data";
        public static final String TOTAL = "total";
        public static final String TYPEORDER = "type_order";
        /**
         * The column text is sincronized, which differs from the constant name; hand-written SQL
         * must use the string value.
         */
        public static final String SYNCRONIZED = "sincronized";
    }

    interface CartItemTableInfo {
        public static final String ROWID = "_id";
        public static final String CARTID = "cart_id";
        public static final String PRODUCTNAME = "product_name";
        public static final String DESCRIPTION = "description";
        public static final String QUANTITY = "quantity";
        public static final String SKU = "sku";
        public static final String UNITPRICE = "unit_price";
        public static final String CATALOGID = "catalog_id";
        public static final String CATALOGPAGE = "catalog_page";
        public static final String OUM = "uom";
        public static final String CUSTOMS = "customs";
        public static final String DRAWABLEPATH = "drawable_path";
        /**
         * cart_id and buyerType share names with CartTableInfo, so SQL that joins carts and
         * cart_items must qualify these columns with the table name.
         */
        public static final String BUYERTYPE = "buyerType";
    }

    interface PollTableInfo {
        public static final String ID = "id";
        public static final String ASSETID = "assetid";
        public static final String BODY = "body";
        public static final String EXPIRESAT = "expiresat";
        public static final String MULTIPLECHOICE = "multiplechoice";
        public static final String PUBLISHEAT = "publishedat";
        public static final String STARTAT = "startat";
        public static final String SUBJECT = "subject";
        public static final String ACL = "acl";
        /**
         * Same string as AssetTableInfo.CLEARANCES; the two tables use this spelling for that
         * column.
         */
        public static final String CLEARANCES = "clearences";
        public static final String UPDATEAT = "updatedat";
    }

    interface PollOptionTableInfo {
        public static final String POLLID = "pollid";
        /**
         * id, body and assetid repeat names from PollTableInfo, so a join of polls and
         * polls_options needs table-qualified names for them.
         */
        public static final String ID = "id";
        public static final String BODY = "body";
        public static final String ASSETID = "assetid";
        public static final String SEQUENCE = "sequence";
        public static final String SHOWTEXTBOX = "showTextBox";
    }

    interface AssetTableInfo {
        public static final String FEEDID = "feedid";
        public static final String ASSETID = "assetid";
        public static final String ASSETNAME = "assetname";
        public static final String ACL = "acl";
        public static final String CLEARANCES = "clearences";
        public static final String CONTENTPATH = "contentpath";
        /**
         * custom1 to custom13 repeat in ProductTableInfo, which adds custom14 and custom15; all of
         * them are TEXT columns in both tables.
         */
        public static final String CUSTOM1 = "custom1";
        public static final String CUSTOM2 = "custom2";
        public static final String CUSTOM3 = "custom3";
        public static final String CUSTOM4 = "custom4";
        public static final String CUSTOM5 = "custom5";
        public static final String CUSTOM6 = "custom6";
        public static final String CUSTOM7 = "custom7";
        public static final String CUSTOM8 = "custom8";
        public static final String CUSTOM9 = "custom9";
        public static final String CUSTOM10 = "custom10";
        public static final String CUSTOM11 = "custom11";
        public static final String CUSTOM12 = "custom12";
        public static final String CUSTOM13 = "custom13";
        public static final String CREATIONDATE = "creationdate";
        public static final String UPDATEAT = "updateat";
        public static final String CATEGORY = "category";
    }

    interface ProductTableInfo {
        /**
         * TEXT and only half of the products key together with catalogId, so unlike in carts it is
         * not the rowid.
         */
        public static final String ROWID = "_id";
        public static final String CATALOGID = "catalogId";
        public static final String CATALOGPAGE = "catalogPage";
        public static final String DESCRIPTION = "description";
        public static final String DETAILS_TEMPLATE_SELECTOR = "detailsTemplateSelector";
        public static final String DISCRIMINATOR = "discriminator";
        public static final String HOT_SPOT_POLYGON = "hotSpotPolygon";
        public static final String INVENTORY_LEVEL = "inventoryLevel";
        public static final String INVENTORY_UPDATEAT = "inventoryUpdateAt";
        public static final String NAME = "name";
        public static final String PRODUCT_CATEGORY = "productCategory";
        public static final String SKU = "sku";
        public static final String QUANTITY = "quantity";
        public static final String UPDATEAT = "updateAt";
        public static final String INVENTORY_STATUS = "inventoryStatus";
        public static final String CUSTOM1 = "custom1";
        public static final String CUSTOM2 = "custom2";
        public static final String CUSTOM3 = "custom3";
        public static final String CUSTOM4 = "custom4";
        public static final String CUSTOM5 = "custom5";
        public static final String CUSTOM6 = "custom6";
        public static final String CUSTOM7 = "custom7";
        public static final String CUSTOM8 = "custom8";
        public static final String CUSTOM9 = "custom9";
        public static final String CUSTOM10 = "custom10";
        public static final String CUSTOM11 = "custom11";
        public static final String CUSTOM12 = "custom12";
        public static final String CUSTOM13 = "custom13";
        public static final String CUSTOM14 = "custom14";
        public static final String CUSTOM15 = "custom15";
    }

    interface PriceTableInfo {
        /**
         * _id, catalogId, sku and updateAt share names with ProductTableInfo, so SQL over products
         * INNER JOIN prices_lists must qualify them, or SQLite reports an ambiguous column name.
         */
        public static final String ROWID = "_id";
        public static final String CATALOGID = "catalogId";
        public static final String AMMOUNT = "ammount";
        public static final String UOM = "uom";
        public static final String UPDATEAT = "updateAt";
        public static final String SKU = "sku";
        public static final String PRICELIST = "priceList";
    }

    interface ReportsTableInfo {
        public static final String ROWID = "_id";
        public static final String JSON = "reportJson";
        public static final String TYPE = "reportType";
        public static final String PERIOD = "reportPeriod";
        public static final String MEMBER = "reportMemberId";
        public static final String DATE = "reportDate";
    }

    /**
     * SQLite has no boolean type; these 1 and 0 values fit the INTEGER column named sincronized in
     * carts.
     */
    public static final int SYNCRONIZED = 1;

    public static final int NOT_SYNCRONIZED = 0;

    /**
     * These reuse 0 and 1, the same numbers as NOT_SYNCRONIZED and SYNCRONIZED, so a bare value
     * means nothing without knowing which column it came from.
     */
    public static final int TYPE_ORDER_CATALOG = 0;

    public static final int TYPE_ORDER_MYORDER = 1;
}
