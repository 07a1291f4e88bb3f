/*
 * Builds the settings screen as a flat list of rows. onCreate fills items with one category header
 * followed by item rows in display order, and SettingsAdapter renders each row by reading that
 * list by position. onCreateView attaches the adapter and wires four social-profile buttons to
 * open web links. It also maps list clicks back through items to an identifier that starts an
 * email chooser, the tutorial or a bundled HTML page. The rewards and quick-tips rows hold
 * switches whose listeners write preferences through Config. Because onCreate runs before
 * onCreateView, items is filled before the adapter is first asked for rows.
 */
package com.weldevex.shoppingscout.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.weldevex.shoppingscout.Config;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.ui.missions.MissionDetailTipView;
import com.weldevex.shoppingscout.ui.prices.SavingsTipView;
import com.weldevex.shoppingscout.ui.scanner.ScannerTipView;
import com.weldevex.shoppingscout.ui.swap.SwapTipView;
import com.weldevex.shoppingscout.ui.trip.TripMapTipView;
import com.weldevex.shoppingscout.ui.trip.TripTipView;
import com.weldevex.shoppingscout.utils.MyUtils;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends SSFragment {

	/**
	 * Category and item identifiers share one int range, so CATEGORY_ABOUT and ITEM_VERSION are
	 * both 0; SettingItem.isCategory is what tells them apart.
	 */
	private static final int CATEGORY_ABOUT = 0;

	/**
	 * These values only name rows; display order comes from the add calls in onCreate, which is
	 * why QUICKTIPS (6) appears above REWARDS (5).
	 */
	private static final int ITEM_VERSION = 0;
	private static final int ITEM_HOW_IT_WORKS = 1;
	private static final int ITEM_PRIVACY_POLICY = 2;
	private static final int ITEM_TERMS_AND_CONDITIONS = 3;
	private static final int ITEM_FEEDBACK = 4;
	private static final int ITEM_REWARDS = 5;
	private static final int ITEM_QUICKTIPS = 6;

	private ListView listView;
	/**
	 * A row's ListView position is its index here; both getView and the click listener rely on
	 * that one-to-one mapping.
	 */
	private List<SettingItem> items = new ArrayList<SettingItem>();

	private SettingsAdapter adapter;

	public SettingsFragment() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Cleared first so that calling onCreate again on the same instance does not append every
		// row a second time.
		items.clear();
		items.add(new SettingItem(true, CATEGORY_ABOUT));
		items.add(new SettingItem(false, ITEM_VERSION));
		items.add(new SettingItem(false, ITEM_HOW_IT_WORKS));
		items.add(new SettingItem(false, ITEM_PRIVACY_POLICY));
		items.add(new SettingItem(false, ITEM_TERMS_AND_CONDITIONS));
		items.add(new SettingItem(false, ITEM_FEEDBACK));
		items.add(new SettingItem(false, ITEM_QUICKTIPS));
		items.add(new SettingItem(false, ITEM_REWARDS));

		// Created once per fragment instance and reattached each time onCreateView builds a new
		// ListView.
		adapter = new SettingsAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the returned view is attached to container by the fragment
		// machinery, not here.
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_settings, container, false);

		listView = (ListView) layout.findViewById(R.id.listview);
		listView.setAdapter(adapter);

		View btnFb = layout.findViewById(R.id.layout_facebook);
		btnFb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// All four social buttons log the same event name, so analytics cannot tell which
				// network was chosen.
				FlurryAgent.logEvent("Follow us");
				openURL("https://www.facebook.com/exampleapp");
			}
		});

		View btnTwitter = layout.findViewById(R.id.layout_twitter);
		btnTwitter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Follow us");
				openURL("https://twitter.com/exampleapp");
			}
		});

		View btnGoogle = layout.findViewById(R.id.layout_google);
		btnGoogle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Follow us");
				openURL("https://plus.google.com/100000000000000000000");
			}
		});

		View btnPinterest = layout.findViewById(R.id.layout_pinterest);
		btnPinterest.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Follow us");
				openURL("http://www.pinterest.com/exampleapp/");
			}
		});

		// position indexes items directly because the adapter count is items.size() and the
		// ListView has no header views. Rows with no case here do nothing when tapped: the ABOUT
		// header (identifier 0 is not matched), version, quick tips and rewards.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (items.get(position).identifier) {
				case ITEM_FEEDBACK:
					FlurryAgent.logEvent("Contact us");
					Intent intent = new Intent(Intent.ACTION_SEND);
					// The message/rfc822 type limits the chooser to apps that handle email.
					intent.setType("message/rfc822");
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "hello@exampleapp.example" });
					intent.putExtra(Intent.EXTRA_SUBJECT, "");
					intent.putExtra(Intent.EXTRA_TEXT, "");
					// Wrapping the intent in a chooser asks the user which app to use on every
					// tap, instead of using a saved default.
					startActivity(Intent.createChooser(intent, "Send Email"));
					break;

				case ITEM_HOW_IT_WORKS:
					FlurryAgent.logEvent("How it works");
					Intent intentTutorial = new Intent(getSherlockActivity(), TutorialActivity.class);
					startActivity(intentTutorial);
					break;

				case ITEM_PRIVACY_POLICY:
					FlurryAgent.logEvent("Privacy Policy");
					// Opens a page bundled in the app's assets inside WebViewActivity rather than
					// in an external browser.
					openLocalURL("Privacy Policy", "file:///android_asset/privacy.html");
					break;

				case ITEM_TERMS_AND_CONDITIONS:
					FlurryAgent.logEvent("Terms & Conditions");
					openLocalURL("Terms and Conditions", "file:///android_asset/terms.html");
					break;
				}

			}
		});

		return layout;
	}

	/**
	 * Reads versionName of this app's own package and prefixes it with "Version ". If the package
	 * lookup throws NameNotFoundException, the exception is swallowed and the fallback text is
	 * returned.
	 */
	private String getVersion() {
		Context context = getSherlockActivity().getApplicationContext();
		String versionName = "Unknown version";
		try {
			versionName = "Version " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {}

		return versionName;
	}

	/**
	 * ACTION_VIEW with the parsed Uri hands the link to whichever installed app handles that
	 * scheme.
	 */
	private void openURL(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i);
	}

	/**
	 * Passes the screen title and the asset URL to WebViewActivity as the extras "title" and
	 * "url".
	 */
	private void openLocalURL(String title, String url) {
		Intent i = new Intent(getSherlockActivity(), WebViewActivity.class);
		i.putExtra("title", title);
		i.putExtra("url", url);
		startActivity(i);
	}

	/**
	 * Ignores convertView and inflates a fresh row on every getView call. It picks one of three
	 * layouts: category header, rewards row, or simple row.
	 */
	private class SettingsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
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
			SettingItem item = items.get(position);
			LinearLayout layout;

			if (item.isCategory) {
				// Headers reuse the price-category row layout, with its arrow hidden because
				// headers open nothing.
				layout = (LinearLayout) getLayoutInflater(null).inflate(R.layout.item_price_category, null);

				ImageView ivArrow = (ImageView) layout.findViewById(R.id.iv_arrow);
				ivArrow.setVisibility(View.GONE);

				TextView tvCategory = (TextView) layout.findViewById(R.id.tv_category);

				switch (item.identifier) {
				case CATEGORY_ABOUT:
					tvCategory.setText("ABOUT");
					break;
				}
			} else {
				// The rewards switch is built in code and appended to the layout's item_list_front
				// container. Its state is read from Config each time the row is drawn.
				if (item.identifier == ITEM_REWARDS) {
					layout = (LinearLayout) getLayoutInflater(null).inflate(R.layout.item_settings_rewards, null);

					final CompoundButton checkbox = MyUtils.createSwitch(getSherlockActivity());
					checkbox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

					LinearLayout frontLayout = (LinearLayout) layout.findViewById(R.id.item_list_front);
					frontLayout.addView(checkbox);

					// Detach any listener before setting the initial state
					checkbox.setOnCheckedChangeListener(null);
					checkbox.setChecked(Config.isRewardsEnabled(getSherlockActivity()));

					checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// Saves the new state first, then broadcasts ACTION_REWARDS_CHANGED so
							// other components can react. The adapter refresh then redraws rows
							// from the saved value.
							Config.setRewardsEnabled(getSherlockActivity(), isChecked);
							getSherlockActivity().sendBroadcast(new Intent("com.weldevex.shoppingscout.ACTION_REWARDS_CHANGED"));

							adapter.notifyDataSetChanged();
						}
					});
				} else {
					layout = (LinearLayout) getLayoutInflater(null).inflate(R.layout.item_simple, null);

					TextView tvName = (TextView) layout.findViewById(R.id.tv_name);
					ImageView ivArrow = (ImageView) layout.findViewById(R.id.iv_arrow);

					// The arrow is hidden on rows that do not open a screen of their own: version,
					// contact (email chooser) and quick tips (inline switch).
					switch (item.identifier) {
					case ITEM_VERSION:
						tvName.setText(getVersion());
						ivArrow.setVisibility(View.GONE);
						break;

					case ITEM_HOW_IT_WORKS:
						tvName.setText("How It Works");
						break;

					case ITEM_PRIVACY_POLICY:
						tvName.setText("Privacy Policy");
						break;

					case ITEM_TERMS_AND_CONDITIONS:
						tvName.setText("Terms and Conditions");
						break;

					case ITEM_FEEDBACK:
						tvName.setText("Contact Us");
						ivArrow.setVisibility(View.GONE);
						break;

					case ITEM_QUICKTIPS:
						tvName.setText("Quick Tips");
						ivArrow.setVisibility(View.GONE);

						// Each tip's "disabled" flag is stored under its class name, the same key
						// TipView writes when a tip is closed with "don't show" ticked.
						boolean savingsTipDisabled = Config.getPreferences(getSherlockActivity()).getBoolean(SavingsTipView.class.getName(), false);
						boolean swapTipDisabled = Config.getPreferences(getSherlockActivity()).getBoolean(SwapTipView.class.getName(), false);
						boolean missionTipDisabled = Config.getPreferences(getSherlockActivity()).getBoolean(MissionDetailTipView.class.getName(), false);
						boolean scannerTipDisabled = Config.getPreferences(getSherlockActivity()).getBoolean(ScannerTipView.class.getName(), false);
						boolean tripTipDisabled = Config.getPreferences(getSherlockActivity()).getBoolean(TripTipView.class.getName(), false);
						boolean tripMapTipDisabled = Config.getPreferences(getSherlockActivity()).getBoolean(TripMapTipView.class.getName(), false);

						CompoundButton qtSwitch = MyUtils.createSwitch(getSherlockActivity());
						// The switch reads as on only when none of the six tips is disabled. For
						// example, if only ScannerTipView's flag is true, the switch shows off.
						qtSwitch.setChecked(!savingsTipDisabled && !swapTipDisabled && !missionTipDisabled && !scannerTipDisabled && !tripTipDisabled
								&& !tripMapTipDisabled);
						// The listener is attached after setChecked, so setting the initial state
						// writes nothing. Toggling writes !isChecked to all six keys: switching on
						// re-enables every tip, and switching off disables them all.
						qtSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								Config.savePreference(getSherlockActivity(), SavingsTipView.class.getName(), !isChecked);
								Config.savePreference(getSherlockActivity(), SwapTipView.class.getName(), !isChecked);
								Config.savePreference(getSherlockActivity(), MissionDetailTipView.class.getName(), !isChecked);
								Config.savePreference(getSherlockActivity(), ScannerTipView.class.getName(), !isChecked);
								Config.savePreference(getSherlockActivity(), TripTipView.class.getName(), !isChecked);
								Config.savePreference(getSherlockActivity(), TripMapTipView.class.getName(), !isChecked);
							}
						});

						// Appended directly to the row layout, after the name and arrow views.
						layout.addView(qtSwitch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						break;
					}
				}
			}

			return layout;
		}
	}

	/**
	 * A row descriptor: isCategory chooses the header or item layout, and identifier is matched
	 * against the category constants or the item constants accordingly.
	 */
	public class SettingItem {

		public boolean isCategory = false;
		public int identifier = -1;

		public SettingItem(boolean isCategory, int identifier) {
			this.isCategory = isCategory;
			this.identifier = identifier;
		}
	}
}
