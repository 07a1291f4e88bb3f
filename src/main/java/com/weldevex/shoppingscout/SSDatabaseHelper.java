/*
 * ORMLite SQLite helper for the app's local database: it creates one table per entity, rebuilds
 * all of them when the schema version rises, and hands out one cached DAO per entity. Callers
 * obtain it through OpenHelperManager and fetch DAOs with the getters, each creating its DAO on
 * first call and reusing it afterwards. getData runs a raw SQL query and returns its rows together
 * with a one-column status cursor.
 */
package com.weldevex.shoppingscout;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import com.weldevex.shoppingscout.model.entity.Address;
import com.weldevex.shoppingscout.model.entity.Category;
import com.weldevex.shoppingscout.model.entity.JobInstance;
import com.weldevex.shoppingscout.model.entity.Mission;
import com.weldevex.shoppingscout.model.entity.MissionReservation;
import com.weldevex.shoppingscout.model.entity.Price;
import com.weldevex.shoppingscout.model.entity.PriceShopClient;
import com.weldevex.shoppingscout.model.entity.PriceSubmission;
import com.weldevex.shoppingscout.model.entity.PriceSubmissionOfferValue;
import com.weldevex.shoppingscout.model.entity.ShoppingList;
import com.weldevex.shoppingscout.model.entity.ShoppingListDeletedStore;
import com.weldevex.shoppingscout.model.entity.ShoppingListItem;
import com.weldevex.shoppingscout.model.entity.ShoppingListItemValue;
import com.weldevex.shoppingscout.model.entity.ShoppingListSelectedStore;
import com.weldevex.shoppingscout.model.entity.Store;
import com.weldevex.shoppingscout.model.entity.Submission;
import com.weldevex.shoppingscout.model.entity.User;
import com.weldevex.shoppingscout.utils.Logger;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;

public class SSDatabaseHelper extends OrmLiteSqliteOpenHelper {
    
	/**
	 * File name of the database in the app's private databases directory.
	 */
	private static final String DATABASE_NAME = "ShoppingScout.db";
	/**
	 * Raising this number triggers onUpgrade, which drops and recreates every table, so all local
	 * data is lost on the next open.
	 */
	private static final int DATABASE_VERSION = 105; 
	
	/**
	 * DAO cache filled lazily by the getters below; null means not yet created.
	 */
	private Dao<User, Long> userDao = null;
	private Dao<Address, Long> addressDao = null;
	private Dao<ShoppingList, Long> shoppingListDao = null;
	private Dao<ShoppingListItem, Long> shoppingListItemDao = null;
	private Dao<ShoppingListItemValue, Long> shoppingListItemValueDao = null;
	private Dao<Store, Long> storeDao = null;
	private Dao<Price, Long> priceDao = null;
	private Dao<Category, Long> categoryDao = null;
	private Dao<Submission, Long> submissionDao = null;
	private Dao<ShoppingListSelectedStore, Long> shoppingListSelectedStoreDao = null;
	private Dao<ShoppingListDeletedStore, Long> shoppingListDeletedStoreDao = null;
	private Dao<PriceSubmission, Long> priceSubmissionDao = null;
	private Dao<PriceSubmissionOfferValue, Long> priceSubmissionOfferValueDao = null;
	private Dao<JobInstance, Long> jobInstanceDao = null;
	private Dao<Mission, Long> missionDao = null;
	private Dao<PriceShopClient, Long> priceShopClientDao = null;
	private Dao<MissionReservation, Long> missionReservationDao = null;
	
