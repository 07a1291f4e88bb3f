/*
 * Displays one mission as a list row, with optional reservation details. Callers set the mission
 * and the reservation, then call configure, which copies them into the inflated child views; the
 * setters alone change nothing on screen. Both colours are looked up once in the constructor and
 * reused by configure. With a null mission, configure leaves the row exactly as it was.
 */
package com.weldevex.shoppingscout.ui.missions;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.model.entity.Mission;
import com.weldevex.shoppingscout.model.entity.MissionReservation;
import com.weldevex.shoppingscout.utils.MyUtils;

public class MissionView extends LinearLayout {
	
	/**
	 * Required by configure; when null, configure does nothing at all.
	 */
	private Mission mission;
	/**
	 * Optional; when null, the time row is hidden and the title is shown in black.
	 */
	private MissionReservation reservation;
	
	private TextView tvName, tvStore, tvAddress, tvPoints, tvExpiringSoon, tvTime;
	
	private int greenColor, orangeColor;
	private View layoutTime, layoutPoints;
	
	public MissionView(Context context) {
		super(context);
		
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.item_mission, this);
		
		// Resolved once here so configure does not look them up on every call.
		this.greenColor = getResources().getColor(R.color.light_green);
		this.orangeColor = getResources().getColor(R.color.orange);
		
		this.tvName = (TextView) findViewById(R.id.tv_name);
		this.tvStore = (TextView) findViewById(R.id.tv_store);
		this.tvAddress = (TextView) findViewById(R.id.tv_address);
		this.tvPoints = (TextView) findViewById(R.id.tv_points);
		this.tvExpiringSoon = (TextView) findViewById(R.id.tv_expiring_soon);
		this.tvTime = (TextView) findViewById(R.id.tv_time);
		
		this.layoutPoints = findViewById(R.id.layout_points);
		// The badge background never changes, so it is built once here rather than in configure.
		MyUtils.setViewBackgroundDrawable(this.tvExpiringSoon, MyUtils.getRoundedBackground(context, orangeColor, 2, 0, 0, 0));
		this.layoutTime = findViewById(R.id.layout_time);
	}
	
	public Mission getMission() {
		return mission;
	}

	public void setMission(Mission mission) {
		this.mission = mission;
	}

	public MissionReservation getReservation() {
		return reservation;
	}

	public void setReservation(MissionReservation reservation) {
		this.reservation = reservation;
	}

	public void configure() {
		if (this.mission!=null) {
			this.tvName.setText(mission.getMissionTitle());
			this.tvStore.setText(mission.getRetailStore().getShortName());
			this.tvAddress.setText(mission.getRetailStore().getWholeAddress());
			// For example, an incentive level of 5 is shown as "+5".
			this.tvPoints.setText(String.format("+%d", mission.getIncentiveLevel()));
			
			// Both visibility states are set explicitly, so a second configure with other data
			// leaves nothing stale from the first.
			if (mission.isExpiringSoon()) {
				tvExpiringSoon.setVisibility(View.VISIBLE);
			} else {
				tvExpiringSoon.setVisibility(View.GONE);
			}
			
			MyUtils.setViewBackgroundDrawable(layoutPoints, MyUtils.getRoundedBackground(getContext(), greenColor, 2, 0, 2, 0));
			
			if (reservation != null) {
				// The reservation's own price-updated flag is passed in, so the time text follows
				// that state; an empty result hides the whole time row.
				String startStopText = reservation.getStartStopTimeString(reservation.isPriceUpdated());
				
				if (startStopText.length()>0) {
					layoutTime.setVisibility(View.VISIBLE);
					tvTime.setText(startStopText);
				} else {
					layoutTime.setVisibility(View.GONE);
				}
				
				if (reservation.isPriceUpdated()) {
					tvName.setTextColor(getResources().getColor(R.color.light_green));
					// The title was reset from the mission just above, so the marker never stacks:
					// "Weekly check" becomes "Weekly check *" however many times configure runs.
					tvName.setText(tvName.getText()+" *");
				} else {
					tvName.setTextColor(Color.BLACK);
				}
			} else {
				layoutTime.setVisibility(View.GONE);
				tvName.setTextColor(Color.BLACK);
			}
		}
	}
}
