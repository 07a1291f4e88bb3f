/*
 * Shows the logged-in user's shopping lists in a swipeable list and lets the user open, pick,
 * create or delete them. Lists that belong to a mission or a mission reservation are left out.
 * refresh() reloads the ordered map shoppingLists from the local database, and the inner adapter
 * reads rows from that map by position, so the map's order is the display order. Deleting takes
 * two steps: confirming the back-view dialog stores the list and closes the row, then the close
 * callback sends a server DELETE and, on success, removes the local rows. A broadcast receiver
 * registered in onCreate and unregistered in onDestroy reloads the lists on update broadcasts.
 */
package com.weldevex.shoppingscout.ui.lists;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weldevex.shoppingscout.Config;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSRequest;
import com.weldevex.shoppingscout.SSRequest.SSRequestFinishListener;
import com.weldevex.shoppingscout.SSRequest.SSRequestMethod;
import com.weldevex.shoppingscout.model.entity.Mission;
import com.weldevex.shoppingscout.model.entity.MissionReservation;
import com.weldevex.shoppingscout.model.entity.Price;
import com.weldevex.shoppingscout.model.entity.ShoppingList;
import com.weldevex.shoppingscout.model.entity.ShoppingListItem;
import com.weldevex.shoppingscout.model.entity.ShoppingListItemValue;
import com.weldevex.shoppingscout.model.entity.User;
import com.weldevex.shoppingscout.ui.MainActivity;
import com.weldevex.shoppingscout.ui.SSFragment;
import com.weldevex.shoppingscout.ui.user.LoginActivity;
import com.weldevex.shoppingscout.ui.user.SignUpActivity;
import com.weldevex.shoppingscout.utils.ListViewAnimator;
import com.weldevex.shoppingscout.utils.ListViewAnimator.ListViewAnimatorListener;
import com.weldevex.shoppingscout.utils.Logger;
import com.weldevex.shoppingscout.utils.MyAlertDialog;
import com.weldevex.shoppingscout.utils.MyAlertDialog.MyAlertDialogType;
import com.weldevex.shoppingscout.utils.MyProgressDialog;
import com.weldevex.shoppingscout.utils.MyUtils;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeListViewListener;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.collections15.map.ListOrderedMap;

public class ShoppingListsFragment extends SSFragment {

	private SwipeListView listView;
	private ShoppingListAdapter adapter;
	private ListViewAnimator animator;
	/**
	 * Request code that onActivityResult matches to recognise the return from AddListActivity.
	 */
	private static final int REQUEST_ADD_LIST = 1;
	/**
	 * Stays null until onCreateView runs, which is why showOrHideEmptyView checks for null:
	 * refresh() first runs in onCreate, before any view exists.
	 */
	private View emptyView;

	/**
	 * Keyed by list id but keeps insertion order, so getValue(position) gives the row at that
	 * position in the order the query returned.
	 */
	private ListOrderedMap<Long, ShoppingList> shoppingLists = new ListOrderedMap<Long, ShoppingList>();

	/**
	 * Set only when the user confirms a delete, and consumed by the next onClosed callback for a
	 * swiped row.
	 */
	private ShoppingList listToDelete = null;
	/**
	 * Read in onCreate and onCreateView, so it must be set before those run to affect the
	 * after-login jump or the visitor banner.
	 */
	private boolean pickMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter must exist before refresh(), because refresh ends with
		// adapter.notifyDataSetChanged().
		adapter = new ShoppingListAdapter();
		refresh();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.weldevex.shoppingscout.ACTION_UPDATE_LISTS");
		getSherlockActivity().registerReceiver(refreshReceiver, filter);
		// A positive id saved under listIdAfterLogin opens that list's detail screen once. The
		// preference is removed first, so later creations do not reopen it; the default 0 means no
		// pending list.
		long afterLogin = Config.getPreferences(getSherlockActivity()).getLong("listIdAfterLogin", 0);

