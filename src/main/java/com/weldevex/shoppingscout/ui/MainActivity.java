/*
 * Runs the app's main screen for a logged-in user: a navigation drawer whose rows switch the
 * fragment shown in the content frame, with a profile header, visitor sign-in buttons, a scan
 * button and a logout action. With no logged user, onCreate instead sends the user to the tutorial
 * or the login screen and finishes. The drawer rows come from sideBarItems, a list of item ids
 * that SidebarAdapter draws and the click listener turns into selectDrawerItem calls. The selected
 * id is held in selectedSidebarItem and in preferences, so the next launch reopens it. Static
 * helpers clear state on logout and, after login, start this screen, sync, and register for push
 * through GCM, Amazon SNS and the app server.
 */
package com.weldevex.shoppingscout.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.weldevex.shoppingscout.Config;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSDatabaseHelper;
import com.weldevex.shoppingscout.SSLocationManager;
import com.weldevex.shoppingscout.SSRequest;
import com.weldevex.shoppingscout.SSRequest.SSRequestMethod;
import com.weldevex.shoppingscout.SSSynchronizer;
import com.weldevex.shoppingscout.components.CircleImageView;
import com.weldevex.shoppingscout.model.entity.User;
import com.weldevex.shoppingscout.ui.lists.ShoppingListsFragment;
import com.weldevex.shoppingscout.ui.missions.MissionsDashboardFragment;
import com.weldevex.shoppingscout.ui.missions.MissionsFragment;
import com.weldevex.shoppingscout.ui.missions.MissionsHelpActivity;
import com.weldevex.shoppingscout.ui.rewards.RewardsFragment;
import com.weldevex.shoppingscout.ui.scanner.ScannerActivity;
import com.weldevex.shoppingscout.ui.stores.StoresAvailableFragment;
import com.weldevex.shoppingscout.ui.stores.StoresFragment;
import com.weldevex.shoppingscout.ui.user.EditProfileActivity;
import com.weldevex.shoppingscout.ui.user.LoginActivity;
import com.weldevex.shoppingscout.ui.user.SignUpActivity;
import com.weldevex.shoppingscout.utils.Logger;
import com.weldevex.shoppingscout.utils.MyAlertDialog;
import com.weldevex.shoppingscout.utils.MyAlertDialog.MyAlertDialogType;
import com.weldevex.shoppingscout.utils.MyUtils;
import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sbstrm.appirater.Appirater;
import com.sessionm.api.SessionM;
import com.sherlock.navigationdrawer.compat.SherlockActionBarDrawerToggle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends SSActivity { 
	
	/**
	 * These are item ids, not list positions. sideBarItems maps a row position to one of them, so
	 * position 3 is ITEM_REWARDS when rewards are enabled and ITEM_SETTINGS when they are not.
	 */
	private static final int ITEM_LISTS = 0;
	private static final int ITEM_STORES = 1;
	private static final int ITEM_SETTINGS = 2;
	private static final int ITEM_REWARDS = 3;
	private static final int ITEM_MISSIONS = 4;
	
	/**
	 * onActivityResult uses these request codes to tell apart the screens launched from here.
	 */
	private static final int REQUEST_EDIT_PROFILE = 1;
	private static final int REQUEST_MISSIONS_HELP = 2;
	private static final int REQUEST_SCANNER = 3;
	
	private SherlockActionBarDrawerToggle mDrawerToggle;
	
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private LinearLayout mDrawer;
	
	private SidebarAdapter mAdapter;
	
	private CircleImageView ivProfilePhoto;
	private TextView tvFirstName;
	private TextView tvLastName;
	private ImageButton btnLogout;
	private ImageButton btnEditProfile;
	
	/**
	 * Filled lazily by getListsFragment and getSettingsFragment, and set back to null in
	 * onLowMemory.
	 */
	private ShoppingListsFragment listsFragment = null;
	private SettingsFragment settingsFragment = null;
	private Fragment currentFragment = null;
	
	/**
	 * Row order of the drawer, rebuilt by refreshSidebarItems and read by both the click listener
	 * and the adapter.
	 */
	private List<Integer> sideBarItems = new ArrayList<Integer>();
	/**
	 * Id of the highlighted row, compared by the adapter and by the missions help check.
	 */
	private int selectedSidebarItem = 0;
	/**
	 * Assigned only on the logged-in path of onCreate, which is why onDestroy checks it for null.
	 */
	private BroadcastReceiver receiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // The theme is set before super.onCreate so that it applies to the views created
	    // afterwards.
	    setTheme(R.style.AppTheme);		
		super.onCreate(savedInstanceState);
		
		// With no logged user, the first run goes to the tutorial and later runs go to login. Both
		// paths finish this activity, and the rest of onCreate does not run, so the views, adapter
		// and toggle stay unset.
		if (User.getLoggedUser() == null) {
			if (!Config.getPreferences(this).getBoolean("tutorialDisplayed", false)) {
				logAction("firstrun_app");
				startActivity(new Intent(this, TutorialActivity.class));
				finish();
			} else {
				logAction("app_started");
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
		} else {
			
			Appirater.appLaunched(this);
			
	        setContentView(R.layout.activity_main);
	        
	        mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
	        mDrawerList = (ListView)findViewById(R.id.sidebar_listview);
	        mDrawer = (LinearLayout)findViewById(R.id.left_drawer);
		
			// The adapter must exist before refreshSidebarItems, which calls notifyDataSetChanged
			// on it.
			mAdapter = new SidebarAdapter();
			mDrawerList.setAdapter(mAdapter);
			
			mDrawerList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					// The position is mapped through sideBarItems because the adapter's getItem
					// returns null.
					int item = sideBarItems.get(position);
					
					switch (item) {
						case ITEM_LISTS: 
							sendEvent("account management", "my lists", "android");
							break;
						case ITEM_STORES: 
							sendEvent("account management", "my stores", "android");
							break;
						case ITEM_SETTINGS: 
							sendEvent("account management", "settings", "android");
							logAction("edit_settings");
							break;
						case ITEM_MISSIONS:
							// Help is shown instead of missions when missions is not already
							// selected and the user is a visitor or has neither submitted missions
							// nor seen the help. Saving missionsHelpDisplayed means a logged-in
							// user sees the help once, while visitors see it every time. The
							// return skips selection; onActivityResult selects missions only on
							// RESULT_OK.
							if (selectedSidebarItem != ITEM_MISSIONS && (User.isVisitorLogged() || (!Config.getPreferences(MainActivity.this).getBoolean("missionsSubmitted", false) && !Config.getPreferences(MainActivity.this).getBoolean("missionsHelpDisplayed", false)))) {
								startActivityForResult(new Intent(MainActivity.this, MissionsHelpActivity.class), REQUEST_MISSIONS_HELP);
								Config.savePreference(MainActivity.this, "missionsHelpDisplayed", true);
								return;
							}							
							break;
					}

					// All other items, and missions once it passes the help check, switch fragment
					// here.
					selectDrawerItem(item);
				}
			});
		
	        // ActionBarDrawerToggle ties together the proper interactions
	        // between the sliding drawer and the action bar app icon
			
			updateSidebarToggleBadge();

	        tvFirstName = (TextView)findViewById(R.id.tv_first_name);
	        tvLastName = (TextView)findViewById(R.id.tv_last_name);
	        ivProfilePhoto = (CircleImageView)findViewById(R.id.iv_profile_photo);
	        // Both border colours are made transparent, so the photo shows with no visible ring.
	        ivProfilePhoto.setBorderColor(Color.TRANSPARENT);
	        ivProfilePhoto.setBorderColor2(Color.TRANSPARENT);
	        
	        // These calls need tvFirstName, tvLastName, ivProfilePhoto and mAdapter, all assigned
	        // above, so they must stay after those lines.
	        refreshSidebarItems();
	        refreshSidebarContent();
	        
	        btnLogout = (ImageButton)findViewById(R.id.btn_logout);
	        btnLogout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					logout();
				}
			});
	        
	        btnEditProfile = (ImageButton)findViewById(R.id.btn_profile_edit);
	        btnEditProfile.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (User.checkVisitor(MainActivity.this)) {
						sendEvent("account management", "profile", "android");
						logAction("edit_profile");
						FlurryAgent.logEvent("Edit profile");
						Intent intent = new Intent(MainActivity.this, EditProfileActivity.class);
						startActivityForResult(intent, REQUEST_EDIT_PROFILE);
						mDrawerLayout.closeDrawer(mDrawer);
					}
				}
			});
	        
	        View viewVisitorLogin = findViewById(R.id.view_visitor_login);
	        // Visitors get sign-in and sign-up buttons in place of logout and edit profile.
	        // INVISIBLE keeps the hidden buttons' space in the layout.
	        if (User.isVisitorLogged()) {
	        	viewVisitorLogin.setVisibility(View.VISIBLE);
	        	btnLogout.setVisibility(View.INVISIBLE);
	        	btnEditProfile.setVisibility(View.INVISIBLE);
	        	
	        	Button btnLogin = (Button)findViewById(R.id.btn_signin);
	        	btnLogin.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The visitor session is cleared through doLogout before the login screen
						// opens, so the new account does not start from the visitor's saved
						// selection or missions flags.
						doLogout(MainActivity.this, getHelper());
						Intent intent = new Intent(MainActivity.this, LoginActivity.class);
						startActivity(intent);
						finish();
					}
				});

	        	Button btnSignUp = (Button)findViewById(R.id.btn_signup);
	        	btnSignUp.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						doLogout(MainActivity.this, getHelper());
						Intent intent = new Intent(MainActivity.this, SignUpActivity.class);
						startActivity(intent);
						finish();
					}
				});
	        	
	        } else {
	        	viewVisitorLogin.setVisibility(View.INVISIBLE);
	        }
	        
	        Button btnScan = (Button)findViewById(R.id.btn_scan);
	        btnScan.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					sendEvent("list management", "intend to add item from settings", "android");
					Intent intent = new Intent(MainActivity.this, ScannerActivity.class);
					intent.putExtra("scannerMode", true);
					startActivityForResult(intent, REQUEST_SCANNER);
	        		mDrawerLayout.closeDrawer(mDrawer);
				}
			});
	        
	        // Either rewards broadcast rebuilds the toggle badge and the rows, so a change to the
	        // balance updates the icon and can add or remove the rewards row.
	        IntentFilter filter = new IntentFilter();
	        filter.addAction("com.weldevex.shoppingscout.ACTION_REWARDS_CHANGED");
	        filter.addAction("com.weldevex.shoppingscout.ACTION_REWARDS_USER_CHANGED");
			
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {	
					updateSidebarToggleBadge();
					refreshSidebarItems();
				}
			};
			registerReceiver(receiver, filter);
			
			// Reopens the item stored by saveSelectedItem, or ITEM_LISTS when nothing was saved or
			// doLogout has reset it.
			selectDrawerItem(Config.getPreferences(this).getInt("mainActivitySelectedItem", ITEM_LISTS));
		}
	}
	
	/**
	 * Rebuilt in a fixed order: lists, stores, missions, rewards if enabled, then settings.
	 * Settings therefore sits at position 4 with rewards and at position 3 without.
	 */
	private void refreshSidebarItems() {
		sideBarItems.clear();
        sideBarItems.add(ITEM_LISTS);
        sideBarItems.add(ITEM_STORES);
        sideBarItems.add(ITEM_MISSIONS);
		if (Config.isRewardsEnabled(this)) {
        	sideBarItems.add(ITEM_REWARDS);
		}
        sideBarItems.add(ITEM_SETTINGS);
        mAdapter.notifyDataSetChanged();
	}
	
	private void refreshSidebarContent() {
        // Visitors get a fixed greeting and the default photo. Otherwise the names come
        // upper-cased from the logged user, which must be non-null on this branch.
        if (User.isVisitorLogged()) {
	        tvFirstName.setText("WELCOME");
	        tvLastName.setText("VISITOR");
	        ivProfilePhoto.setImageResource(R.drawable.profile_no_photo);
	        
        } else {
	        tvFirstName.setText(User.getLoggedUser().getFirstName().toUpperCase());
	        tvLastName.setText(User.getLoggedUser().getLastName().toUpperCase());
	        User.getLoggedUser().displayImage(ivProfilePhoto);
        }
	}
	
	private void updateSidebarToggleBadge() {
		
		// The layout is inflated without a parent only so it can be drawn into a bitmap for the
		// toggle icon. The badge is a picture, so it changes only when this method runs again.
		RelativeLayout buttonView = (RelativeLayout)getLayoutInflater().inflate(R.layout.view_sidebar_button, null);
		buttonView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		TextView tvBadge = (TextView)buttonView.findViewById(R.id.tv_badge);
		
		MyUtils.setViewBackgroundDrawable(tvBadge, MyUtils.getRoundedBackground(this, getResources().getColor(R.color.orange), 8, 8, 8, 8));
		
		tvBadge.setText(Integer.toString(SessionM.getInstance().getUser().getPointBalance()));
		
		// The badge is shown only when rewards are enabled and the balance is above zero. A
		// balance of 0 hides it, even though its text is still set.
		if (Config.isRewardsEnabled(this) && SessionM.getInstance().getUser().getPointBalance() > 0) {
			tvBadge.setVisibility(View.VISIBLE);
		} else {
			tvBadge.setVisibility(View.INVISIBLE);
		}
		
		Bitmap bitmap = MyUtils.getBitmapFromView(buttonView);
		
		// ActionBarDrawerToggle ties together the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new SherlockActionBarDrawerToggle(this, 	/* host Activity */
                mDrawerLayout, 			/* DrawerLayout object */
                getResources().getDrawable(R.drawable.sidebar_icon), 				/* nav drawer icon to replace 'Up' caret */
                R.string.drawer_open, 	/* "open drawer" description */
                R.string.drawer_close 	/* "close drawer" description */
                ) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
            	supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
            	supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            	// Opening the drawer is logged as a settings event.
            	sendEvent("account management", "settings", "android from my lists");
            }
        };
        
        // Each call builds a new toggle and makes it the drawer listener, replacing the one from
        // the previous call; this is how the receiver swaps in a new icon.
        mDrawerToggle.setDrawerImage(new BitmapDrawable(getResources(), bitmap));
        
        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        
		// Draws the icon for the drawer's current open or closed state.
		mDrawerToggle.syncState();
	}
	
    @Override
	protected void onResume() {
		super.onResume();
		// Refreshes the user's data and sends the prices left unsent, without the sync overlay.
		// synchronize itself skips this with no user, during a sync and within 120 s of the last.
		SSSynchronizer.synchronize(getApplicationContext(), false);
	}
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
    		Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
		// Edit profile and scan both close the drawer when they are launched. On return, the
		// drawer is reopened after 300 ms; for edit profile, the header is refreshed only when the
		// result is RESULT_OK.
		if (requestCode == REQUEST_EDIT_PROFILE) {
	    	
	    	// reopen the sidebar
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					
					if (!mDrawerLayout.isDrawerOpen(mDrawer)) {
						mDrawerLayout.openDrawer(mDrawer);
					}
					
					if (resultCode == Activity.RESULT_OK) {
				        refreshSidebarContent();
					}				
				}
			}, 300);
			
		} else if (requestCode == REQUEST_MISSIONS_HELP) {
			// Only RESULT_OK from the help screen selects missions; any other result keeps the
			// current item.
			if (resultCode == Activity.RESULT_OK) {
				selectDrawerItem(ITEM_MISSIONS);
			}
		} else if (requestCode == REQUEST_SCANNER) {
	    	
	    	// reopen the sidebar
			
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					
					if (!mDrawerLayout.isDrawerOpen(mDrawer)) {
						mDrawerLayout.openDrawer(mDrawer);
					}
				}
			}, 300);
		}
    }
	
    protected void logout() {
		
		// Only the YES button runs the logout. Cancel has a null listener, so it just dismisses
		// the dialog.
		MyAlertDialog.showDialog(this, MyAlertDialogType.SARA, "Logout", "Are you sure you want to logout?", "YES", "Cancel", 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					sendEvent("click-through", "log-out", "android");
					FlurryAgent.logEvent("Log out button");
					
					// State is cleared first, then login is shown, and this activity finishes so
					// Back cannot return to it.
					doLogout(MainActivity.this, getHelper());
				
					Intent intent = new Intent(MainActivity.this, LoginActivity.class);
					startActivity(intent);
					finish();
				}
			}, null);
	}
	
	/**
	 * Shared cleanup for the logout button and the visitor sign-in buttons. dbHelper is passed
	 * through to User.setLoggedUser to clear the stored user.
	 */
	public static void doLogout(Activity context, SSDatabaseHelper dbHelper) {
		
		// Resets the saved item so the next login opens My Lists.
		saveSelectedItem(context, ITEM_LISTS);
		
		SSSynchronizer.stopSync(context.getApplicationContext());

		SSLocationManager.getInstance().clear();
		StoresAvailableFragment.setLastCameraPosition(null);
		
		// Clearing both flags makes the missions help show again for the next user.
		Config.savePreference(context, "missionsSubmitted", false);
		Config.savePreference(context, "missionsHelpDisplayed", false);
		
        User.setLoggedUser(dbHelper, null);
        
        // The Facebook session is closed and its token cleared only when one is active.
        if (Session.getActiveSession() != null) {
			Session.getActiveSession().closeAndClearTokenInformation();
        }
	}
	
	/**
	 * Passes true to synchronize, unlike onResume's false. Push registration uses the user id at
	 * this moment and is skipped when no user is logged in.
	 */
	public static void startAndSynchronize(final Context context) {
		context.startActivity(new Intent(context, MainActivity.class));
		SSSynchronizer.synchronize(context.getApplicationContext(), true);

		if (User.getLoggedUser() != null) {
			registerPush(context.getApplicationContext(), User.getLoggedUser().getId());
		}
	}
	
	private static void registerPush(final Context context, final long userId) {
        
    	// The GCM registration and the SNS call both block on the network, so they run on a new
    	// thread. Nothing is posted back to the UI thread.
    	Thread thread = new Thread(new Runnable() {
    		public void run() {
    			
    			// Obtain an instance of the service
    			String token = null;
    			try {
    				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

    				// Get the device's registration token
    				token = gcm.register("YOUR_GCM_SENDER_ID");
    				Logger.logD("GCM token: " + token);
    			} catch (IOException e) {
    				Logger.logE("GCM register error: " + e.getMessage(), e);
    			}
    			
    			// The token stays null after an IOException, which ends the chain here.
    			if (token != null) {
    				createAmazonEndpoint(context, token, userId);
    			}
    		}
    	});
    	
    	thread.start();
    }
	
	/**
	 * Creates an SNS platform endpoint for the token, with the user id as custom data, then hands
	 * the returned endpoint ARN to the app server. Any exception here, including one from
	 * addEndpointOnServer, is only logged.
	 */
	private static void createAmazonEndpoint(final Context context, final String token, final long userId) {
		
		try {
			AWSCredentials awsCredentials = new BasicAWSCredentials("YOUR_AWS_ACCESS_KEY_ID", "YOUR_AWS_SECRET_KEY"); 						
			AmazonSNSClient client = new AmazonSNSClient(awsCredentials);
			// The region is fixed and must match the region of the platform application ARN.
			client.setRegion(Region.getRegion(Regions.US_EAST_1));

			CreatePlatformEndpointRequest request = new CreatePlatformEndpointRequest();
			request.setToken(token);
			request.setPlatformApplicationArn("YOUR_PLATFORM_APPLICATION_ARN");
			request.setCustomUserData(Long.toString(userId));
			
			// Create a new endpoint and register the amazon device token.
			CreatePlatformEndpointResult result = client.createPlatformEndpoint(request); 
			Logger.logD("Amazon result: " + result);
			
			addEndpointOnServer(context, token, result.getEndpointArn(), userId);
			
		} catch (Exception e) {
			Logger.logE("Amazon register error: " + e.getMessage(), e);
		}
	}
	
	private static void addEndpointOnServer(final Context context, final String token, final String arn, final long userId) {

		// The request is sent only when the token and the ARN are both non-null and non-empty;
		// otherwise nothing happens.
		if (token != null && arn != null && token.length() > 0 && arn.length() > 0) {
			
			SSRequest request = new SSRequest("v2/sns/addEndpoint", SSRequestMethod.GET);
			// The id is the userId passed to registerPush, so the endpoint stays with the user who
			// was logged in when registration began.
			request.addParam("userId", userId);
			request.addParam("token", token);
			request.addParam("arn", arn);
			request.addParam("platform", "ANDROID");
			request.addParam("type", "PROD");
			request.exec();
		}
	}
	
	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes configuration changes, such as a rotation, to the toggle so its icon stays in
        // step.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	
    	boolean handled;
    	
    	// The home icon toggles the drawer either way, and all other items go to the superclass.
    	if (item.getItemId() == android.R.id.home) {
    		
    		// The home action opens or closes the drawer
    		if (mDrawerLayout.isDrawerOpen(mDrawer)) {
				mDrawerLayout.closeDrawer(mDrawer);
			} else {
				mDrawerLayout.openDrawer(mDrawer);
			}
    		
            handled = true;
            
        } else {
        	
    		handled = super.onOptionsItemSelected(item);
        }
    	
    	return handled;
	}

	/**
	 * Rows are read straight from sideBarItems. getItem returns null and getItemId returns 0
	 * because the click listener maps positions itself.
	 */
	private class SidebarAdapter extends BaseAdapter {
    	
    	@Override
    	public int getCount() {
    		return sideBarItems.size();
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
    	@SuppressLint("ViewHolder")
    	public View getView(int position, View convertView, ViewGroup parent) {
    		
    		// A new row is inflated on every call and convertView is not reused, so each row
    		// reflects the current selection and balance.
    		LinearLayout view = (LinearLayout)((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_sidebar, null);
    		
    		int item = sideBarItems.get(position);
    		
    		TextView tvItem = (TextView)view.findViewById(R.id.tv_item);
    		tvItem.setText(getTitle(item).toUpperCase());
    		
    		ImageView ivIcon = (ImageView)view.findViewById(R.id.iv_icon);
    		ImageView ivArrow = (ImageView)view.findViewById(R.id.iv_arrow);
    		
    		TextView tvBadge = (TextView)view.findViewById(R.id.tv_badge);
    		// The rewards row always shows the balance, including 0, unlike the toggle badge.
    		if (item == ITEM_REWARDS) {
        		tvBadge.setVisibility(View.VISIBLE);
        		MyUtils.setViewBackgroundDrawable(tvBadge, MyUtils.getRoundedBackground(MainActivity.this, getResources().getColor(R.color.orange), 12, 12, 12, 12));
        		tvBadge.setText(Integer.toString(SessionM.getInstance().getUser().getPointBalance()));
    		} else {
    			tvBadge.setVisibility(View.GONE);
    		}
    		
    		// The selected row gets a white background, the highlighted icon and arrow, and light
    		// blue text. Rewards text stays orange in both states.
    		if (item == selectedSidebarItem) {
    			ivIcon.setImageResource(getIconHighlighted(item));
    			ivArrow.setImageResource(R.drawable.profile_arrow_highlighted);
    			if (item == ITEM_REWARDS) {
    				tvItem.setTextColor(getResources().getColor(R.color.orange));
    			} else {
    				tvItem.setTextColor(getResources().getColor(R.color.light_blue));
    			}
    			view.setBackgroundColor(Color.WHITE);
    		} else {
    			ivIcon.setImageResource(getIcon(item));
    			ivArrow.setImageResource(R.drawable.profile_arrow);
    			view.setBackgroundColor(getResources().getColor(R.color.light_gray));
    			if (item == ITEM_REWARDS) {
    				tvItem.setTextColor(getResources().getColor(R.color.orange));
    			} else {
    				tvItem.setTextColor(Color.BLACK);
    			}
    		}
    		
    		return view;
    	}
	}
	
    /**
     * The lists and settings fragments are cached between selections; stores, missions and rewards
     * get a new instance each time.
     */
    private ShoppingListsFragment getListsFragment() {
    	// Created on first use and reused until onLowMemory clears it.
    	if (listsFragment == null) {
    		listsFragment = new ShoppingListsFragment();
    	}
    	
    	return listsFragment;
    }
    
    private SettingsFragment getSettingsFragment() {
    	if (settingsFragment == null) {
    		settingsFragment = new SettingsFragment();
    	}
    	return settingsFragment;
    }
    
    /** Swaps fragments in the main content view */
    protected void selectDrawerItem(int item) {
    	
    	// Highlight the selected item, update the title, and close the drawer
    	selectedSidebarItem = item;
    	// The item is saved right away, so the next onCreate reopens it even if no fragment is
    	// found below.
    	saveSelectedItem(this, item);
    	
    	// Create the fragment for the selected item
    	if (item == ITEM_LISTS) {
    		currentFragment = getListsFragment();
    	} else if (item == ITEM_STORES) {
    		currentFragment = new StoresFragment();
    	} else if (item == ITEM_SETTINGS) {
    		currentFragment = getSettingsFragment();
    	} else if (item == ITEM_REWARDS) {
    		currentFragment = new RewardsFragment();
    	} else if (item == ITEM_MISSIONS) {
    		// Missions shows the dashboard once missionsSubmitted is set, and the missions
    		// fragment otherwise. doLogout clears that flag.
    		if (Config.getPreferences(this).getBoolean("missionsSubmitted", false)) {
    			currentFragment = new MissionsDashboardFragment();
    		} else {
    			currentFragment = new MissionsFragment();
    		}
    	}
    	
		// On a first call with an id that matches no branch, currentFragment stays null and the
		// screen does not change.
		if (currentFragment != null) {
			
	        // Insert the fragment by replacing any existing fragment
	        FragmentManager fragmentManager = getSupportFragmentManager();
	        // replace removes whatever fragment is in content_frame, and commit schedules the
	        // swap.
	        fragmentManager.beginTransaction()
	                       .replace(R.id.content_frame, currentFragment)
	                       .commit();
	
	        // Update selected item and title, then close the drawer
	        mAdapter.notifyDataSetChanged();
	        
	        // The title comes from getTitle. The adapter refresh just above redraws the highlight
	        // for the new selectedSidebarItem.
	        setTitle(getTitle(item));
	        mDrawerLayout.closeDrawer(mDrawer);
		}
    }
    
    @Override
    public void onLowMemory() {
    	super.onLowMemory();
    	// Dropping the cached fragments means the next selection of lists or settings creates a
    	// new instance.
    	listsFragment = null;
    	settingsFragment = null;
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// receiver is null when onCreate took the no-user path.
    	if (receiver != null) {
            unregisterReceiver(receiver);
    	}
    }
    
    private static void saveSelectedItem(Context context, int item) {
    	// This is the key that onCreate reads back to restore the selection.
    	Config.savePreference(context, "mainActivitySelectedItem", item);
    }
    
    /**
     * The default branch covers ITEM_LISTS and any other id.
     */
    private String getTitle(int item) {
    	
    	String title;
    	
    	switch (item) {
    	
    	case ITEM_STORES:
    		title = "My Stores";
    		break;
    	case ITEM_REWARDS:
    		title = "My Rewards";
    		break;
    	case ITEM_SETTINGS:
    		title = "Settings";
    		break;
    	case ITEM_MISSIONS:
    		title = "My Missions";
    		break;
    	default:
    		title = "My Lists";
    	}
    	
    	return title;
    }
    
    private int getIcon(int item) {
    	
    	int iconRes;
    	
    	switch (item) {
    	
    	case ITEM_STORES:
    		iconRes = R.drawable.stores_icon;
    		break;
    	case ITEM_REWARDS:
    		iconRes = R.drawable.rewards;
    		break;
    	case ITEM_SETTINGS:
    		iconRes = R.drawable.settings_icon;
    		break;
    	case ITEM_MISSIONS:
    		iconRes = R.drawable.mission_icon;
    		break;
    	default:
    		iconRes = R.drawable.lists_icon;
    	}
    	
    	return iconRes;
    }
    
    private int getIconHighlighted(int item) {
    	
    	int iconRes;
    	
    	switch (item) {
    	
    	case ITEM_STORES:
    		iconRes = R.drawable.stores_icon_highlighted;
    		break;
    	case ITEM_REWARDS:
    		// Rewards and settings have no highlighted variant, so they use the same drawables as
    		// getIcon.
    		iconRes = R.drawable.rewards;
    		break;
    	case ITEM_SETTINGS:
    		iconRes = R.drawable.settings_icon;
    		break;
    	case ITEM_MISSIONS:
    		iconRes = R.drawable.mission_icon_highlighted;
    		break;
    	default:
    		iconRes = R.drawable.lists_icon_highlighted;
    	}
    	
    	return iconRes;
    }
}
