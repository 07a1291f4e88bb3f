/*
 * Builds one leaderboard row by inflating item_mission_leader into this LinearLayout and caching
 * its four text views and round image in the constructor. The setters only store values, and
 * nothing changes on screen until configure copies them into the views, so a row can be given a
 * new leader and configured again.
 */
package com.weldevex.shoppingscout.ui.missions;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSImageLoader;
import com.weldevex.shoppingscout.components.CircleImageView;
import com.weldevex.shoppingscout.model.entity.MissionLeader;

import java.util.Locale;

/**
 * Leaderboard row: rank, photo, user name, completed missions and points earned. Set the number and
 * the leader, then call configure().
 */
public class MissionLeaderView extends LinearLayout {

	private int number;
	private MissionLeader leader;

	private TextView tvNumber, tvName, tvCount, tvPoints;
	private CircleImageView ivImage;

	public MissionLeaderView(Context context) {
		super(context);

		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root attaches the layout's views as children, which lets the
		// findViewById calls below find them.
		layoutInflater.inflate(R.layout.item_mission_leader, this);

		tvNumber = (TextView) findViewById(R.id.tv_number);
		tvName = (TextView) findViewById(R.id.tv_name);
		tvCount = (TextView) findViewById(R.id.tv_count);
		tvPoints = (TextView) findViewById(R.id.tv_points);
		ivImage = (CircleImageView) findViewById(R.id.iv_image);
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public void setLeader(MissionLeader leader) {
		this.leader = leader;
	}

	/**
	 * Does nothing when leader is null. Counts arrive as floats and are shown as whole numbers.
	 */
	public void configure() {
		if (leader != null) {
			tvNumber.setText(Integer.toString(number));
			tvName.setText(leader.getUserName());
			// The cast truncates, so 2.9 shows "2 missions completed", and only a count of exactly
			// 1 takes the singular.
			int count = (int) leader.getCompletedCount();
			tvCount.setText(String.format(Locale.US, count == 1 ? "%d mission completed" : "%d missions completed", count));
			// The same truncation applies, so 12.7 shows "12 mPoints".
			tvPoints.setText(String.format(Locale.US, "%d mPoints", (int) leader.getTotalIncentive()));
			SSImageLoader.displayImage(leader.getImageUrl(), ivImage, R.drawable.profile_no_photo);
		}
	}
}
