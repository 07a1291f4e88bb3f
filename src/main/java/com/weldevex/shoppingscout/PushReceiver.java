/*
 * Turns incoming C2DM push broadcasts into status-bar notifications. For a "mission_expire" push
 * with a logged-in user, it reloads reservations, looks up the one for the pushed mission id and
 * opens its detail screen; otherwise tapping the notification opens the launcher activity, or the
 * reserved missions list when the lookup fails. A static counter gives each notification its own
 * id and request code. Any exception during handling is logged and no notification is shown.
 */
package com.weldevex.shoppingscout;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.weldevex.shoppingscout.model.entity.MissionReservation;
import com.weldevex.shoppingscout.model.entity.User;
import com.weldevex.shoppingscout.ui.MainActivity;
import com.weldevex.shoppingscout.ui.missions.MissionDetailActivity;
import com.weldevex.shoppingscout.ui.missions.MissionsActivity;
import com.weldevex.shoppingscout.ui.missions.MissionsFragment;
import com.weldevex.shoppingscout.utils.Logger;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class PushReceiver extends BroadcastReceiver {

	/**
	 * Shared by all receiver instances and used both as notification id and PendingIntent request
	 * code before being incremented, so earlier notifications are not replaced. Being static and
	 * unsaved, it restarts at 0 with each new process.
	 */
	private static int notificationId = 0;

	@Override
	public void onReceive(final Context context, Intent intent) {
		try {

			if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
				Logger.logD("Push notification received");

				final String message = intent.getStringExtra("message");
				final String action = intent.getStringExtra("action");
				final String id = intent.getStringExtra("id");
				final String user = intent.getStringExtra("user");
				// Falls back to the "default" extra when "message" is absent; msg may still be
				// null.
				final String msg = (message != null ? message : intent.getStringExtra("default"));

				Logger.logD(String.format("message: %s, action: %s, id: %s, user: %s", msg, action, id, user));

				// Stays false unless the mission path took over, so any other action, or a mission
				// push with no logged user, gets the generic launcher notification.
				boolean done = false;

				if ("mission_expire".equals(action)) {
					if (User.getLoggedUser() != null) {
						handleMissionNotification(context, msg, id);
						done = true;
					} else {
						Logger.logD("User not logged in!");
					}
				}

				if (!done) {
					// MAIN plus LAUNCHER matches how the launcher itself starts the app.
					Intent notifyIntent = new Intent(context, MainActivity.class);
					notifyIntent.setAction(Intent.ACTION_MAIN);
					notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);

					createNotification(context, msg, notifyIntent);
				}

			}

		} catch (Exception e) {
			Logger.logE("Error creating notification", e);
		}
	}

	private void createNotification(Context context, String message, Intent notifyIntent) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
			    .setSmallIcon(R.drawable.ic_launcher_small)
			    .setContentTitle("Shopping List")
			    .setContentText(message)
			    .setAutoCancel(true)
			    .setTicker(message)
			    .setDefaults(Notification.DEFAULT_ALL);
		
		if (notifyIntent != null) {
			// FLAG_CANCEL_CURRENT replaces any pending intent with the same request code, so this
			// notification delivers its own extras.
			PendingIntent pIntent = PendingIntent.getActivity(context, notificationId, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			mBuilder.setContentIntent(pIntent);
		}

		Notification notification = mBuilder.build();
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Post-increment: the first notification uses id 0, the next 1, and so on.
		mNotificationManager.notify(notificationId++, notification);		
	}

	/**
	 * Asynchronous: the notification is posted only from the listener, once loadReservations
	 * reports back.
	 */
	private void handleMissionNotification(final Context context, final String message, final String missionIdStr) {

		SSFinishListener listener = new SSFinishListener() {

			@Override
			public void onFinish(boolean success, String response) {
				Intent detailIntent = null;
				
				if (success) {
					// Paired with releaseHelper in the finally block so the helper's reference
					// count stays balanced even on a parse or query error.
					SSDatabaseHelper helper = OpenHelperManager.getHelper(context, SSDatabaseHelper.class);
					try {
						// A null or non-numeric id throws here, leaving detailIntent null.
						Long missionId = Long.parseLong(missionIdStr);
						Logger.logD("missionId: " + Long.toString(missionId));
						// Only the first reservation whose priceShopMission_id matches is used.
						MissionReservation mr = helper.getMissionReservationDao().queryBuilder().where().eq("priceShopMission_id", missionId).queryForFirst();
						if (mr != null) {
							detailIntent = new Intent(context, MissionDetailActivity.class);
							detailIntent.putExtra("missionId", mr.getPriceShopMission().getId());
							detailIntent.putExtra("reservationId", mr.getId());
						}
					} catch (Exception e) {
						Logger.logE("Error handling mission notification", e);
					} finally {
						OpenHelperManager.releaseHelper();
					}		
				} 
				
				// Reached when loading failed, the id did not parse or no reservation matched:
				// open the reserved tab of the missions list instead.
				if (detailIntent == null) {
					detailIntent = new Intent(context, MissionsActivity.class);	
					detailIntent.putExtra("selectedButtonTag", MissionsFragment.BTN_RESERVED);					
				}
				
				createNotification(context, message, detailIntent);
			}

		};
		
		MissionReservation.loadReservations(context, listener);
	}
}
