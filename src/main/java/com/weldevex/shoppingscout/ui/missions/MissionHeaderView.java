/*
 * Header panel for a mission. The constructor inflates the layout, caches the child views, gives
 * several of them rounded backgrounds and builds a Wi-Fi-only upload switch tied to the
 * "wifiOnlyUploads" preference. Callers set the mission, the item counts, the reservation and the
 * in-progress flag through the setters, then call configure(), which reads all of them and pushes
 * them into the views. The setters change nothing on screen by themselves, so configure() has to
 * be called again after any of them changes.
 */
package com.weldevex.shoppingscout.ui.missions;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldevex.shoppingscout.Config;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.model.entity.Mission;
import com.weldevex.shoppingscout.model.entity.MissionReservation;
import com.weldevex.shoppingscout.utils.MyAlertDialog;
import com.weldevex.shoppingscout.utils.MyDateUtils;
import com.weldevex.shoppingscout.utils.MyUtils;

import java.util.Locale;

public class MissionHeaderView extends LinearLayout {
	
	private Mission mission;
	/**
	 * Checked and total counts are shown together as "checked/total"; the total also fills the
	 * item-count badge when there is no reservation.
	 */
	private int itemsCheckedCount = 0;
	private int itemsTotalCount = 0;
	/**
	 * When non-null, configure() shows the reservation's minutes as an h:mm time box instead of
	 * the item-count badge.
	 */
	private MissionReservation reservation;
	/**
	 * Swaps the count text for a spinner, but only in the branch with no reservation.
	 */
	private boolean inProgress = false;

	private TextView tvName;
	private TextView tvStore;
	private TextView tvExpiration;
	private TextView tvExpirationTime;
	private TextView tvExpiringSoon;
	private TextView tvPoints;
	private TextView tvDescription;
	private TextView tvItems;
	private TextView tvItemsCount;
	private CompoundButton switchWifiOnly;
	private LinearLayout layoutTime;
	private View layoutItemsCount;
	private View layoutReserved;
	private ProgressBar progressCount;

