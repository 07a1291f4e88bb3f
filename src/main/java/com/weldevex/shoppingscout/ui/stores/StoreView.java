/*
 * Renders one store row in a list: the constructor inflates the item layout into itself and
 * appends a switch to the front container, then setStore fills the row from a Store. Rows tagged
 * "item" show the short name for online stores or the indented address otherwise, and hide the
 * arrow. Other rows show the short name plus an up or down arrow that depends on the expand state.
 */
package com.weldevex.shoppingscout.ui.stores;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.model.entity.Store;
import com.weldevex.shoppingscout.utils.MyUtils;

public class StoreView extends LinearLayout {

	private Store store;
	private TextView tvName;
	private CompoundButton checkbox;
	private ImageView ivArrow;
	
	public StoreView(Context context){
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    inflater.inflate(R.layout.item_store, this);
	    tvName = (TextView) findViewById(R.id.tv_name);
	    ivArrow = (ImageView) findViewById(R.id.iv_arrow);
	    // The switch is built in code and added to the front container, not taken from the layout.
	    this.checkbox = MyUtils.createSwitch (context);
	    this.checkbox.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	    LinearLayout frontLayout = (LinearLayout) findViewById(R.id.item_list_front);
	    frontLayout.addView(checkbox);
	}
	
	public Store getStore(){
		return store;
	}
	
	public void setStore(Store store, boolean isExpand, CompoundButton.OnCheckedChangeListener checkBoxListener){
		this.store = store;
		if(store.getTag()!=null && store.getTag().equals("item")){
			if(store.isOnline())
				tvName.setText(store.getShortName());
			else{
				if(store.getAddress()!=null)
					tvName.setText("  "+store.getAddress());
				else
					tvName.setText("");
			}
			ivArrow.setVisibility(View.GONE);
		}else{
			tvName.setText(store.getShortName());
			ivArrow.setVisibility(View.VISIBLE);
			if(isExpand) ivArrow.setImageResource(R.drawable.up_arrow);
			else ivArrow.setImageResource(R.drawable.down_arrow);
		}
		// Detaching the listener before setChecked keeps a reused row from firing the previous
		// listener with the new store's favorite state.
		checkbox.setOnCheckedChangeListener(null);
		checkbox.setChecked(store.isFavorite());
		checkbox.setOnCheckedChangeListener(checkBoxListener);

	}

}
