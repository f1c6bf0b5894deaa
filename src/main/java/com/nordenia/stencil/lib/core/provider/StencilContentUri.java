package com.nordenia.stencil.lib.core.provider;

import android.content.ContentUris;
import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.database.ReadedTableInfo;

public class StencilContentUri {
    private static final String CONTENT = "content://";

    /**
     * Codes returned by UriMatcher.match. They only need to stay distinct from each other and from
     * UriMatcher.NO_MATCH, which is -1.
     */
    public static final int POLL = 100;
    public static final int POLLOPTION = 200;
    public static final int ASSET = 300;
    public static final int SETTING = 400;
    public static final int PRODUCT = 500;
    public static final int PRICE = 600;
    public static final int CATALOG_READED = 700;
    public static final int MESSAGE_READED = 800;
    public static final int POLL_READED = 900;
    public static final int DOCUMENT_READED = 1000;
    public static final int VIDEO_READED = 1100;
    public static final int CARTS = 1200;
    public static final int CARTS_ID = 1300;
    public static final int CART_ITEMS = 1400;
    public static final int PRODUCT_PRICE = 1500;
    public static final int REPORTS = 2000;

    private static final String PATH_POLLS = "polls";

    private static final String PATH_POLLS_OPTION = "polls_options";

    private static final String PATH_SETTING = "settings";

    private static final String PATH_PRODUCT = "products";

    private static final String PATH_PRICE = "prices_lists";

    /**
     * The whole string, spaces included, is one path segment; it names no table, and the matcher
     * compares it as literal text like any other path.
     */
    private static final String PATH_PRODUCT_PRICE = "products INNER JOIN prices_lists";

    private static final String PATH_ASSET = "assets";

    private static final String PATH_CATALOG_READED = ReadedTableInfo.CATALOG.getTableName();

    private static final String PATH_MESSAGE_READED = ReadedTableInfo.MESSAGE.getTableName();

    private static final String PATH_POLL_READED = ReadedTableInfo.POLL.getTableName();

    private static final String PATH_DOCUMENT_READED = ReadedTableInfo.DOCUMENT.getTableName();

    private static final String PATH_VIDEO_READED = ReadedTableInfo.VIDEO.getTableName();

    private static final String PATH_CARTS = "carts";

    /**
     * In a UriMatcher pattern, '#' matches one segment of digits, so carts/42 maps to CARTS_ID. It
     * is the only pattern with an id segment.
     */
    private static final String PATH_CARTS_ID = "carts/#";

    private static final String PATH_CART_ITEMS = "cart_items";

    private static final String PATH_REPORTS = "reports";

    /**
     * Location of the content provider in the system.
     */
    private String authority;

    /**
     * Instanciate a new StencilContentUri object.
     */
    public StencilContentUri(final Context context){
        // The authority is read once here; getUri and getUriMatcher both use this value, so the
        // URIs built and the matcher entries share one authority.
        this.authority = context.getString(R.string.PROVIDER_AUTORITY);
    }

    /**
     * Return the authority of the content provider.
     */
    public String getAuthority(){
        return this.authority;
    }

    /**
     * Build a new Uri based on the given entity path.
     */
    private Uri getUri(final String uriPath){
        return Uri.parse(CONTENT + this.authority + "/" + uriPath);
    }

    private Uri getUri(final String uriPath, long id){
        Uri u=getUri(uriPath);
        // withAppendedId adds the id as a new last segment, so getUri("polls", 5) gives
        // .../polls/5. Of these id URIs, only carts/<n> has a pattern in getUriMatcher; the others
        // match nothing and return NO_MATCH.
        return ContentUris.withAppendedId(u, id);
    }

    public Uri getPollsUri() {
        return getUri(PATH_POLLS);
    }

    public Uri getPollsIdUri(long id) {
        return getUri(PATH_POLLS, id);
    }

    public Uri getPollsOptionUri() {
        return getUri(PATH_POLLS_OPTION);
    }

    public Uri getPollsOptionIdUri(long id) {
        return getUri(PATH_POLLS_OPTION, id);
    }