	public MissionHeaderView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.item_mission_header, this);
		tvName = (TextView) findViewById(R.id.tv_name);
		tvStore = (TextView) findViewById(R.id.tv_store);
		tvExpiration = (TextView) findViewById(R.id.tv_expiration);
		tvExpirationTime = (TextView) findViewById(R.id.tv_expiration_time);
		tvExpiringSoon = (TextView) findViewById(R.id.tv_expiring_soon);
		tvPoints = (TextView) findViewById(R.id.tv_points);
		tvDescription = (TextView) findViewById(R.id.tv_description);
		tvItems = (TextView) findViewById(R.id.tv_items);
		tvItemsCount = (TextView) findViewById(R.id.tv_items_count);
		layoutItemsCount = findViewById(R.id.layout_items_count);
		
		// The switch is created in code and added to layout_wifi_only further down; its starting
		// state comes from the preference, which defaults to false.
		switchWifiOnly = MyUtils.createSwitch(context);
		switchWifiOnly.setChecked(Config.getPreferences(context).getBoolean("wifiOnlyUploads", false));
		switchWifiOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The preference is saved on every change. That includes the Cancel path below,
				// which unchecks the switch, re-enters this listener with false and stores false.
				Config.savePreference(getContext(), "wifiOnlyUploads", isChecked);
				
				if (isChecked) {
					// Only turning the switch on shows the dialog. OK has a null listener, so it
					// just closes the dialog and the setting stays on.
					MyAlertDialog.showDialog(getContext(), MyAlertDialog.MyAlertDialogType.INFO, "Wi-Fi Upload Mode Enabled", 
						"To turn off cellular data upload, please ensure your Wi-Fi from phone settings is turned on. If it is off, we will continue to connect with the cellular data.", 
						"OK", "Cancel", null, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Reverting the switch fires onCheckedChanged(false). That saves false
							// and shows no second dialog.
							switchWifiOnly.setChecked(false);
						}
					});
				}
			}
		});
		LinearLayout layoutWifiOnly = (LinearLayout) findViewById(R.id.layout_wifi_only);
		layoutWifiOnly.addView(switchWifiOnly, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		View layoutPoints = findViewById(R.id.layout_points);
		MyUtils.setViewBackgroundDrawable(layoutPoints, MyUtils.getRoundedBackground(context, Color.WHITE, 2, 0, 2, 0));
		
		MyUtils.setViewBackgroundDrawable(tvExpiringSoon, MyUtils.getRoundedBackground(context, getResources().getColor(R.color.orange), 2, 0, 0, 0));
		
		layoutTime = (LinearLayout) findViewById(R.id.layout_time);
		MyUtils.setViewBackgroundDrawable(layoutTime, MyUtils.getRoundedBackground(context, Color.WHITE, 2, 2, 0, 0));
		
		layoutReserved = findViewById(R.id.layout_reserved);
		
		progressCount = (ProgressBar) findViewById(R.id.progress_count);
	}

	public Mission getMission() {
		return mission;
	}

	public void setMission(Mission mission) {
		this.mission = mission;
	}

	public int getItemsCheckedCount() {
		return itemsCheckedCount;
	}

	public void setItemsCheckedCount(int itemsCheckedCount) {
		this.itemsCheckedCount = itemsCheckedCount;
	}

	public int getItemsTotalCount() {
		return itemsTotalCount;
	}

	public void setItemsTotalCount(int itemsTotalCount) {
		this.itemsTotalCount = itemsTotalCount;
	}

	public MissionReservation getReservation() {
		return reservation;
	}

	public void setReservation(MissionReservation reservation) {
		this.reservation = reservation;
	}

	public boolean isInProgress() {
		return inProgress;
	}

	public void setInProgress(boolean inProgress) {
		this.inProgress = inProgress;
	}

	/**
	 * Requires a non-null mission with a non-null retail store; the other fields keep their
	 * defaults (0, 0, null, false) if they were never set.
	 */
	public void configure() {
		tvName.setText(mission.getMissionTitle());
		tvPoints.setText(String.format("+%d", mission.getIncentiveLevel()));
		tvDescription.setText(mission.getMissionDesc());
		tvStore.setText(mission.getRetailStore().getNameAndWholeAddress());
		tvExpiration.setText(MyDateUtils.formatDateTime(mission.getCollectionEnd(), "d MMMM y", Locale.US));

		if (reservation != null) {
			layoutTime.setVisibility(VISIBLE);
			int minutes = reservation.getStartStopMinutes();
			// Negative minutes are clamped so the time box never shows a negative value.
			if (minutes < 0) {
				minutes = 0;
			}
			int hours = 0;
			// The float division followed by the cast truncates, so 135 minutes gives hours 2 and
			// minutes 15, shown as "2:15". 45 minutes skips this block and shows "0:45".
			if (minutes >= 60) {
				hours = (int) (minutes / 60.0f);
				minutes = minutes % 60;
			}
			tvExpirationTime.setText(String.format("%d:%02d", hours, minutes));
			layoutItemsCount.setVisibility(GONE);
		} else {
			layoutTime.setVisibility(GONE);
			// With no reservation, the badge shows the total item count, or a spinner in place of
			// the count while the mission is in progress.
			layoutItemsCount.setVisibility(VISIBLE);
			tvItemsCount.setText(Integer.toString(itemsTotalCount));
			if (inProgress) {
				progressCount.setVisibility(VISIBLE);
				tvItemsCount.setVisibility(GONE);
			} else {
				progressCount.setVisibility(GONE);
				tvItemsCount.setVisibility(VISIBLE);
			}
		}
		
		if (mission.isExpiringSoon()) {
			tvExpiringSoon.setVisibility(VISIBLE);
		} else {
			tvExpiringSoon.setVisibility(GONE);
		}
		
		if (mission.isReserved()) {
			layoutReserved.setVisibility(VISIBLE);
		} else {
			layoutReserved.setVisibility(GONE);
		}
		
		// Set in both branches; for example, 3 checked out of 10 shows "3/10".
		tvItems.setText(String.format("%d/%d", itemsCheckedCount, itemsTotalCount));
	}

}
