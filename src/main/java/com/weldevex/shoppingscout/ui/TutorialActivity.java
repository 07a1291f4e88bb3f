/*
 * Shows a four-page swipeable walkthrough and leads the user to log in or sign up. Each page is
 * inflated from one layout, and its background, image, title and description are picked by page
 * index; a row of dot indicators is redrawn on every page switch. The login button, the
 * layout_login_fb view and the sign-up button each open their screen, then record that the
 * tutorial was shown, log an action and close. The close icon only closes. Which of these controls
 * are visible depends on whether a user is logged in.
 */
package com.weldevex.shoppingscout.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.shoppingscout.Config;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.components.HorizontalPager;
import com.weldevex.shoppingscout.model.entity.User;
import com.weldevex.shoppingscout.ui.user.LoginActivity;
import com.weldevex.shoppingscout.ui.user.SignUpActivity;

public class TutorialActivity extends SSActivity {

	/**
	 * Indexed in parallel with descriptions by page index 0 to 3, so both arrays need at least
	 * four entries for the page loop below.
	 */
	private static final String[] titles = new String[]{ "Save Money. Make Money.", "Enjoy Personalized Shopping.", "Community-Powered", "Earn Rewards for Shopping" };
	private static final String[] descriptions = new String[] { 
			"Get rewarded while you shop?! Join the new shopping revolution. Our growing community of Scouts earn mPOINTS by updating prices in-store, and save money by finding the best deals in town.",
			"Thanks to Sara, your intelligent personal shopper, your Smart List finds the best and most relevant deals for you.",
			"Join the growing community of ShoppingScout shoppers who are helping each other save by updating products and prices.",
			"Use ShoppingScout to manage your family's grocery shopping and collect mPOINTS, redeemable for gift cards and more." };
	private HorizontalPager pager;
	private Button btnLogin;
	private View viewLoginFB;
	private Button btnSignUp;
	private ImageView ivClose;
	private View layoutButtons;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		
		pager = (HorizontalPager)findViewById(R.id.pager);
		
		// BUTTONS
		btnLogin = (Button)findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(TutorialActivity.this, LoginActivity.class));
				doFinish();
			}
		});
		viewLoginFB = findViewById(R.id.layout_login_fb);
		viewLoginFB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(TutorialActivity.this, LoginActivity.class));
				doFinish();
			}
		});
		btnSignUp = (Button)findViewById(R.id.btn_sign_up);
		btnSignUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(TutorialActivity.this, SignUpActivity.class));
				doFinish();
			}
		});
		ivClose = (ImageView) findViewById(R.id.iv_close);
		ivClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		layoutButtons = findViewById(R.id.layout_buttons);
		
		// A logged-out user gets no close icon and has to choose one of the account buttons. A
		// logged-in user sees the close icon but not the buttons.
		if(User.getLoggedUser() == null) {
			ivClose.setVisibility(View.GONE);
		} else {
			layoutButtons.setVisibility(View.GONE);
		}
		
		for(int i = 0; i <= 3; i++) {
			LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.view_tutorial, null);
			// Resources are looked up by name with a 1-based suffix: page i=0 uses wbackground1
			// and i=3 uses wbackground4. getIdentifier returns 0 when no drawable has that name.
			layout.setBackgroundResource(getResources().getIdentifier("wbackground"+Integer.toString(i+1), "drawable", getPackageName()));
			
			ImageView ivImage = (ImageView) layout.findViewById(R.id.iv_image);
			ivImage.setImageResource(getResources().getIdentifier("wimage"+Integer.toString(i+1), "drawable", getPackageName()));
			
			TextView tvTitle = (TextView) layout.findViewById(R.id.tv_title);
			tvTitle.setText(titles[i]);
			
			TextView tvDescription = (TextView) layout.findViewById(R.id.tv_description);
			tvDescription.setText(descriptions[i]);
			
			pager.addView(layout);
		}
		
		final HorizontalPager.OnScreenSwitchListener switchListener = new HorizontalPager.OnScreenSwitchListener() {
			
			@Override
			public void onScreenSwitched(int screen) {
				for(int i = 0; i <= 3; i++) {
					// Dot ids are 0-based (iv_dot0 to iv_dot3), unlike the 1-based page drawables.
					// They are found in the activity layout, not in the pager pages.
					ImageView ivDot = (ImageView)findViewById(getResources().getIdentifier("iv_dot"+Integer.toString(i), "id", getPackageName()));
					if(i == screen) {
						ivDot.setImageResource(R.drawable.wdotselected);
					} else {
						ivDot.setImageResource(R.drawable.wdot);
					}
				}
			}
		};
		pager.setOnScreenSwitchListener(switchListener);
		// Called directly so that dot 0 is highlighted from the start, before the pager reports
		// any switch.
		switchListener.onScreenSwitched(0);
		pager.setCurrentScreen(0, false);
	}
	
	/**
	 * Only the three account controls call this, so closing with the icon never stores the
	 * tutorialDisplayed preference.
	 */
	private void doFinish() {
		Config.savePreference(this, "tutorialDisplayed", true);
		logAction("finish_walkthrough");
		finish();
	}
}