    public Uri getAssetUri() {
        return getUri(PATH_ASSET);
    }

    public Uri getAssetIdUri(long id) {
        return getUri(PATH_ASSET, id);
    }

    public Uri getSettingUri() {
        return getUri(PATH_SETTING);
    }

    public Uri getSettingIdUri(long id) {
        return getUri(PATH_SETTING, id);
    }

    public Uri getProductUri() {
        return getUri(PATH_PRODUCT);
    }

    public Uri getProductIdUri(long id) {
        return getUri(PATH_PRODUCT, id);
    }

    public Uri getPriceUri(){
        return getUri(PATH_PRICE);
    }

    public Uri getPriceIdUri(long id){
        return getUri(PATH_PRICE, id);
    }

    public Uri getProductPriceUri(){
        return getUri(PATH_PRODUCT_PRICE);
    }

    public Uri getCatalogReadedUri() {
        return getUri(PATH_CATALOG_READED);
    }

    public Uri getCatalogReadedIdUri(long id) {
        return getUri(PATH_CATALOG_READED, id);
    }

    public Uri getMessageUri() {
        return getUri(PATH_MESSAGE_READED);
    }

    public Uri getMessageIdUri(long id) {
        return getUri(PATH_MESSAGE_READED, id);
    }

    public Uri getPollReadedUri() {
        return getUri(PATH_POLL_READED);
    }

    public Uri getPollReadeIdUri(long id) {
        return getUri(PATH_POLL_READED, id);
    }

    public Uri getDocumentUri() {
        return getUri(PATH_DOCUMENT_READED);
    }

    public Uri getDocumentIdUri(long id) {
        return getUri(PATH_DOCUMENT_READED, id);
    }

    public Uri getVideoUri() {
        return getUri(PATH_VIDEO_READED);
    }

    public Uri getCartsUri(){
        return getUri(PATH_CARTS);
    }

    /**
     * Produces carts/<id>, the one id form that getUriMatcher maps, to CARTS_ID.
     */
    public Uri getCartsUri(long id){
        return getUri(PATH_CARTS, id);
    }

    public Uri getCartItemsUri(){
        return getUri(PATH_CART_ITEMS);
    }

    public Uri getCartItemsUri(long id){
        return getUri(PATH_CART_ITEMS, id);
    }

    public Uri getReportsUri() { return getUri(PATH_REPORTS); }

    public Uri getReportsIdUri(long id) {
        return getUri(PATH_REPORTS, id);
    }

    public UriMatcher getUriMatcher(){
        // Each call builds a new matcher. NO_MATCH is the code for the root and for any path not
        // registered below, including id URIs other than carts/#.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(this.authority, PATH_POLLS, POLL);
        matcher.addURI(this.authority, PATH_POLLS_OPTION, POLLOPTION);
        matcher.addURI(this.authority, PATH_ASSET, ASSET);
        matcher.addURI(this.authority, PATH_SETTING, SETTING);
        matcher.addURI(this.authority, PATH_PRODUCT, PRODUCT);
        matcher.addURI(this.authority, PATH_PRICE, PRICE);
        matcher.addURI(this.authority, PATH_CATALOG_READED, CATALOG_READED);
        matcher.addURI(this.authority, PATH_MESSAGE_READED, MESSAGE_READED);
        matcher.addURI(this.authority, PATH_POLL_READED, POLL_READED);
        matcher.addURI(this.authority, PATH_DOCUMENT_READED, DOCUMENT_READED);
        matcher.addURI(this.authority, PATH_VIDEO_READED, VIDEO_READED);
        matcher.addURI(this.authority, PATH_CARTS, CARTS);
        matcher.addURI(this.authority, PATH_CARTS_ID, CARTS_ID);
        matcher.addURI(this.authority, PATH_CART_ITEMS, CART_ITEMS);
        matcher.addURI(this.authority, PATH_PRODUCT_PRICE, PRODUCT_PRICE);
        matcher.addURI(this.authority, PATH_REPORTS, REPORTS);

        return matcher;
    }
}
