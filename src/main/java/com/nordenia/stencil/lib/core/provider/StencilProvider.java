/*
 * Exposes the app's SQLite tables through one content provider. Each call maps its URI to a table
 * with the matcher from StencilContentUri, then runs the matching SQLiteDatabase query, insert,
 * update or delete on the database from DatabaseOpenHelper. Insert turns the new row id back into
 * a resource URI with builders from the same StencilContentUri object. applyBatch runs a list of
 * operations in one transaction, and each operation calls back into these methods.
 */
package com.nordenia.stencil.lib.core.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;

public class StencilProvider extends ContentProvider{
	private StencilContentUri contentUri;
    private UriMatcher uriMatcher;
    private DatabaseOpenHelper openHelper;
    
	@Override
	public boolean onCreate() {
		// One StencilContentUri object supplies both the matcher codes used in every switch below
		// and the URI builders used by insert, so routing and returned URIs come from the same
		// place.
		contentUri = new StencilContentUri(getContext());
		uriMatcher = contentUri.getUriMatcher();
		openHelper = new DatabaseOpenHelper(getContext());
		// A constructor result is never null, so this returns true whenever construction does not
		// throw; no database is opened until the first query or write asks the helper for one.
		return openHelper != null;
	}
	
	@Override
	public String getType(Uri uri) {
		return null;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = openHelper.getReadableDatabase();
		String table;
		// Each matcher code stands for one table or join; any code not listed, including a URI the
		// matcher does not recognise, throws UnsupportedOperationException instead of returning an
		// empty cursor.
		switch (uriMatcher.match(uri)) {
		case StencilContentUri.POLL:
			table = "polls";
			break;
		case StencilContentUri.POLLOPTION:
			table = "polls_options";
			break;
		case StencilContentUri.ASSET:
			table = "assets";
			break;
		case StencilContentUri.SETTING:
			table = "settings";
			break;
		case StencilContentUri.PRODUCT:
			table = "products";
			break;
		case StencilContentUri.PRICE:
			table = "prices_lists";
			break;
		// Both joins are LEFT OUTER, so a product with no price for its sku and catalogId, or no
		// asset, still appears with nulls in those columns; sku exists in two tables, so a
		// projection or selection must write products.sku, or SQLite rejects the column as
		// ambiguous.
		case StencilContentUri.PRODUCT_PRICE:
			// Products joined with their prices and assets
			table = "products"
					+" LEFT OUTER JOIN prices_lists"
					+" ON (products.sku = prices_lists.sku"
					+" AND products.catalogId = prices_lists.catalogId)"
					+ " LEFT OUTER JOIN assets"
					+" ON (products.sku = assets.assetid)";
			break;
		case StencilContentUri.CARTS:
			table = "carts";
			break;
		case StencilContentUri.CARTS_ID:
			table = "carts";
			// In the id form the caller's selection and arguments are replaced, not combined, so a
			// URI ending in /carts/42 reads only the row with _id 42.
			selection = "_id=?";
			selectionArgs = new String[] { uri.getLastPathSegment() };
			break;
		case StencilContentUri.CART_ITEMS:
			table = "cart_items";
			break;
		case StencilContentUri.REPORTS:
			table = "reports";
			break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		// Grouping and having are always null; the open cursor passes to the caller, who must
		// close it.
		Cursor c = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
		return c;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = openHelper.getReadableDatabase();
		Uri resourceUri;
		long regId;
		switch (uriMatcher.match(uri)) {
		case StencilContentUri.POLL:
			// SQLiteDatabase.insert returns -1 when the row cannot be written, and that -1 goes
			// into the URI builder unchanged.
			regId = db.insert("polls", null, values);
			resourceUri = contentUri.getPollsIdUri(regId);
			break;
		case StencilContentUri.POLLOPTION:
			regId = db.insert("polls_options", null, values);
			resourceUri = contentUri.getPollsOptionIdUri(regId);
			break;
		case StencilContentUri.ASSET:
			regId = db.insert("assets", null, values);
			resourceUri = contentUri.getAssetIdUri(regId);
			break;
		case StencilContentUri.SETTING:
			regId = db.insert("settings", null, values);
			resourceUri = contentUri.getSettingIdUri(regId);
			break;
		case StencilContentUri.PRODUCT:
			// replace runs INSERT OR REPLACE, so a row that clashes with an existing unique key
			// replaces it; sending the same product again updates it instead of failing.
			regId = db.replace("products", null, values);
			resourceUri = contentUri.getProductIdUri(regId);
			break;
		case StencilContentUri.PRICE:
			regId = db.replace("prices_lists", null, values);
			resourceUri = contentUri.getPriceIdUri(regId);
			break;
		case StencilContentUri.CARTS:
			regId = db.insert("carts", null, values);
			resourceUri = contentUri.getCartsUri(regId);
			break;
		case StencilContentUri.CART_ITEMS:
			regId = db.insert("cart_items", null, values);
			resourceUri = contentUri.getCartItemsUri(regId);
			break;
		case StencilContentUri.REPORTS:
			regId = db.insert("reports", null, values);
			resourceUri = contentUri.getReportsIdUri(regId);
			break;
		default:
			// CARTS_ID and PRODUCT_PRICE have no insert case and end here.
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		return resourceUri;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		int updatedRows=0;
		switch (uriMatcher.match(uri)) {
		case StencilContentUri.POLL:
			updatedRows=db.update("polls", values, selection, selectionArgs);
			break;
		case StencilContentUri.POLLOPTION:
			updatedRows=db.update("polls_options", values, selection, selectionArgs);
			break;
		case StencilContentUri.ASSET:
			updatedRows=db.update("assets", values, selection, selectionArgs);
			break;
		case StencilContentUri.SETTING:
			updatedRows=db.update("settings", values, selection, selectionArgs);
			break;
		case StencilContentUri.PRODUCT:
			updatedRows=db.update("products", values, selection, selectionArgs);
			break;
		case StencilContentUri.PRICE:
			updatedRows=db.update("prices_lists", values, selection, selectionArgs);
			break;
		case StencilContentUri.CARTS:
			updatedRows=db.update("carts", values, selection, selectionArgs);
			break;
		case StencilContentUri.CARTS_ID:
			// As in query, the id from the last path segment replaces whatever selection the
			// caller passed.
			updatedRows=db.update("carts", values, "_id=?", new String[] { uri.getLastPathSegment() });
			break;
		case StencilContentUri.CART_ITEMS:
			updatedRows=db.update("cart_items", values, selection, selectionArgs);
			break;
		case StencilContentUri.REPORTS:
			updatedRows=db.update("reports", values, selection, selectionArgs);
			break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		return updatedRows;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		int deletedRows=0;
		switch (uriMatcher.match(uri)) {
		case StencilContentUri.POLL:
			// With a null selection SQLiteDatabase.delete removes every row of the table and
			// returns how many it removed.
			deletedRows=db.delete("polls", selection, selectionArgs);
			break;
		case StencilContentUri.POLLOPTION:
			deletedRows=db.delete("polls_options", selection, selectionArgs);
			break;
		case StencilContentUri.ASSET:
			deletedRows=db.delete("assets", selection, selectionArgs);
			break;
		case StencilContentUri.SETTING:
			deletedRows=db.delete("settings", selection, selectionArgs);
			break;
		case StencilContentUri.PRODUCT:
			deletedRows=db.delete("products", selection, selectionArgs);
			break;
		case StencilContentUri.PRICE:
			deletedRows=db.delete("prices_lists", selection, selectionArgs);
			break;
		case StencilContentUri.CARTS:
			deletedRows=db.delete("carts", selection, selectionArgs);
			break;
		case StencilContentUri.CARTS_ID:
			deletedRows=db.delete("carts", "_id=?", new String[] { uri.getLastPathSegment() });
			break;
		case StencilContentUri.CART_ITEMS:
			deletedRows=db.delete("cart_items", selection, selectionArgs);
			break;
		case StencilContentUri.REPORTS:
			deletedRows=db.delete("reports", selection, selectionArgs);
			break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		return deletedRows;
	}
	
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
	    // The helper caches its database, so the insert, update and delete calls made by each
	    // operation use this same connection and run inside the transaction opened here.
	    SQLiteDatabase db = openHelper.getWritableDatabase();
	    db.beginTransaction();
	    try {
	      final int numOperations = operations.size();
	      final ContentProviderResult[] results = new ContentProviderResult[numOperations];
	      for (int i = 0; i < numOperations; i++) {
	        // The shared results array lets an operation back-reference the result of an earlier
	        // one at a smaller index.
	        results[i] = operations.get(i).apply(this, results, i);
	      }
	      // This runs only if every operation applied without throwing; otherwise endTransaction
	      // in finally rolls all of them back.
	      db.setTransactionSuccessful();
	      return results;
	    } finally {
	      db.endTransaction();
	    }
	  }
}
