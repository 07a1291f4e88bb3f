/*
 * Presents a sign-in screen offering email/password login, Facebook login, a link to sign-up and a
 * visitor entry, and on success stores the returned user and moves to the main screen. Text
 * watchers keep the sign-in button enabled only while both fields hold non-blank text. A delayed
 * check asks the server whether the typed email exists, setting emailVerified and a tick icon;
 * that flag later decides how a 404 from sign-in is worded. The Facebook path opens a session,
 * fetches the profile, looks the user up by email and Facebook id, and registers a new account
 * when the server answers 404. Each successful path stores the user with User.setLoggedUser,
 * starts MainActivity through startAndSynchronize and finishes this activity.
 */
package com.weldevex.shoppingscout.ui.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSFinishListener;
import com.weldevex.shoppingscout.SSLocationManager;
import com.weldevex.shoppingscout.SSRequest;
import com.weldevex.shoppingscout.SSRequest.SSRequestFinishListener;
import com.weldevex.shoppingscout.SSRequest.SSRequestMethod;
import com.weldevex.shoppingscout.model.entity.Address;
import com.weldevex.shoppingscout.model.entity.User;
import com.weldevex.shoppingscout.ui.MainActivity;
import com.weldevex.shoppingscout.ui.SSActivity;
import com.weldevex.shoppingscout.utils.Logger;
import com.weldevex.shoppingscout.utils.MyAlertDialog;
import com.weldevex.shoppingscout.utils.MyAlertDialog.MyAlertDialogType;
import com.weldevex.shoppingscout.utils.MyProgressDialog;
import com.weldevex.shoppingscout.utils.MyUtils;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.OpenRequest;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LoginActivity extends SSActivity {

	private EditText editEmail;
	private EditText editPassword;
	private Button btnSignIn;
	private Button btnSignUp;
	private Button btnSignInFb;
	/**
	 * Created while the activity is constructed, so it binds to that thread's looper and the
	 * posted verification runnables run there.
	 */
	private Handler emailVerifyHandler = new Handler();
	/**
	 * Holds the last scheduled verification so that the next keystroke can cancel it before it
	 * runs; it stays null until a valid email is first typed.
	 */
	private Runnable emailVerifyRunnable = null;
	/**
	 * Set by checkEmail's server reply, and cleared as soon as the text stops being a valid email;
	 * signIn reads it to choose the 404 message.
	 */
	private boolean emailVerified = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		//screen size
		LinearLayout layoutLogin = (LinearLayout) findViewById(R.id.layout_login);
		ViewGroup.LayoutParams params = layoutLogin.getLayoutParams();
		// For example, a 1920px screen at density 3 with a 75px status bar gives 1920 - 60 - 75 =
		// 1785px. The login layout then fills the visible area below the status bar.
		params.height = MyUtils.getScreenHeight(this) - MyUtils.dpToPx(this, 20.0f) - MyUtils.getStatusBarHeight(this);
		layoutLogin.setLayoutParams(params);
		
		setupScrollViewForKeyboard(R.id.scrollview);		
		
		editEmail = (EditText) findViewById(R.id.edit_email);
		editEmail.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every edit, so each keystroke that leaves a valid email reschedules the
				// server check.
				checkEmail();
				enableSignIn();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		editPassword = (EditText) findViewById(R.id.edit_password);
		editPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				enableSignIn();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		editPassword.setOnKeyListener(new OnKeyListener() {
		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        boolean ret = false;
		        // Only the key-up of Enter signs in, so the down and up events of one press don't
		        // call signIn twice. Returning true consumes the event.
		        if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
		            signIn();
		            ret = true;
		        }
		        return ret;
		    }
		});
		
		btnSignIn = (Button) findViewById(R.id.btn_signin);
		btnSignIn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				signIn();
			}
		});
		
		btnSignUp = (Button) findViewById(R.id.btn_signup);
		btnSignUp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				signUp();
			}
		});
		
		btnSignInFb = (Button) findViewById(R.id.btn_signin_fb);
		btnSignInFb.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				signInFb();
			}
		});
		
		TextView tvSkip = (TextView) findViewById(R.id.tv_skip);
		tvSkip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				signInAsVisitor();
			}
		});

		// Sets the starting button state and tick icon before any typing; with empty fields the
		// button starts disabled.
		enableSignIn();
		checkEmail();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//facebook callback
	    if (Session.getActiveSession() != null) {
	    	Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	    }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Receives each state change of the session opened in signInFb and hands it to
	 * onSessionStateChange.
	 */
	private Session.StatusCallback statusCallback = new Session.StatusCallback() {
		    @Override
		    public void call(final Session session, SessionState state, Exception exception) {
		        onSessionStateChange(session, state, exception);
		    }
	};
	
	/**
	 * An opened session leads to a profile request, and a closed one is only logged. An exception
	 * hides the progress dialog, shows the message and clears the token, so the next tap opens a
	 * new session.
	 */
	private void onSessionStateChange(final Session session, SessionState state, Exception exception) {
        if (exception == null) {
            if (state.isOpened()) {
                Logger.logD("FB logged in");

                // make request to the /me API
                Request.newMeRequest(session, new Request.GraphUserCallback() {
                
                	// callback after Graph API response with user object
                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                    	// A profile error is handled the same way as a session exception, and the
                    	// cached token is cleared as well.
                    	if (response.getError() != null) {
                    		MyProgressDialog.hide();
                    		Logger.logE("Facebook error: " + response.getError().getErrorMessage());
            				MyAlertDialog.showMessage(LoginActivity.this, MyAlertDialogType.WARNING, "Facebook error", response.getError().getErrorMessage());
            				session.closeAndClearTokenInformation();
            			} else {
            				signInWithFbData(user);
            			}
                    }
                }).executeAsync();
            } else if (state.isClosed()) {
            	Logger.logD("FB Logged out");
            }
        } else {
    		MyProgressDialog.hide();
			Logger.logE("Facebook error", exception);
			MyAlertDialog.showMessage(this, MyAlertDialogType.WARNING, "Facebook error", exception.getMessage());
			session.closeAndClearTokenInformation();
        }
	}
	
	/**
	 * The email property is only present when the "email" permission was granted; without it the
	 * flow stops with a generic error. Otherwise the server is asked for an account matching the
	 * email and Facebook id, sent with an empty password.
	 */
	private void signInWithFbData(final GraphUser user) {
		if (user == null || user.getProperty("email") == null) {
    		MyProgressDialog.hide();
			MyAlertDialog.showMessage(this, MyAlertDialogType.WARNING, "Facebook error", "Error during facebook login!");
			return;
		}		

		SSRequest request = new SSRequest("users/getUserByEmailFbId", SSRequestMethod.POST);
		request.addParamString("email", user.getProperty("email").toString());
		request.addParamString("password", "");
		request.addParamString("source", "MOBILE");
		request.addParamString("referer", "false");
		request.addParamString("facebookUID", user.getId());
		request.setObjectTypeReference(new TypeReference<User>(){});
		request.setFinishMainListener(new SSRequestFinishListener() {
			@Override
			public void onFinish(SSRequest aRequest, String responseString, Object responseObject) {
				// A 404 means no matching account, so the flow goes on to registration. The
				// progress dialog stays shown until registration ends.
				if (aRequest.isOk()) {
					//user found
					User aUser = (User)responseObject;
					User.setLoggedUser(getHelper(), aUser);
					MyProgressDialog.hide();
					sendEvent("click-through", "login", "android");
					logAction("login_facebook");
					FlurryAgent.logEvent("Sign in with Facebook");
					MainActivity.startAndSynchronize(LoginActivity.this);
					finish();
				} else if (aRequest.getResultCode() == 404) {
					//try register with fb data
					registerWithFbData(user);
				} else {
					MyProgressDialog.hide();
					MyAlertDialog.showMessage(LoginActivity.this, MyAlertDialogType.WARNING, "Error", aRequest.getErrorMessage());
					// Any other failure also clears the Facebook session, so a retry starts a new
					// login.
					Session.getActiveSession().closeAndClearTokenInformation();
				}
			}
		});
		request.exec();
	}
	
	/**
	 * Waits for a location update so that the address fields can be filled from the current
	 * address. The callback reads getCurrentAddress without looking at the result flag.
	 */
	private void registerWithFbData(final GraphUser user) {
		//register as new user
		SSLocationManager.getInstance().updateCurrentLocation(new SSFinishListener() {
			@Override
			public void onFinish(boolean result, String errorMessage) {
				Address address = SSLocationManager.getInstance().getCurrentAddress();
				// Registers with the email and Facebook id, sending a blank password and blank
				// names.
				SSRequest request = new SSRequest("register?newsletter=false", SSRequestMethod.POST);
				request.addParamString("email", user.getProperty("email").toString());
				request.addParamString("password", "");
				request.addParamString("address1", address.getAddress1());
				request.addParamString("city", address.getCity());
				request.addParamString("state", address.getState());
				request.addParamString("postalCode", address.getPostalCode());
				request.addParamString("firstName", "");
				request.addParamString("lastName", "");
				request.addParamString("latitude", "1.0");
				request.addParamString("longitude", "1.0");
				request.addParamString("facebookUID", user.getId());
				request.setObjectTypeReference(new TypeReference<User>(){});
				request.setFinishMainListener(new SSRequestFinishListener() {
					@Override
					public void onFinish(SSRequest aRequest, String responseString, Object responseObject) {
						// Hidden before the branch, so both outcomes close the dialog.
						MyProgressDialog.hide();
						if (aRequest.isOk()) {
							//user registered
							User aUser = (User)responseObject;
							User.setLoggedUser(getHelper(), aUser);
							sendEvent("conversion", "mobile", "android");			
							logAction("signup_facebook");
							//go to main activity
							MainActivity.startAndSynchronize(LoginActivity.this);
							finish();
						} else {
							MyAlertDialog.showMessage(LoginActivity.this, MyAlertDialogType.WARNING, "Error", aRequest.getErrorMessage());
						}
					};
				});
					
				request.exec();
			}
		});
	}
	
	/**
	 * Opens SignUpActivity and finishes this one, so pressing back from sign-up doesn't return to
	 * this screen.
	 */
	protected void signUp() {
		MyUtils.hideKeyboard(this);
		sendEvent("click-through", "intent-to-signup", "android");
		startActivity(new Intent(this, SignUpActivity.class));
		finish();
	}
	
	/**
	 * Builds a new session on each tap and makes it the active one, so onActivityResult can pass
	 * results to it, then opens it for reading with the email permission. statusCallback continues
	 * the flow. The progress dialog stays up until the lookup, the registration or an error hides
	 * it.
	 */
	protected void signInFb() {
		MyUtils.hideKeyboard(this);
		MyProgressDialog.show(this, "Signin In...");
		
    	List<String> permissions = new ArrayList<String>();
    	permissions.add("email");    	
    	OpenRequest request = new OpenRequest(this);
    	request.setPermissions(permissions);    	
    	request.setCallback(statusCallback);  
    	Session fbSession = new Session.Builder(this.getApplicationContext())
    						.setApplicationId("YOUR_FACEBOOK_APP_ID")
    						.build();
    	Session.setActiveSession(fbSession);
    	Session.getActiveSession().openForRead(request);
	}
	
	/**
	 * Signs in with no credentials through User.signInVisitor, then opens the main screen, or
	 * shows the returned error message and stays here.
	 */
	private void signInAsVisitor() {
		MyProgressDialog.show(this, "Loading...");
		sendEvent("click-through", "visitor", "android");			
		User.signInVisitor(this, getHelper(), new SSFinishListener() {
			@Override
			public void onFinish(boolean result, String errorMessage) {
				MyProgressDialog.hide();
				if (result) {
					MainActivity.startAndSynchronize(LoginActivity.this);
					finish();
				} else {
					MyAlertDialog.showMessage(LoginActivity.this, MyAlertDialogType.WARNING, "Error", errorMessage);
				}				
			}
		});
	}
	
	protected void signIn() {
		MyUtils.hideKeyboard(this);
		// Stops before any request when the email format is invalid, so the button is not disabled
		// and no progress dialog appears.
		if (!MyUtils.isValidEmail(editEmail.getText().toString())) {
			MyAlertDialog.showMessage(this, MyAlertDialogType.WARNING, "Error", "Invalid email address");
			return;
		}
		// Disabled to block repeat taps while the request runs; enableSignIn in the callback
		// restores it from the field contents.
		btnSignIn.setEnabled(false);
		MyProgressDialog.show(this, "Signing In...");
		sendEvent("click-through", "login", "email-mobile");

		SSRequest request = new SSRequest("users/getUser", SSRequestMethod.POST);
		request.addParamString("email", editEmail.getText().toString().trim());
		// The password is trimmed and then Base64 encoded with the DEFAULT flags, which add a
		// trailing line break. For example, "abc" is sent as "YWJj" followed by a newline.
		request.addParamString("password", Base64.encodeToString(editPassword.getText().toString().trim().getBytes(), Base64.DEFAULT));
		request.addParamString("source", "MOBILE");
		request.addParamString("referer", "false");
		request.setObjectTypeReference(new TypeReference<User>(){});
		request.setFinishMainListener(new SSRequestFinishListener() {
			@Override
			public void onFinish(SSRequest aRequest, String responseString, Object responseObject) {
				MyProgressDialog.hide();
				enableSignIn();
				if (aRequest.isOk()) {
					//user found, login					
					User aUser = (User)responseObject;
					User.setLoggedUser(getHelper(), aUser);
					logAction("login_success");
					FlurryAgent.logEvent("Sign in button");
					MainActivity.startAndSynchronize(LoginActivity.this);
					finish();
				} else if (aRequest.getResultCode() == 404) {
					if (emailVerified) {
						MyAlertDialog.showDialog(LoginActivity.this, MyAlertDialogType.WARNING, "Uh Oh", "The password didn't match that account. Do you want to reset your password?", "Yes", "No",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										resetPassword();
									}
								}
								, null);
					} else {
						MyAlertDialog.showMessage(LoginActivity.this, MyAlertDialogType.WARNING, "Uh oh!", "That email isn't recognized. When it is, it'll be check-marked. Please try again or create a new account.");
					}
				} else {
					MyAlertDialog.showMessage(LoginActivity.this, MyAlertDialogType.WARNING, "Error", aRequest.getErrorMessage());
				}
			}
		});
		request.exec();
	}
	
	/**
	 * Calls the forgot-password endpoint outside the base path with response parsing turned off,
	 * then parses the JSON itself. Success is reported only when "result" equals "success".
	 */
	private void resetPassword() {
		MyProgressDialog.show(this, "Processing...");
		SSRequest request = new SSRequest("forgotPassword/sendEmail.json");
		request.setAddBasePath(false);
		request.setParseResponse(false);
		request.addParamString("email", editEmail.getText().toString().trim());
		request.setFinishMainListener(new SSRequestFinishListener() {
			@Override
			public void onFinish(SSRequest aRequest, String responseString,	Object responseObject) {
				MyProgressDialog.hide();
				if (aRequest.isOk()) {
					// A body that doesn't parse is reported as a connection problem, even though
					// the request itself returned OK.
					Map<String, Object> map = SSRequest.parseJSON(responseString);
					if (map != null) {
						if (map.get("result").equals("success")) {
							MyAlertDialog.showMessage(LoginActivity.this, MyAlertDialogType.INFO, "Confirmation", "Your temporary password has been emailed on your registered email address.");	
						} else {
							MyAlertDialog.showMessage(LoginActivity.this, MyAlertDialogType.WARNING, "Error", "Could not reset password. Your email is not registered in our database.");
						}
					} else {
						MyAlertDialog.showMessage(LoginActivity.this, MyAlertDialogType.WARNING, "Error", "A problem occured when communicating with server. Please check your internet connection and try again.");
					}
				} else {
					MyAlertDialog.showMessage(LoginActivity.this, MyAlertDialogType.WARNING, "Error", aRequest.getErrorMessage());
				}
			}
		});
		request.exec();
	}
	
	/**
	 * Text that is only whitespace counts as empty; for example "  " trims to length 0 and keeps
	 * the button disabled.
	 */
	private void enableSignIn() {
		btnSignIn.setEnabled(
				editEmail.getText().toString().trim().length() > 0 
				&& editPassword.getText().toString().trim().length() > 0
				);
	}
	
	/**
	 * Each valid edit cancels the pending check and schedules a new one 500 ms later, so fast
	 * typing sends one request once the user pauses. Text that is not a valid email clears the
	 * tick and the flag at once.
	 */
	private void checkEmail() {
		// Captured as final so that the runnable sends the email as it was when the check was
		// scheduled.
		final String email = editEmail.getText().toString().trim();
		if (MyUtils.isValidEmail(email)) {
			if (emailVerifyRunnable != null) {
				// Cancels only a check that hasn't started yet; requests already sent still report
				// back.
				emailVerifyHandler.removeCallbacks(emailVerifyRunnable);
			}
			emailVerifyRunnable = new Runnable() {
				@Override
				public void run() {
					SSRequest request = new SSRequest("users/verifyEmail");		
					request.addParamString("email", email);
					request.setFinishMainListener(new SSRequestFinishListener() {
						@Override
						public void onFinish(SSRequest aRequest, String responseString, Object responseObject) {
							// Rechecks the live field because the text may have become invalid
							// while the request was in flight. The highlighted tick appears only
							// when both the reply and the current text pass.
							if (aRequest.isOk() && MyUtils.isValidEmail(editEmail.getText().toString().trim())) {
								editEmail.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tick_highlighted, 0);
								emailVerified = true;
							} else {
								editEmail.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tick, 0);
								emailVerified = false;
							}
						}
					});				
					request.exec();
				}
			};
			emailVerifyHandler.postDelayed(emailVerifyRunnable, 500);		
		} else {
			editEmail.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tick, 0);
			emailVerified = false;
		}
	}
}
