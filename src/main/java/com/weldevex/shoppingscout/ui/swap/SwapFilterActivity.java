/*
 * Lets the user narrow the swap suggestions for one shopping list item by store scope and by
 * attribute filters, then saves the chosen filters to the server and the local database. onCreate
 * loads the item, seeds a working list of selected values from it or from saved state, and calls
 * loadFilters. loadFilters posts those values with the chosen scope to the attribute search and
 * fills the list with the returned attribute types. Tapping a scope row reloads; tapping an
 * attribute row opens a sub-screen whose result replaces that attribute's values and reloads. The
 * filter button either sends the changes with a PUT or just returns the chosen scope.
 */
package com.weldevex.shoppingscout.ui.swap;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSLocationManager;
import com.weldevex.shoppingscout.SSRequest;
import com.weldevex.shoppingscout.SSRequest.SSRequestFinishListener;
import com.weldevex.shoppingscout.SSRequest.SSRequestMethod;
import com.weldevex.shoppingscout.components.LoadingView;
import com.weldevex.shoppingscout.model.AttributeType;
import com.weldevex.shoppingscout.model.entity.ShoppingList;
import com.weldevex.shoppingscout.model.entity.ShoppingListItem;
import com.weldevex.shoppingscout.model.entity.ShoppingListItemValue;
import com.weldevex.shoppingscout.model.entity.Store;
import com.weldevex.shoppingscout.ui.SSActivity;
import com.weldevex.shoppingscout.ui.swap.SwapActivity.SwapType;
import com.weldevex.shoppingscout.utils.Logger;
import com.weldevex.shoppingscout.utils.MyAlertDialog;
import com.weldevex.shoppingscout.utils.MyAlertDialog.MyAlertDialogType;
import com.weldevex.shoppingscout.utils.MyProgressDialog;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SwapFilterActivity extends SSActivity {
	/**
	 * Request code matched in onActivityResult for the attribute sub-screen.
	 */
	private static final int REQUEST_ATTRIBUTES = 1;
	/** TRIP, MY and ALL; MISSION_STORE comes with a reservation and is never picked here. */
	private static final int SCOPE_ROWS = 3;

	/**
	 * Attribute search in flight; closed and replaced by each loadFilters call, and closed in
	 * onDestroy.
	 */
	private SSRequest request;
	private SSRequest saveRequest;
	private ListView listView;
	private SwapFilterAdapter adapter = new SwapFilterAdapter();
	
	private ShoppingListItem shoppingListItem;
	/**
	 * Attribute types from the last successful search, shown from list position 5 onward.
	 */
	private List<AttributeType> attributeTypes = new ArrayList<AttributeType>();
	/**
	 * Working copy of the item's selected filter values; edited here and written to the item only
	 * when the save request succeeds.
	 */
	private List<ShoppingListItemValue> sliValues = new ArrayList<ShoppingListItemValue>();

	private SwapType selectedSwapType;
	/**
	 * Set once an attribute sub-screen returns a result; decides whether the filter button saves
	 * to the server or only finishes.
	 */
	private boolean attributeFiltersChanged = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Filters");
		setContentView(R.layout.activity_swap_filter);
		
		listView = (ListView) findViewById(R.id.listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The header rows at 0 and 4 map to neither a scope nor an attribute type, so
				// tapping them does nothing.
				SwapType swapType = getSwapType(position);
				AttributeType selectedType = getAttributeType(position);
				if (swapType != null) {
					selectedSwapType = swapType;
					adapter.notifyDataSetChanged();
					loadFilters();
				}
				else if (selectedType != null) {
					showAttributes(selectedType);
				}
			}
		});
		
		Button btnFilter = (Button) findViewById(R.id.btn_filter);
		btnFilter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A scope change alone needs no save, because the scope goes back to the caller in
				// the result intent.
				if(attributeFiltersChanged) {				
					saveAttributeFilters();
				} else {
					setResultDataAndFinish();
				}
				
			}
		});
		
		try {
			// A missing id extra falls back to 0; a null result is turned into an exception so the
			// shared catch closes the screen.
			shoppingListItem = getHelper().getShoppingListItemDao().queryForId(getIntent().getLongExtra("shoppingListItemId", 0));
			if (shoppingListItem == null) {
				throw new Exception("Shopping list item not found!");
			}
			
			getHelper().getShoppingListItemDao().refresh(shoppingListItem);

			// The caller's scope arrives as an ordinal and defaults to the first SwapType
			// constant.
			selectedSwapType = SwapType.values()[getIntent().getIntExtra("selectedSwapType",0)];
			
			if(savedInstanceState != null) { // Restore the state saved in onSaveInstanceState()
				
				// Saved state replaces the item's own values, so unsaved edits and the chosen
				// scope survive recreation.
				sliValues = SSRequest.getMapper().readValue(savedInstanceState.getString("sliValues"), new TypeReference<List<ShoppingListItemValue>>(){});
				attributeFiltersChanged = savedInstanceState.getBoolean("filtersChanged",false);
				selectedSwapType = SwapType.values()[savedInstanceState.getInt("selectedSwapType")];
				
			} else {
			
				// Copied element by element, so the removals and additions in onActivityResult
				// change only this list, not the item's value collection.
				for (ShoppingListItemValue v : shoppingListItem.getValues()) {
					sliValues.add(v);
				}
			}
		
		} catch (Exception e1) {
			// Any failure above, including unreadable saved-state JSON, ends the activity, and the
			// return skips loadFilters.
			Logger.logE("Error loading advanced filters", e1);
			Toast.makeText(getApplicationContext(), "Error loading advanced filters!", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		loadFilters();
	}

	private void setResultDataAndFinish() {
		Intent intent = new Intent();
		// Sent back as an ordinal under the same key the caller used.
		intent.putExtra("selectedSwapType", selectedSwapType.ordinal());
		setResult(RESULT_OK, intent);
		finish();		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (request != null) request.close();
		if (saveRequest != null) saveRequest.close();
	}
	
	private void showAttributes(AttributeType type) {
		String selectedTypeStr = null;
		try {
			// The type is serialised as JSON for the sub-screen; if encoding fails, no sub-screen
			// is opened.
			selectedTypeStr = SSRequest.getMapper().writer(ShoppingListItemValue.getFilterProvider(false)).writeValueAsString(type);
		} catch (JsonProcessingException e) {
			Logger.logE("Error encoding attributes as JSON!", e);
		}
		if (selectedTypeStr != null) { 
			Intent intent = new Intent(this, SwapFilterAttributesActivity.class);
			intent.putExtra("attributeType", selectedTypeStr);
			startActivityForResult(intent, REQUEST_ATTRIBUTES);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_ATTRIBUTES) {
				AttributeType filteredAttributeType = null;
				try {
					filteredAttributeType = SSRequest.getMapper().readValue(data.getStringExtra("attributeType"), new TypeReference<AttributeType>() {});
				} catch (Exception e1) {
					Logger.logE("Cannot parse attribute type!", e1);
				}
				
				// Every working value of the returned type's filter type is dropped and replaced
				// by the attribute list the sub-screen sent back, so that list becomes the whole
				// selection for the type.
				for(Iterator<ShoppingListItemValue> iter = sliValues.iterator(); iter.hasNext();) {
					ShoppingListItemValue v = iter.next();
					if(v.getFilterType().equals(filteredAttributeType.getAttributeType())) {
						iter.remove();
					}
				}
				
				sliValues.addAll(filteredAttributeType.getAttributes());
				
				attributeFiltersChanged = true;
				loadFilters();
			}
		}
	}
	
	private void loadFilters() {
		LoadingView.show(this, listView, false, "Loading...");
		
		// Only one search is kept; the earlier one is closed before its reference is replaced.
		if (request != null)  request.close();
		request = new SSRequest("v2/attributes/search", SSRequestMethod.POST);
		// Asks for at most 50 attribute types, starting from the first result.
		request.addParamInt("start", 0);
		request.addParamInt("limit", 50);
		request.addParamString("searchTerm", null);
		request.addParamString("sortBy", "relevance");
		request.addParamString("ignoreBoosts", "false");
		
		
		List<Object> values = new ArrayList<Object>();
		// Values of the two UPC family filter types stay in sliValues and are saved, but are not
		// sent as search filters.
		for (ShoppingListItemValue sliV : sliValues) {
			if (!"UPC_FAMILY_ID".equals(sliV.getFilterType()) 
					&& !"UPC_FAMILY_ID_EXCLUSION".equals(sliV.getFilterType())) {
				values.add(sliV);
			}
		}
		
		
		// TRIP and MY both add store filters, differing only in whether the item's shopping list
		// is passed; any other scope searches around the current address with a radius of 40
		// instead.
		if (selectedSwapType == SwapType.TRIP) {
			Store.addStoresAsFilters(getHelper(), values, getIntent().getBooleanExtra("considerAllOnlineStores", false), shoppingListItem.getShoppingList());
		} else if (selectedSwapType == SwapType.MY) {
			Store.addStoresAsFilters(getHelper(), values, getIntent().getBooleanExtra("considerAllOnlineStores", false), null);
		} else {
			request.addParam("locationExpr", SSLocationManager.getInstance().getCurrentAddress().getAddressString());
			request.addParam("radius", 40);
		}


		
		request.addParam("filters", values);
		request.setObjectTypeReference(new TypeReference<List<AttributeType>>() {});
		request.setFilterProvider(ShoppingListItemValue.getFilterProvider(true));
		request.setFinishMainListener(new SSRequestFinishListener() {
			@Override
			public void onFinish(SSRequest request, String responseString, Object obj) {
				
				LoadingView.hide(listView);
				if (request.isOk()) {
					// Rebuilt on the main thread, where the adapter reads the list, just before it
					// is told of the change.
					attributeTypes.clear();
					List<AttributeType> tmpAttributeTypes = (List<AttributeType>) obj;
					for(AttributeType type : tmpAttributeTypes) {
						// MPH_NODE_ID types and types with no attributes are left out of the list.
						if(!"MPH_NODE_ID".equals(type.getAttributeType())) {
								if (type.getAttributes() != null && type.getAttributes().size() > 0) {
									attributeTypes.add(type); // add this to the list of filters to show
									
									// populate the values the user has selected for this attribute set
									for(ShoppingListItemValue value: type.getAttributes()) {
										// Marks returned values that are already in the working
										// selection, matched by filter type and name value, so the
										// sub-screen opens with the current choice ticked.
										if(ShoppingListItemValue.collectionContainsValue(sliValues, value.getFilterType(), value.getNameValue())) {
											value.setSelected(true);
										}
									}
								}
							
						}
					}
					adapter.notifyDataSetChanged();
				} else {
					// On failure the previously shown attribute types stay in the list.
					MyAlertDialog.showMessage(SwapFilterActivity.this, MyAlertDialogType.WARNING, "Error", request.getErrorMessage());
				}
			}
		});
		request.exec();
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		try {
			// All three keys are written together, and only if the JSON encoding succeeds.
			String valuesStr = SSRequest.getMapper().writer(ShoppingListItemValue.getFilterProvider(false)).writeValueAsString(sliValues);
			outState.putString("sliValues", valuesStr);
			outState.putBoolean("filtersChanged", attributeFiltersChanged);
			outState.putInt("selectedSwapType", selectedSwapType.ordinal());
		} catch (JsonProcessingException e) {
			Logger.logE("Error saving values in onSaveInstanceState()", e);
		}
	}

	private class SwapFilterAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Header at 0, three scope rows at 1 to 3, header at 4, then one row per attribute
			// type; with 6 attribute types there are 11 rows.
			return attributeTypes.size() + SCOPE_ROWS + 2;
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
			View layout;
			// Every row is inflated with the tag "item", so any tagged convertView is reused, and
			// each branch below sets the background, text colour and arrow state again.
			if (convertView == null || convertView.getTag() == null || !convertView.getTag().equals("item")) {
				layout = getLayoutInflater().inflate(R.layout.item_simple, null);
				layout.setTag("item");
			} else {
				layout = convertView;
			}
			
			TextView tvName = (TextView) layout.findViewById(R.id.tv_name);
			ImageView ivArrow = (ImageView) layout.findViewById(R.id.iv_arrow);
			
			SwapType swapType = getSwapType(position);
			
			// The two header rows sit at 0 and one past the last scope row.
			if (position == 0 || position == SCOPE_ROWS + 1) {
				layout.setBackgroundResource(R.color.light_green);
				tvName.setTextColor(Color.WHITE);
				ivArrow.setVisibility(View.GONE);
				
				if (position == 0) {
					tvName.setText("Stores");
				} else {
					tvName.setText("Matching Categories");
				}
			} else {
				// A recycled header row brings its white text, so the colour is set back.
				tvName.setTextColor(Color.BLACK);
				if (swapType != null) {
					layout.setBackgroundResource(R.color.list_selector);
					ivArrow.setImageResource(R.drawable.tick_blue);
					// The tick shows only on the row of the currently selected scope.
					if (swapType.equals(selectedSwapType)) {
						ivArrow.setVisibility(View.VISIBLE);
					} else {
						ivArrow.setVisibility(View.GONE);
					}
					
					switch (swapType) {
						case TRIP: tvName.setText("This Trip"); break;
						case MY: tvName.setText("Nearby Stores"); break;
						case ALL: tvName.setText("All Stores"); break;
					}
				} else {				
					layout.setBackgroundResource(R.color.list_selector);
					ivArrow.setVisibility(View.VISIBLE);
					ivArrow.setImageResource(R.drawable.arrow);
					
					AttributeType attributeType = getAttributeType(position);
					if (attributeType != null) {
						// For example, an attribute type named "brand" with 12 values reads "BRAND
						// (12)".
						tvName.setText(String.format("%s (%d)", attributeType.getName().toUpperCase(), attributeType.getAttributes().size()));
					}
				}
			}
			return layout;
		}
	}
	
	private void saveAttributeFilters() {
		
		MyProgressDialog.show(SwapFilterActivity.this,"Saving filter...");
		
		// create a request for saving a saved filtered shopping list
		saveRequest = new SSRequest(String.format("v2/shoppingLists/%d/items/%d", shoppingListItem.getShoppingList().getId(), shoppingListItem.getId()),
				SSRequestMethod.PUT);
		
		// set params to the ones we already know from the item
		saveRequest.addParam("id",shoppingListItem.getId());
		// The PUT goes to the item's path under its list; the body repeats the item's current
		// fields and sends the working selection under values.
		saveRequest.addParam("label",shoppingListItem.getLabel());
		saveRequest.addParam("searchTerm",shoppingListItem.getSearchTerm());
		saveRequest.addParam("quantity",shoppingListItem.getQuantity());
		saveRequest.addParam("dateCreated",shoppingListItem.getDateCreated());
		saveRequest.addParam("shoppingListId", shoppingListItem.getShoppingList().getId());
		saveRequest.addParam("resetItemsYn", true);
		saveRequest.addParam("status", "ACTIVE");
		saveRequest.addParam("copyCount", 0);
		
		// set values to ones the user supplied
		saveRequest.addParam("values", sliValues);
		
		saveRequest.setFilterProvider(ShoppingListItemValue.getFilterProvider(true));
		saveRequest.setObjectTypeReference(new TypeReference<ShoppingListItem>() {});
		saveRequest.setFinishMainListener(new SSRequestFinishListener() {
			@Override
			public void onFinish(SSRequest request, String responseString,Object obj) {
				MyProgressDialog.hide();
				
				if (request.isOk()) {
					try {
										
						// The list is read from the old item before the reference is swapped for
						// the server's copy, then set on that copy before the database update.
						ShoppingList shoppingList = shoppingListItem.getShoppingList();
						shoppingListItem = (ShoppingListItem) obj;
						shoppingListItem.init(getHelper());
						shoppingListItem.setShoppingList(shoppingList);
						// The database is written only after a successful response; an
						// SQLException keeps the activity open and shows an alert.
						getHelper().getShoppingListItemDao().update(shoppingListItem);
						shoppingListItem.saveValues(getHelper());
						
						setResultDataAndFinish();
						
					} catch (SQLException e) {

						Logger.logE("Error saving shopping list item", e);
						MyAlertDialog.showMessage(SwapFilterActivity.this, MyAlertDialogType.WARNING, "Error", "Error during saving filter!");
					}
				} else {
					MyAlertDialog.showMessage(SwapFilterActivity.this, MyAlertDialogType.WARNING, "Error", request.getErrorMessage());
				}
			}
		});
		saveRequest.exec();
	}
	
	private AttributeType getAttributeType(int position) {
		// Attribute rows follow the five fixed rows, so position 5 gives index 0, and any fixed
		// row gives a negative index and null.
		int index = position - SCOPE_ROWS - 2;
		return index >= 0 ? attributeTypes.get(index) : null;
	}
	
	private SwapType getSwapType(int position) {
		// Positions 1 to 3 map to the first three SwapType constants in declaration order, e.g.
		// position 2 gives values()[1]; every other position gives null.
		return position > 0 && position < 4 ? SwapType.values()[position-1] : null;
	}
}
