/*
 * Keeps a local record of owned product ids in a one-column SQLite table, which is created on
 * first open. BillingService adds verified purchases, and callers read them back as a cursor.
 */
package com.belvavik.purchase.GooglePlay;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The products the user owns, one row each with the product id in _id.
 */
public class PurchaseDatabase extends SQLiteOpenHelper {
	private static final String TABLE = "purchased";

	public PurchaseDatabase(Context context) {
		super(context, "purchase.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id TEXT PRIMARY KEY)");
	}

	/**
	 * With the version fixed at 1, there is no older schema to migrate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public Cursor queryAllPurchasedItems() {
		return getReadableDatabase().query(TABLE, new String[] { "_id" }, null, null, null, null, null);
	}

	void addPurchase(String productId) {
		ContentValues values = new ContentValues();
		values.put("_id", productId);
		// The primary key plus CONFLICT_IGNORE make adding an already owned product a no-op.
		getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}
}