	/**
	 * Passes null for the cursor factory, so SQLite's default cursors are used.
	 */
	public SSDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Returns a two-element list: index 0 holds the result cursor positioned on its first row, or
	 * null when the query yields no rows or fails; index 1 holds a status cursor with one row,
	 * "Success" or the exception message. The caller owns both returned cursors and must close
	 * them.
	 */
	public ArrayList<Cursor> getData(String Query) {
		// get a writable database because SQL commands will be sent against it
		SQLiteDatabase sqlDB = this.getWritableDatabase();

		// an array list of cursor to save two cursors one has results from the query
		// other cursor stores error message if any errors are triggered
		ArrayList<Cursor> alc = new ArrayList<Cursor>(2);
		String[] columns = new String[] { "mesage" };
		{
			MatrixCursor Cursor2 = new MatrixCursor(columns);
			// Both slots pre-filled with null so the set calls below work; slot 0 stays null
			// unless rows come back.
			alc.add(null);
			alc.add(null);

			try {
				// Passed to rawQuery with no selection arguments, so the text runs exactly as
				// supplied.
				String maxQuery = Query;
				// execute the query results will be save in Cursor c
				Cursor c = sqlDB.rawQuery(maxQuery, null);

				// add value to cursor2
				Cursor2.addRow(new Object[] { "Success" });

				alc.set(1, Cursor2);
				// An empty result is closed below and the caller sees "Success" with a null slot
				// 0, the same as for a statement returning no rows.
				if (null != c && c.getCount() > 0) {

					alc.set(0, c);
					// Positioned on the first row so the caller can read it without moving first.
					c.moveToFirst();

					return alc;
				}
				if (c != null) c.close();
			} catch (Exception ex) {
				Logger.logE("printing exception", ex);

				// if any exceptions are triggered save the error message to cursor an return the arraylist
				Cursor2.addRow(new Object[] { "" + ex.getMessage() });
				alc.set(1, Cursor2);
			}
			return alc;
		}
	} 

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// Tables are created in the listed order; if one fails, the error is logged and every
		// later table is left uncreated.
		try {
			Logger.logD("Creating db...");
			TableUtils.createTable(connectionSource, User.class);
			TableUtils.createTable(connectionSource, Address.class);			
			TableUtils.createTable(connectionSource, ShoppingList.class);
			TableUtils.createTable(connectionSource, ShoppingListItem.class);
			TableUtils.createTable(connectionSource, ShoppingListItemValue.class);
			TableUtils.createTable(connectionSource, Store.class);
			TableUtils.createTable(connectionSource, Price.class);
			TableUtils.createTable(connectionSource, Category.class);
			TableUtils.createTable(connectionSource, Submission.class);
			TableUtils.createTable(connectionSource, ShoppingListSelectedStore.class);
			TableUtils.createTable(connectionSource, ShoppingListDeletedStore.class);
			TableUtils.createTable(connectionSource, PriceSubmission.class);
			TableUtils.createTable(connectionSource, PriceSubmissionOfferValue.class);
			TableUtils.createTable(connectionSource, JobInstance.class);
			TableUtils.createTable(connectionSource, Mission.class);
			TableUtils.createTable(connectionSource, PriceShopClient.class);
			// MissionReservation is created last, and onUpgrade drops the tables in the same
			// order.
			TableUtils.createTable(connectionSource, MissionReservation.class);
		} catch (Exception e) {
			Logger.logE("Can't create database", e);
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// ignoreErrors is true on each drop, so a missing table does not abort the sequence. Old
		// rows are not migrated: after the drops, onCreate rebuilds empty tables, and it runs even
		// if a drop threw.
		try {
			Logger.logD("Upgrading db...");
			TableUtils.dropTable(connectionSource, User.class, true);
			TableUtils.dropTable(connectionSource, Address.class, true);
			TableUtils.dropTable(connectionSource, ShoppingList.class, true);
			TableUtils.dropTable(connectionSource, ShoppingListItem.class, true);
			TableUtils.dropTable(connectionSource, ShoppingListItemValue.class, true);
			TableUtils.dropTable(connectionSource, Store.class, true);
			TableUtils.dropTable(connectionSource, Price.class, true);
			TableUtils.dropTable(connectionSource, Category.class, true);
			TableUtils.dropTable(connectionSource, Submission.class, true);
			TableUtils.dropTable(connectionSource, ShoppingListSelectedStore.class, true);
			TableUtils.dropTable(connectionSource, ShoppingListDeletedStore.class, true);
			TableUtils.dropTable(connectionSource, PriceSubmission.class, true);
			TableUtils.dropTable(connectionSource, PriceSubmissionOfferValue.class, true);
			TableUtils.dropTable(connectionSource, JobInstance.class, true);
			TableUtils.dropTable(connectionSource, Mission.class, true);
			TableUtils.dropTable(connectionSource, PriceShopClient.class, true);
			TableUtils.dropTable(connectionSource, MissionReservation.class, true);
		} catch (Exception e) {
			Logger.logE("Can't drop databases", e);
		}
		
		//create tables with the new schema
		onCreate(db, connectionSource);
	}
	
