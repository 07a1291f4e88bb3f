/*
 * Runs the sign-up screen, where a user registers by email, continues as a visitor, or switches to
 * the sign-in screen. onCreate sizes the layout and wires the three text fields and the buttons.
 * Signing up goes from signUp, which validates the form, through a location refresh to
 * signUpRequest, which posts the registration. The reply is stored as the logged user and default
 * lists are added. Only then are the main screen started and this activity finished. The sign-up
 * button is disabled during a request and re-enabled when it ends or when any field is edited.
 */
package com.weldevex.shoppingscout.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSFinishListener;
import com.weldevex.shoppingscout.SSLocationManager;
import com.weldevex.shoppingscout.SSRequest;
import com.weldevex.shoppingscout.model.entity.Address;
import com.weldevex.shoppingscout.model.entity.User;
import com.weldevex.shoppingscout.ui.MainActivity;
import com.weldevex.shoppingscout.ui.SSActivity;
import com.weldevex.shoppingscout.ui.WebViewActivity;
import com.weldevex.shoppingscout.utils.MyAlertDialog;
import com.weldevex.shoppingscout.utils.MyProgressDialog;
import com.weldevex.shoppingscout.utils.MyUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.flurry.android.FlurryAgent;

public class SignUpActivity extends SSActivity {
	
