/*
 * Shows an achievement reward as a top dialog and reports the outcome to the SessionM base class
 * and to an optional listener. present and hide post their work to the main looper, so they can be
 * called from any thread. complete hides the view, reports claimed or cancelled, then calls the
 * listener. isPresenting reflects whether rewardsView is currently set.
 */
package com.weldevex.shoppingscout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.weldevex.shoppingscout.ui.SSActivity;
import com.weldevex.shoppingscout.ui.rewards.RewardsView;
import com.weldevex.shoppingscout.utils.Logger;
import com.sessionm.api.AchievementActivity;
import com.sessionm.api.AchievementData;

public class SSAchievementActivity extends AchievementActivity {

	public interface SSAchievementActivityListener {

		public void onComplete(boolean skipped);
	}

	public static SSAchievementActivity lastAchievementActivity = null;

	private Context context;
	private RewardsView rewardsView;
	private SSAchievementActivityListener listener;
	/**
	 * Ensures notifyPresented fires once even if present is called again.
	 */
	private boolean wasPresented = false;

	public SSAchievementActivity(Context context, AchievementData achievement, SSAchievementActivityListener listener) {
		super(achievement);
		this.context = context;
		this.listener = listener;
	}

	public void present() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				try {
					rewardsView = new RewardsView(context);
					rewardsView.setData(getAchievement());
					rewardsView.setListener(new SSAchievementActivityListener() {

								@Override
								public void onComplete(boolean skipped) {
									// Routed through complete so the SDK is notified before the
									// outer listener.
									complete(skipped);
								}
					});

					SSActivity.showTopDialog(context, rewardsView);

					if (!wasPresented) {
						notifyPresented();
						wasPresented = true;
					}
				} catch (Exception e) {
					Logger.logE("Error during presenting achievement activity!", e);
				}
			}

		});
	}

	public void hide() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				SSActivity.hideTopDialog(context, rewardsView);
				// Cleared only when this runnable runs, so isPresenting can stay true briefly
				// after hide returns.
				rewardsView = null;
			}
		});
	}

	public void complete(boolean skipped) {
		try {
			hide();
			if (skipped) {
				notifyDismissed(AchievementDismissType.CANCELLED);
			} else {
				notifyDismissed(AchievementDismissType.CLAIMED);
			}
		} catch (Exception e) {
			Logger.logE("Error during hiding achievement activity!", e);
		}
		
		if (listener != null) {
			listener.onComplete(skipped);
		}
	}
	
	public boolean isPresenting() {
		return rewardsView != null;
	}

}