	/**
	 * Each getter follows this lazy pattern: create the DAO through getDao on first call, cache it
	 * in its field, and return the cached instance afterwards.
	 */
	public Dao<User, Long> getUserDao() throws SQLException {
		if (userDao==null) {
			// If getDao throws, the SQLException propagates and the field stays null, so the next
			// call tries again.
			userDao = getDao(User.class);
		}
		return userDao;
	}
	
	public Dao<Address, Long> getAddressDao() throws SQLException {
		if (addressDao==null) {
			addressDao = getDao(Address.class);
		}
		return addressDao;
	}

	public Dao<ShoppingList, Long> getShoppingListDao() throws SQLException {
		if (shoppingListDao==null) {
			shoppingListDao = getDao(ShoppingList.class);
		}
		return shoppingListDao;
	}	

	public Dao<ShoppingListItem, Long> getShoppingListItemDao() throws SQLException {
		if (shoppingListItemDao==null) {
			shoppingListItemDao = getDao(ShoppingListItem.class);
		}
		return shoppingListItemDao;
	}	

	public Dao<ShoppingListItemValue, Long> getShoppingListItemValueDao() throws SQLException {
		if (shoppingListItemValueDao==null) {
			shoppingListItemValueDao = getDao(ShoppingListItemValue.class);
		}
		return shoppingListItemValueDao;
	}	

	public Dao<Store, Long> getStoreDao() throws SQLException {
		if (storeDao==null) {
			storeDao = getDao(Store.class);
		}
		return storeDao;
	}

	public Dao<Category, Long> getCategoryDao() throws SQLException {
		if (categoryDao==null) {
			categoryDao = getDao(Category.class);
		}
		return categoryDao;
	}
	
	public Dao<Price, Long> getPriceDao() throws SQLException {
		if (priceDao==null) {
			priceDao = getDao(Price.class);
		}
		return priceDao;
	}

	public Dao<Submission, Long> getSubmissionDao() throws SQLException {
		if (submissionDao==null) {
			submissionDao = getDao(Submission.class);
		}
		return submissionDao;
	}

	public Dao<ShoppingListSelectedStore, Long> getShoppingListSelectedStoreDao() throws SQLException {
		if (shoppingListSelectedStoreDao==null) {
			shoppingListSelectedStoreDao = getDao(ShoppingListSelectedStore.class);
		}
		return shoppingListSelectedStoreDao;
	}
	
	public Dao<ShoppingListDeletedStore, Long> getShoppingListDeletedStoreDao() throws SQLException {
		if (shoppingListDeletedStoreDao==null) {
			shoppingListDeletedStoreDao = getDao(ShoppingListDeletedStore.class);
		}
		return shoppingListDeletedStoreDao;
	}

	public Dao<PriceSubmission, Long> getPriceSubmissionDao() throws SQLException {
		if (priceSubmissionDao==null) {
			priceSubmissionDao = getDao(PriceSubmission.class);
		}
		return priceSubmissionDao;
	}	

	public Dao<PriceSubmissionOfferValue, Long> getPriceSubmissionOfferValueDao() throws SQLException {
		if (priceSubmissionOfferValueDao==null) {
			priceSubmissionOfferValueDao = getDao(PriceSubmissionOfferValue.class);
		}
		return priceSubmissionOfferValueDao;
	}	
	
	public Dao<JobInstance, Long> getJobInstanceDao() throws SQLException {
		if (jobInstanceDao==null) {
			jobInstanceDao = getDao(JobInstance.class);
		}
		return jobInstanceDao;
	}	

	public Dao<Mission, Long> getMissionDao() throws SQLException {
		if (missionDao==null) {
			missionDao = getDao(Mission.class);
		}
		return missionDao;
	}

	public Dao<PriceShopClient, Long> getPriceShopClientDao() throws SQLException {
		if (priceShopClientDao==null) {
			priceShopClientDao = getDao(PriceShopClient.class);
		}
		return priceShopClientDao;
	}

	/**
	 * The push receiver queries this DAO by the priceShopMission_id column to find the reservation
	 * for a pushed mission.
	 */
	public Dao<MissionReservation, Long> getMissionReservationDao() throws SQLException {
		if (missionReservationDao==null) {
			missionReservationDao = getDao(MissionReservation.class);
		}
		return missionReservationDao;
	}	
		
}
