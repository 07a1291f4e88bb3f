/*
 * Shows the state map from the location manager as a list, ticking the entry that equals the
 * "pickedState" extra it was started with. Tapping a row returns that position's entry under the
 * same "pickedState" key with RESULT_OK and closes the screen.
 */
package com.weldevex.shoppingscout.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSLocationManager;
import com.weldevex.shoppingscout.ui.SSActivity;

public class StatePickerActivity extends SSActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_state_picker);
		
		ListView listView = (ListView)findViewById(R.id.listview);
		listView.setAdapter(new StateAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,	int position, long id) {
				Intent intent = new Intent();
				// get(position) is the value returned and compared against the extra, while
				// getValue(position) is the text shown in each row.
				intent.putExtra("pickedState", SSLocationManager.getInstance().getStateMap().get(position));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
	
	
	/**
	 * Reads the shared state map on every call; getItem and getItemId return fixed values because
	 * the click handler reads the map directly.
	 */
	private class StateAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return SSLocationManager.getInstance().getStateMap().size();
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
			View v;
			
			// A recycled row is reused only if it carries the "state" tag, which every row built
			// here gets before it is returned.
			if (convertView != null && "state".equals(convertView.getTag())) {
				v = convertView;
			} else {
				v = getLayoutInflater().inflate(R.layout.item_state, null);
			}
			
			TextView tvName = (TextView)v.findViewById(R.id.tv_name);
			tvName.setText(SSLocationManager.getInstance().getStateMap().getValue(position));
			
			ImageView ivTick = (ImageView)v.findViewById(R.id.tick);
			// With no "pickedState" extra, getStringExtra returns null, equals is false and no row
			// is ticked.
			if (SSLocationManager.getInstance().getStateMap().get(position).equals(getIntent().getStringExtra("pickedState"))) {
				ivTick.setVisibility(View.VISIBLE);
			} else {
				ivTick.setVisibility(View.GONE);
			}
			
			v.setTag("state");
			return v;
		}
		
	}
}
