/*
 * Lets the user choose which values of one attribute type stay selected, then hands the trimmed
 * type back to the caller as JSON. The type arrives as a JSON string under "attributeType", from
 * the saved state after recreation or else from the intent, and is parsed into attributeType. Its
 * attribute list is filtered by the search text into filteredValues, which the inner adapter
 * draws. Taps toggle the selected flag on those shared value objects and set attributesChanged.
 * Back or home runs close(), which returns a result only when something was toggled.
 */
package com.weldevex.shoppingscout.ui.swap;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSRequest;
import com.weldevex.shoppingscout.model.AttributeType;
import com.weldevex.shoppingscout.model.entity.ShoppingListItemValue;
import com.weldevex.shoppingscout.ui.SSActivity;
import com.weldevex.shoppingscout.utils.Logger;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;


public class SwapFilterAttributesActivity extends SSActivity {

	/**
	 * Reads filteredValues directly. It exists before onCreate attaches it to the list view.
	 */
	private SwapFilterAttributesAdapter adapter = new SwapFilterAttributesAdapter();
	private ListView listView;
	/**
	 * Set by any tap and kept across recreation. close() returns a result only when this is true,
	 * so leaving without touching anything sets no result.
	 */
	private boolean attributesChanged = false;
	private EditText editSearch;
	/**
	 * Holds the same value objects as attributeType's list, so toggling here changes
	 * attributeType. Click indexes and adapter positions both refer to this list.
	 */
	private List<ShoppingListItemValue> filteredValues = new ArrayList<ShoppingListItemValue>();

	private AttributeType attributeType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_swap_filter_attributes);
		
		// Saved state wins over the intent, so values toggled before a rotation survive;
		// onSaveInstanceState wrote them with their selected flags.
		if (savedInstanceState != null){
			deserializeAttributeType(savedInstanceState.getString("attributeType"));
			attributesChanged = savedInstanceState.getBoolean("attributesChanged", false);
		} else {
			deserializeAttributeType(getIntent().getStringExtra("attributeType"));
		}
		
		// attributeType stays null if parsing failed, because deserializeAttributeType logs and
		// swallows the exception. That case shows a toast and finishes.
		if (attributeType != null && attributeType.getAttributes() != null){
			setTitle(attributeType.getName().toUpperCase());
			listView = (ListView)findViewById(R.id.listview);
			listView.setAdapter(adapter);
			listView.setItemsCanFocus(true);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> arg0, final View arg1, final int index, final long arg3) {
					// index is a position in filteredValues, not in the full attribute list,
					// because the adapter is backed by the filtered list.
					ShoppingListItemValue value = filteredValues.get(index);
					if (value != null){
						value.setSelected(!value.isSelected());
						// Toggling the same value twice still leaves this true, so close() still
						// sends a result.
						attributesChanged = true;
						adapter.notifyDataSetChanged();
					}
				}
			});
			
			editSearch = (EditText)findViewById(R.id.edit_search);
			editSearch.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(final CharSequence arg0, final int arg1, final int arg2, final int arg3) {
					// Runs on every keystroke. filterValues rebuilds from the full list each time,
					// so deleting characters widens the result again.
					filterValues();
				}
				
				@Override
				public void beforeTextChanged(final CharSequence arg0, final int arg1, final int arg2, final int arg3) {
				}
				
				@Override
				public void afterTextChanged(final Editable arg0) {
				}
			});
			// The first fill runs with empty search text, so every value is shown.
			filterValues();
		} else {
			Toast.makeText(this, "Error during loading filters!", Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	/**
	 * Case-insensitive substring match on getNameValue, keeping the attribute list's order. For
	 * example, "RE" keeps "Red" and "Dark red". Empty text keeps all values.
	 */
	private void filterValues() {
		String s = editSearch.getText().toString();
		filteredValues.clear();
		for (ShoppingListItemValue value : attributeType.getAttributes()){
			if (s == null || s.length() == 0 || value.getNameValue().toLowerCase().contains(s.toLowerCase()))
				filteredValues.add(value);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Stores the whole type including the selected flags, so a recreated activity sees the
		// same toggles.
		outState.putString("attributeType", serializeAttributeType());
		outState.putBoolean("attributesChanged", attributesChanged);
	}	
	
	private void deserializeAttributeType(final String string){
		try {
			// Any exception is logged and leaves attributeType unchanged, which is null on first
			// creation.
			this.attributeType = SSRequest.getMapper().readValue(string, new TypeReference<AttributeType>() {});
		} catch (Exception e) {
			Logger.logE("Error deserializing attribute type", e);
		}
	}
	
	private String serializeAttributeType(){
		String attributeTypeStr = null;
		try {
			// Written through the writer built with ShoppingListItemValue's filter provider, so
			// the output's fields follow that provider. Returns null if encoding fails.
			attributeTypeStr = SSRequest.getMapper().writer(ShoppingListItemValue.getFilterProvider(false)).writeValueAsString(attributeType);
		} catch (JsonProcessingException e) {
			Logger.logE("Error encoding attributes to JSON!", e);
		}
		return attributeTypeStr;
	}
	
	
	/**
	 * Removes unselected values from the live list, so attributeType itself is trimmed before
	 * serializing. For example, values A (selected), B and C (selected) return a type holding A
	 * and C.
	 */
	private void close(){
		if (attributesChanged){
			for (Iterator<ShoppingListItemValue> i = this.attributeType.getAttributes().iterator(); i.hasNext();) {
				ShoppingListItemValue value = i.next();
				if (!value.isSelected()){
					i.remove();
				}
			}
			
			String attributeTypeStr = serializeAttributeType();
			// If serialization failed, no result is set and the activity just finishes.
			if (attributeTypeStr != null){
				Intent intent = new Intent();
				intent.putExtra("attributeType", attributeTypeStr);
				setResult(RESULT_OK, intent);
			}
		}
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home goes through close(), so it returns the same result as back.
		if (item.getItemId() == android.R.id.home){
			close();
			return true;
		} else {
			return super.onOptionsItemSelected(item);	
		}		
	}
	
	@Override
	public void onBackPressed() {
		// super is not called because close() sets the result and calls finish itself.
		close();
	}
	
	/**
	 * Item ids and items are not used. All row data comes from filteredValues by position.
	 */
	private class SwapFilterAttributesAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return filteredValues.size();
		}

		@Override
		public Object getItem(final int i) {
			return null;
		}

		@Override
		public long getItemId(final int i) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			View view;
			// Recycles only views tagged "item", which this adapter inflated. Any other view gets
			// a fresh inflation.
			if (convertView == null || convertView.getTag() == null || !convertView.getTag().equals("item")) {
				view = getLayoutInflater().inflate(R.layout.item_shopping_list_item, null);
				view.setTag("item");
			} else {
				view = convertView;
			}
			TextView tvName = (TextView)view.findViewById(R.id.tv_name);
			ImageView ivTick = (ImageView)view.findViewById(R.id.iv_tick);
			
			ShoppingListItemValue value = filteredValues.get(position);
			if (value != null){
				// Shows the name with its count, e.g. "Red (12)".
				tvName.setText(String.format("%s (%d)", value.getNameValue(), value.getValueCount()));
				if (value.isSelected()){
					ivTick.setImageResource(R.drawable.tick_highlighted);
				} else {
					ivTick.setImageResource(R.drawable.tick);
				}
			}
			return view;
		}

	}
}