	// Interface components
	private EditText editEmail;
	private EditText editPassword;
	private EditText editConfirmPassword;
	private Button btnSignIn;
	private Button btnSignUp;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);
		
		// Dynamically set the height of the login layout
		LinearLayout layoutLogin = (LinearLayout) findViewById(R.id.layout_signup);
		ViewGroup.LayoutParams params = layoutLogin.getLayoutParams();
		// Fills the screen apart from a 20dp margin and the status bar, e.g. a 1920px screen where
		// 20dp is 60px and the status bar is 72px gives 1788px.
		params.height = MyUtils.getScreenHeight(this) - MyUtils.dpToPx(this, 20) - MyUtils.getStatusBarHeight(this);
		layoutLogin.setLayoutParams(params);
		
		setupScrollViewForKeyboard(R.id.scrollview);
		
		// Email
		editEmail = (EditText)findViewById(R.id.edit_email);
		// An edit in any of the three fields re-enables the sign-up button, so a user can retry
		// after correcting input.
		editEmail.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) { enableSignUp(); }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void afterTextChanged(Editable s) { }
		});

		// Password
		editPassword = (EditText)findViewById(R.id.edit_password);
		editPassword.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) { enableSignUp(); }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void afterTextChanged(Editable s) { }
		});
		
		// Confirm Password
		editConfirmPassword = (EditText)findViewById(R.id.edit_confirm_password);
		editConfirmPassword.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) { enableSignUp(); }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void afterTextChanged(Editable s) { }
		});
		
		// Sign In button
		btnSignIn = (Button)findViewById(R.id.btn_signin);
		btnSignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signIn();
			}
		});
		
		// Sign Up button
		btnSignUp = (Button)findViewById(R.id.btn_signup);
		btnSignUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signUp();
			}
		});
		
		// Skip the signup
		Button btnSkip = (Button)findViewById(R.id.btn_skip);
		btnSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyProgressDialog.show(SignUpActivity.this, "Loading...");
				sendEvent("click-through", "visitor", "android");
				
				// Start a sign in visitor etc
				User.signInVisitor(SignUpActivity.this, getHelper(), new SSFinishListener() {
					public void onFinish(boolean result, String errorMessage) {
						MyProgressDialog.hide();
						if (result) {
							logAction("skip_registration");
							MainActivity.startAndSynchronize(SignUpActivity.this);
							SignUpActivity.this.finish();
						} else {
							MyAlertDialog.showMessage(SignUpActivity.this, MyAlertDialog.MyAlertDialogType.WARNING, "Error", errorMessage);
						}
					}	
				});
			}
		});
		
		// Privacy clicked
		TextView tvPrivacy = (TextView)findViewById(R.id.tv_privacy);
		tvPrivacy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens a page bundled in the app's assets through WebViewActivity, passing the
				// title and URL as extras; the terms link below works the same way.
				Intent i = new Intent(SignUpActivity.this, WebViewActivity.class );
				i.putExtra("title", "Privacy Policy");
				i.putExtra("url", "file:///android_asset/privacy.html");
				startActivity(i);
			}
			
		});
		
		// Terms clicked
		TextView tvTerms = (TextView)findViewById(R.id.tv_terms);
		tvTerms.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(SignUpActivity.this, WebViewActivity.class );
				i.putExtra("title", "Terms and Conditions");
				i.putExtra("url", "file:///android_asset/terms.html");
				startActivity(i);
			}
			
		});
		
		// The button starts enabled, since enableSignUp sets it enabled without checking the
		// fields.
		enableSignUp();
	}
	
	
	/**
	 * Checks run in order, and the first that fails shows a warning dialog and sends nothing; the
	 * email format is checked before the passwords are compared.
	 */
	protected void signUp() {
		MyUtils.hideKeyboard(this);
		if (!MyUtils.isValidEmail(editEmail.getText().toString())) {
			MyAlertDialog.showMessage(this, MyAlertDialog.MyAlertDialogType.WARNING, "Error", "Invalid email address");
		} else if (!editPassword.getText().toString().equals(editConfirmPassword.getText().toString())) {
			MyAlertDialog.showMessage(this, MyAlertDialog.MyAlertDialogType.WARNING, "Uh Oh", "The passwords didn't match. Please try that again.");
		} else {
			
			// Disabled so a second tap cannot start a parallel registration; it comes back when
			// the request finishes or when a field changes.
			btnSignUp.setEnabled(false);
			
			// We have to send location data, address too... so lets find them first
			MyProgressDialog.show(SignUpActivity.this, "Signing Up...");
			sendEvent("conversion", "email", "android");
			// The callback ignores the location result and always reads the current address, so
			// registration goes ahead whether or not the location update succeeded.
			SSLocationManager.getInstance().updateCurrentLocation(new SSFinishListener() {
				public void onFinish(boolean result, String errorMessage) {
					Address address = SSLocationManager.getInstance().getCurrentAddress();
					// Do the sign up request
					signUpRequest(address.getAddress1(), address.getCity(), address.getPostalCode(), address.getState());

				}
			});
		}
	}
	
	
	/**
	 * Sends the POST to the register endpoint with the trimmed email and password, empty name and
	 * Facebook fields, and the given address parts; the reply is handled on the main listener.
	 */
	private void signUpRequest(String address, String city, String postalCode, String state) {
		SSRequest request = new SSRequest("register?newsletter=false&source=ANDROID", SSRequest.SSRequestMethod.POST);
		request.addParamString("email", editEmail.getText().toString().trim());
		request.addParamString("password", editPassword.getText().toString().trim());
		request.addParamString("firstName", "");
		request.addParamString("lastName", "");
		request.addParamString("address1", address);
		request.addParamString("city", city);
		request.addParamString("state", state);
		request.addParamString("postalCode", postalCode);
		request.addParamString("latitude", "1.0");
		request.addParamString("longitude", "1.0");
		request.addParamString("facebookUID", "");
		
		// Makes the request parse the response into a User, which is why responseObject can be
		// cast below.
		request.setObjectTypeReference(new TypeReference<User>() {});
		request.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
			public void onFinish(SSRequest aRequest, String responseString, Object responseObject) {
				// The progress dialog is hidden and the button re-enabled before the result is
				// checked, so both branches leave the form usable.
				MyProgressDialog.hide();
				enableSignUp();
				if (aRequest.isOk()) {
					User user = (User)responseObject;
					User.setLoggedUser(getHelper(), user);
					logAction("signup_success");
					FlurryAgent.logEvent("create an account button");

					// Add default lists
					User.addDefaultList(SignUpActivity.this, getHelper(), new SSFinishListener() {
						public void onFinish(boolean result, String errorMessage) {
							if (result) {
								MainActivity.startAndSynchronize(SignUpActivity.this);
								SignUpActivity.this.finish();
							} else {
								MyAlertDialog.showMessage(SignUpActivity.this, MyAlertDialog.MyAlertDialogType.WARNING, "Error", errorMessage);
							}
						}	
					});

				} else {
					MyAlertDialog.showMessage(SignUpActivity.this, MyAlertDialog.MyAlertDialogType.WARNING, "Error", aRequest.getErrorMessage());
				}
			}
		});
		request.exec();
	}
	
	
	
	/**
	 * Replaces this screen with the login screen instead of stacking them, so Back does not lead
	 * back here.
	 */
	protected void signIn() {
		MyUtils.hideKeyboard(this);
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}

	
	/**
	 * Enables the button whatever the fields contain; all checking is left to signUp.
	 */
	private void enableSignUp() {
		btnSignUp.setEnabled(true);
	}
	
}
