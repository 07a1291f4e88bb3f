/*
 * Header row for the dashboard list, showing the logged-in user's full name, picture and SessionM
 * point balance, plus a settings icon. The owner supplies a click listener and calls configure,
 * which reads the current user and balance each time and attaches the icon's click handler. Clicks
 * on the icon are passed on to the stored listener.
 */
package com.weldevex.shoppingscout.ui.missions;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.components.CircleImageView;
import com.weldevex.shoppingscout.model.entity.User;
import com.sessionm.api.SessionM;

public class MissionsDashboardHeaderView extends LinearLayout {
	private TextView tvName, tvPoints;
	private ImageView ivSettings;
	private CircleImageView ivImage;
	
	/**
	 * Stays null until set; while null, taps on the settings icon are ignored.
	 */
	private OnClickListener settingsClickListener;
	
	public MissionsDashboardHeaderView(Context context) {
		super(context);
		
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.item_missions_dashboard_header, this);
		
		tvName = (TextView) findViewById(R.id.tv_name);
		tvPoints = (TextView) findViewById(R.id.tv_points);
		ivImage = (CircleImageView) findViewById(R.id.iv_image);
		// Transparent colours make both image borders invisible.
		ivImage.setBorderColor(Color.TRANSPARENT);
		ivImage.setBorderColor2(Color.TRANSPARENT);
		ivSettings = (ImageView) findViewById(R.id.iv_settings);
	}
	
	public OnClickListener getSettingsClickListener() {
		return settingsClickListener;
	}

	public void setSettingsClickListener(OnClickListener settingsClickListener) {
		this.settingsClickListener = settingsClickListener;
	}

	public void configure() {
		// Requires a logged-in user; first and last name are joined with one space.
		tvName.setText(User.getLoggedUser().getFirstName()+" "+User.getLoggedUser().getLastName());
		User.getLoggedUser().displayImage(ivImage);

		// For example, a balance of 250 is shown as "250 mPoints".
		tvPoints.setText(String.format("%d mPoints", SessionM.getInstance().getUser().getPointBalance()));
		ivSettings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read at click time, so one set after configure is still used.
				if (settingsClickListener != null) {
					// The header view itself, not the icon, is passed as the clicked view.
					settingsClickListener.onClick(MissionsDashboardHeaderView.this);
				}
			}
		});
	}
}