		if (!isPickMode() &&  afterLogin > 0) {
			Config.removePreference(getSherlockActivity(), "listIdAfterLogin");
			Intent intent = new Intent(getSherlockActivity(), ShoppingListDetailActivity.class);
			intent.putExtra("shoppingListId", afterLogin);
			startActivity(intent);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; the activity would otherwise keep a receiver
		// that points at a destroyed fragment.
		getSherlockActivity().unregisterReceiver(refreshReceiver);

	}

	public boolean isPickMode() {
		return pickMode;
	}

	public void setPickMode(boolean pickMode) {
		this.pickMode = pickMode;
	}

	private void refresh() {

		try {

			// Gathers the ids of lists used as a mission's source list or as a reservation's
			// mission list. Example: a mission on list 5 and a reservation on list 9 give {5, 9},
			// and the query below then returns the user's lists except 5 and 9.
			Set<Long> missionListsIds = new HashSet<Long>();
			List<Mission> missions = getHelper().getMissionDao().queryForAll();
			for (Mission mission : missions) {
				if (mission.getSourceShoppingList() != null) {
					missionListsIds.add(mission.getSourceShoppingList().getId());
				}
			}
			List<MissionReservation> missionsReservations = getHelper().getMissionReservationDao().queryForAll();
			for (MissionReservation missionReservation : missionsReservations) {
				if (missionReservation.getUserMissionShoppingList() != null) {
					missionListsIds.add(missionReservation.getUserMissionShoppingList().getId());
				}
			}

			QueryBuilder<ShoppingList, Long> queryBuilder = getHelper().getShoppingListDao().queryBuilder();
			queryBuilder.where().eq("userId", User.getLoggedUser().getId()).and().notIn("id", missionListsIds);
			// Orders by descending id, so the highest id is shown at the top.
			List<ShoppingList> lists = queryBuilder.orderByRaw("id DESC").query();
			// The map is cleared and refilled while holding its own lock, so other code that locks
			// the map never sees a half-filled list.
			synchronized (shoppingLists) {
				shoppingLists.clear();
				for (ShoppingList shoppingList : lists) {
					shoppingLists.put(shoppingList.getId(), shoppingList);
				}
			}
		} catch (SQLException e) {
			// On a query error the map keeps its previous contents, and the empty view and adapter
			// are still updated below.
			Logger.logE("Error query shopping lists", e);
		}

		showOrHideEmptyView();
		adapter.notifyDataSetChanged();
	}

