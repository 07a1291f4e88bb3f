/*
 * Row view for one shopping list. The constructor inflates item_shopping_list into this
 * LinearLayout and keeps its image and text views. setShoppingList then fills in the image through
 * SSImageLoader with item_default as the fallback, the name, and the item count.
 */
package com.weldevex.shoppingscout.ui.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSImageLoader;
import com.weldevex.shoppingscout.model.entity.ShoppingList;

public class ShoppingListView extends LinearLayout {
	
	private ImageView ivImage;
	private TextView tvName;
	private TextView tvCount;
	private ShoppingList shoppingList;

	public ShoppingListView(Context context) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.item_shopping_list, this);
		
		ivImage = (ImageView)findViewById(R.id.iv_icon);
		tvName = (TextView)findViewById(R.id.tv_name);
		tvCount = (TextView)findViewById(R.id.tv_count);
	}
	
	public ShoppingList getShoppingList() {
		return shoppingList;
	}
	
	/**
	 * The list must not be null, because its getters are called at once. The view keeps a
	 * reference so getShoppingList can return it later.
	 */
	public void setShoppingList(ShoppingList aShoppingList) {
		shoppingList = aShoppingList;
		SSImageLoader.displayImage(shoppingList.getImageUrl(), ivImage, R.drawable.item_default);
		tvName.setText(shoppingList.getName());
		// Only a count of exactly 1 is singular: 0 shows "0 items", 1 shows "1 item" and 5 shows
		// "5 items".
		if(shoppingList.getItemCount() != 1) {
			tvCount.setText(String.format("%d items", shoppingList.getItemCount()));
		} else {
			tvCount.setText(String.format("%d item", shoppingList.getItemCount()));
		}
	}
	
}
