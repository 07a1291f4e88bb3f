/*
 * Builds a toast with a custom view that shows one name using the view_item_added layout. It is
 * centered horizontally, 100dp below the top, with short duration. The static show creates and
 * displays one in a single call.
 */
package com.weldevex.shoppingscout.ui.lists;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.utils.MyUtils;

public class ItemAddedToast extends Toast {
	
	public ItemAddedToast(Context context, String name) {
		super(context);
		// The 100dp offset is converted to pixels, so the position is the same on different screen
		// densities.
		setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP, 0, MyUtils.dpToPx(context, 100.0F));
		setDuration(Toast.LENGTH_SHORT);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.view_item_added, null);
		TextView tvName = (TextView) layout.findViewById(R.id.tv_name);
		tvName.setText(name);
		setView(layout);
	}
	
	public static void show(Context context, String name) {
		ItemAddedToast toast = new ItemAddedToast(context, name);
		toast.show();
	}
}
