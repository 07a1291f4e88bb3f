/*
 * Lists the stores flagged online, sorted by short name, under a header row that counts how many
 * of them are favourites, and lets each row's switch add the store to or remove it from the
 * favourites. The list is reloaded from the local database when the fragment starts, when a
 * store-update broadcast arrives, and after each toggle. The receiver is registered in onCreate
 * and unregistered in onDestroy, so it listens for the fragment's whole life rather than only
 * while it is visible.
 */
package com.weldevex.shoppingscout.ui.stores;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.weldevex.shoppingscout.Config;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.model.entity.Store;
import com.weldevex.shoppingscout.ui.SSFragment;
import com.weldevex.shoppingscout.utils.Logger;
import com.flurry.android.FlurryAgent;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class StoresOnlineFragment extends SSFragment {
	private ListView listView;
	/**
	 * Replaced wholesale by each successful query; the adapter reads it directly, with position 0
	 * as the header and position n as the store at index n-1.
	 */
	private List<Store> stores = new ArrayList<Store>();
	private StoresAdapter adapter = new StoresAdapter();
	
	/**
	 * Checks the action again, although the filter registered in onCreate already admits only this
	 * one.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.weldevex.shoppingscout.ACTION_UPDATE_STORES")) {
				refresh();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSherlockActivity().registerReceiver(refreshReceiver, new IntentFilter("com.weldevex.shoppingscout.ACTION_UPDATE_STORES"));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_stores_online, null);
		
		listView = (ListView) layout.findViewById(R.id.listview);
		listView.setAdapter(adapter);
		
		return layout;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		refresh();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getSherlockActivity().unregisterReceiver(refreshReceiver);
	}
	
	/**
	 * Sets RESULT_OK on the host activity so whatever started it can tell that the favourite set
	 * may have changed.
	 */
	private void notifyStoresChanged() {
		getSherlockActivity().setResult(Activity.RESULT_OK);
	}
	
	/**
	 * On an SQLException the previous list stays in place, but the adapter is notified either way.
	 */
	private void refresh() {
		try {
			QueryBuilder<Store, Long> builder = getHelper().getStoreDao().queryBuilder();
			builder.where().eq("online", true);
			stores = builder.orderBy("shortName", true).query();
		} catch (SQLException e) {
			Logger.logE("Error query stores", e);
		}
		adapter.notifyDataSetChanged();
	}
	
	public class StoresAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// One extra row for the header; with three online stores the list shows four rows.
			return stores.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == 0) {
				// The header is inflated anew for every call rather than recycled.
				View view = getLayoutInflater(null).inflate(R.layout.item_store_header, null);
				TextView tvTotal = (TextView) view.findViewById(R.id.tv_total);
				
				int selectedStores = 0;
				for(Store store : stores) {
					if (store.isFavorite()) selectedStores++;
				}
				tvTotal.setText((String.format("%d stores selected from %d available", selectedStores, stores.size())));
				
				return view;
			} else {
				StoreView storeView;
				// Only a StoreView is reused, so a recycled header view is never turned into a
				// store row.
				if (convertView instanceof StoreView) {
					storeView = (StoreView) convertView;
				} else {
					storeView = new StoreView(getSherlockActivity());
				}
				final Store store = stores.get(position - 1);
				if (store != null) {
					OnCheckedChangeListener listener = new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// Without network nothing is sent; the rows are redrawn from the
							// unchanged store list instead.
							if (!Config.checkNetworkAvailable(getSherlockActivity())) {
								adapter.notifyDataSetChanged();
								
							} else {
								notifyStoresChanged();
								FlurryAgent.logEvent("On & Off Buttons");
								if (store.isFavorite()) {
									sendEvent("account management", "remove store \ufffd online", "android");
								} else {
									sendEvent("account management", "add store \ufffd online", "android");
									
									
									logAction("add_online_store");
								}
								// Requests the opposite of the current favourite flag; refresh
								// then re-reads the online stores from the database.
								Store.requestUpdateFavorite(store, !store.isFavorite(), getSherlockActivity().getApplicationContext(), getHelper());
								refresh();
							}
						}
					};
					
					store.setTag("item");
					storeView.setStore(store, false, listener);
				}
				
				return storeView;
			}
		}
	}

}