	private void showOrHideEmptyView() {

		if (emptyView != null) {
			if (shoppingLists.size() == 0) {
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.GONE);
			}
		}

	}

	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("com.weldevex.shoppingscout.ACTION_UPDATE_LISTS")) {
				refresh();
			}

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_shopping_lists, container, false);
		// create the swipe listview
		listView = (SwipeListView) rootView.findViewById(R.id.listview);
		listView.setAdapter(adapter);
		// Example: on a 1080 px wide screen with density 3, 80 dp is 240 px, so the left offset
		// passed to the list is 840 px.
		listView.setOffsetLeft(MyUtils.getScreenWidth(getSherlockActivity()) - MyUtils.dpToPx(getSherlockActivity(), 80f));

		listView.setSwipeListViewListener(new SwipeListViewListener() {

			@Override
			public void onOpened(int position, boolean toRight) {
			}

			@Override
			public void onMove(int position, float x) {
			}

			@Override
			public void onListChanged() {
			}
			
			@Override
			public void onDismiss(int[] reverseSortedPositions) {
				
			}

			@Override
			public void onClosed(int position, boolean fromRight) {

				// onClosed fires for every close, including plain swipes back. A delete happens
				// only when a confirmation set listToDelete, and the field is cleared so the next
				// close does not delete again.
				if (listToDelete != null) {
					deleteShoppingList(position, listToDelete);
					listToDelete = null;
				}
			}

			@Override
			public void onClickFrontView(int position) {

				ShoppingList shoppingList = shoppingLists.getValue(position);
				if (shoppingList != null) {
					// In pick mode a tap returns the chosen id to the calling activity and
					// finishes it instead of opening the detail screen.
					if (isPickMode()) {
						Intent resultIntent = new Intent();
						resultIntent.putExtra("shoppingListId", shoppingList.getId());
						getSherlockActivity().setResult(Activity.RESULT_OK, resultIntent);
						getSherlockActivity().finish();
					} else {
						Intent intent = new Intent(getSherlockActivity(), ShoppingListDetailActivity.class);
						intent.putExtra("shoppingListId", shoppingList.getId());
						startActivity(intent);
					}
				}
			}

			@Override
			public void onClickBackView(final int position) {

				// The "No" button has no listener, so declining leaves listToDelete null and the
				// row open.
				MyAlertDialog.showDialog(getSherlockActivity(), MyAlertDialogType.WARNING, "Are you sure?", "Deleting this list is permanent.", "Yes", "No",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Closing the row triggers onClosed, which runs the deletion with
								// this list.
								listToDelete = shoppingLists.getValue(position);
								listView.closeAnimate(position);
							}
						}, null);
			}

			@Override
			public void onFirstListItem() {
			}

			@Override
			public void onLastListItem() {
			}

			@Override
			public void onStartOpen(int position, int action, boolean right) {

			}

			@Override
			public void onStartClose(int position, boolean right) {

			}

			@Override
			public int onChangeSwipeMode(int position) {
				// Forces left-only swiping for every row.
				return SwipeListView.SWIPE_MODE_LEFT;
			}

			@Override
			public void onChoiceChanged(int position, boolean selected) {
			}

			@Override
			public void onChoiceEnded() {
			}

			@Override
			public void onChoiceStarted() {
			}
		});

		animator = new ListViewAnimator(listView);
		setHasOptionsMenu(true);

		emptyView = rootView.findViewById(R.id.empty);
		showOrHideEmptyView();
		View visitorLoginView = rootView.findViewById(R.id.view_visitor_login);
		// The visitor banner appears only for visitor sessions outside pick mode.
		if (User.isVisitorLogged() && !isPickMode()) {
			visitorLoginView.setVisibility(View.VISIBLE);
			TextView tvVisitorTitle = (TextView) rootView.findViewById(R.id.tv_visitor_login_title);
			tvVisitorTitle.setTextColor(Color.BLACK);
			visitorLoginView.setBackgroundResource(R.color.light_gray);

			Button btnLogin = (Button) rootView.findViewById(R.id.btn_signin);
			btnLogin.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Logs the visitor out before opening login and finishes this activity, so
					// Back does not return to the visitor's lists.
					MainActivity.doLogout(getSherlockActivity(), getHelper());
					Intent intent = new Intent(getSherlockActivity(), LoginActivity.class);
					startActivity(intent);
					getSherlockActivity().finish();

				}
			});
			Button btnSignup = (Button) rootView.findViewById(R.id.btn_signup);
			btnSignup.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					MainActivity.doLogout(getSherlockActivity(), getHelper());
					Intent intent = new Intent(getSherlockActivity(), SignUpActivity.class);
					startActivity(intent);
					getSherlockActivity().finish();
				}
			});

		} else {
			visitorLoginView.setVisibility(View.GONE);

		}
		return rootView;
	}

	/**
	 * Deletes on the server first and touches local data only after a successful response, so a
	 * failed request leaves the local list intact.
	 */
	private void deleteShoppingList(final int position, final ShoppingList list) {

		MyProgressDialog.show(getSherlockActivity(), "Deleting...");
		final SSRequest request = new SSRequest(String.format("v2/shoppingLists/%d", list.getId()), SSRequestMethod.DELETE);
		request.setFinishMainListener(new SSRequestFinishListener() {

			@Override
			public void onFinish(SSRequest aRequest, String responseString, Object responseObject) {

				MyProgressDialog.hide();

				if (aRequest.isOk()) {
					try {
						// Removes item values, prices and items that reference the list before the
						// list row itself, all in one transaction, so a failure in any step rolls
						// back all of them.
						TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<Void>() {

							@Override
							public Void call() throws Exception {

								DeleteBuilder<ShoppingListItemValue, Long> valueBuilder = getHelper().getShoppingListItemValueDao().deleteBuilder();
								valueBuilder.where().eq("shoppingList_id", list.getId());
								valueBuilder.delete();

								DeleteBuilder<Price, Long> priceBuilder = getHelper().getPriceDao().deleteBuilder();
								priceBuilder.where().eq("shoppingList_id", list.getId());
								priceBuilder.delete();

								DeleteBuilder<ShoppingListItem, Long> itemBuilder = getHelper().getShoppingListItemDao().deleteBuilder();
								itemBuilder.where().eq("shoppingList_id", list.getId());
								itemBuilder.delete();

								getHelper().getShoppingListDao().delete(list);

								return null;
							}
						});
						Toast.makeText(getSherlockActivity(), "List deleted", Toast.LENGTH_SHORT).show();
						logAction("delete_list");
						// The row is animated out first, and the data reload waits until the
						// animation ends.
						animator.animateRemove(position, new ListViewAnimatorListener() {

							@Override
							public void onAnimationEnd() {
								refresh();
							}
						});
					} catch (SQLException e) {
						Logger.logE("Error deleting list", e);
						MyAlertDialog.showMessage(getSherlockActivity(), MyAlertDialogType.WARNING, "Error", "Error deleting list!");
					}

				} else {
					// Shows the server's own error message when the DELETE request does not
					// succeed.
					MyAlertDialog.showMessage(getSherlockActivity(), MyAlertDialogType.WARNING, "Error", aRequest.getErrorMessage());
				}

			}
		});
		request.exec();

	}

	/**
	 * Backed directly by the fragment's shoppingLists map; row count and row content both come
	 * from it by position.
	 */
	public class ShoppingListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return shoppingLists.size();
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

			ShoppingListView shoppingListView = null;
			// Reuses a recycled view only if it is a ShoppingListView; any other view is replaced
			// with a new one.
			if (convertView instanceof ShoppingListView) {
				shoppingListView = (ShoppingListView) convertView;

			} else {
				shoppingListView = new ShoppingListView(getSherlockActivity());
			}

			ShoppingList currentList = shoppingLists.getValue(position);
			// If no list is found at this position, a reused view keeps its previous content.
			if (currentList != null) {
				shoppingListView.setShoppingList(currentList);
			}
			return shoppingListView;
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Item id 1000 is the value onOptionsItemSelected checks to start AddListActivity.
		menu.add(Menu.NONE, 1000, Menu.NONE, "New List").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1000) {
			// new list
			sendEvent("list management", "new list", "android");
			Intent intent = new Intent(getSherlockActivity(), AddListActivity.class);
			startActivityForResult(intent, REQUEST_ADD_LIST);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_ADD_LIST) {
				// Reloads the lists, then scrolls to the top, where the newest list appears
				// because of the descending id order.
				refresh();
				listView.setSelectionAfterHeaderView();
				// Opens the new list's detail screen only outside pick mode and only when the
				// result carries a positive shoppingListId, since 0 is the default for a missing
				// extra.
				if (!isPickMode() && (data != null && data.getLongExtra("shoppingListId", 0) > 0)) {
					// go inside this shopping list
					Intent intent = new Intent(getSherlockActivity(), ShoppingListDetailActivity.class);
					intent.putExtra("shoppingListId", data.getLongExtra("shoppingListId", 0));
					startActivity(intent);
				}
			}
		}

	}

}
