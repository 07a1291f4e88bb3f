/*
 * Mission settings screen with two switches built in code. The public profile switch sends its
 * change to the server through updateUser(); on success the logged user and its database row are
 * updated, and on failure the switch is set back. The quick tips switch only writes a local
 * preference that TipView reads.
 */
package com.weldevex.shoppingscout.ui.missions;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.weldevex.shoppingscout.Config;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSFinishListener;
import com.weldevex.shoppingscout.model.entity.User;
import com.weldevex.shoppingscout.ui.SSActivity;
import com.weldevex.shoppingscout.utils.Logger;
import com.weldevex.shoppingscout.utils.MyAlertDialog;
import com.weldevex.shoppingscout.utils.MyProgressDialog;
import com.weldevex.shoppingscout.utils.MyUtils;

public class MissionSettingsActivity extends SSActivity {
	
	/**
	 * Kept as a field so the server callback can set the switch back after a failure.
	 */
	private CompoundButton publicProfileSwitch;
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		
		setTitle("Mission Settings");
		setContentView(R.layout.activity_mission_settings);
		
		publicProfileSwitch = MyUtils.createSwitch(this);
		publicProfileSwitch.setChecked(User.getLoggedUser().isPublicProfileYn());
		publicProfileSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A switch set back after a failed update matches the user again and sends nothing.
				if (isChecked != User.getLoggedUser().isPublicProfileYn()) {
					updateUser(isChecked);
				}
			}
		});
		LinearLayout layoutPublicProfile = (LinearLayout) findViewById(R.id.layout_public_profile);
		layoutPublicProfile.addView(publicProfileSwitch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		CompoundButton quickTipsSwitch = MyUtils.createSwitch(this);
		// The switch shows the inverse of the mission tip's own "don't show" flag (keyed by its class
		// name, as TipView reads it). On means tips are shown, and the listener stores the negation.
		quickTipsSwitch.setChecked(!Config.getPreferences(this).getBoolean(MissionDetailTipView.class.getName(), false));
		quickTipsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Config.savePreference(MissionSettingsActivity.this, MissionDetailTipView.class.getName(), !isChecked);
			}
		});
		LinearLayout layoutQuickTips = (LinearLayout) findViewById(R.id.layout_quick_tips);
		layoutQuickTips.addView(quickTipsSwitch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

	}
	
	/**
	 * Shows the progress dialog first and hides it on every exit. The user sent to the server is
	 * the first row of the user table, not the logged-user object. If that row can't be read, the
	 * method logs and returns without a server call, and the switch keeps its new position.
	 */
	private void updateUser(final boolean publicProfile) {
		MyProgressDialog.show(this, "Updating...");
		User user;
		try {
			user = getHelper().getUserDao().queryBuilder().queryForFirst();
			if (user == null) {
				throw new Exception("User is null");
			}
		} catch (Exception e) {
			Logger.logE("Error updating user", e);
			MyProgressDialog.hide();
			return;
		}
		user.setPublicProfileYn(publicProfile);
		
		user.updateOnServer(null, new SSFinishListener() {
			@Override
			public void onFinish(boolean result, String errorMessage) {
				MyProgressDialog.hide();
				if (result) {
					// The in-memory logged user is updated first so the listener's comparison sees
					// the new value; it is then saved to the database, and a database failure is
					// only logged.
					User.getLoggedUser().setPublicProfileYn(publicProfile);
					try {
						getHelper().getUserDao().update(User.getLoggedUser());
					} catch (Exception e) {
						Logger.logE("Error updating user", e);
					}
				} else {
					// Nothing changed, so the switch goes back to the saved setting.
					publicProfileSwitch.setChecked(!publicProfile);
					MyAlertDialog.showMessage(MissionSettingsActivity.this, MyAlertDialog.MyAlertDialogType.WARNING, "Uh Oh!", errorMessage);
				}
			}
		});
	}
}
