/*
 * Lets the logged-in user edit name, address, photo and password, with the fields prefilled from
 * User.getLoggedUser(). A photo from the gallery or camera is turned into a 400x400 thumbnail and
 * held in addedImage. The state is chosen in StatePickerActivity, and every picker result returns
 * through onActivityResult, keyed by request code. Saving first uploads a new photo, if there is
 * one, and only on success calls updateUser. updateUser checks the passwords and sends a new User
 * built from the fields; on server success it copies the values into the logged user and the local
 * database, then finishes with RESULT_OK.
 */
package com.weldevex.shoppingscout.ui.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSFinishListener;
import com.weldevex.shoppingscout.SSImageLoader;
import com.weldevex.shoppingscout.SSRequest;
import com.weldevex.shoppingscout.SSRequest.SSRequestFinishListener;
import com.weldevex.shoppingscout.SSRequest.SSRequestMethod;
import com.weldevex.shoppingscout.model.entity.Address;
import com.weldevex.shoppingscout.model.entity.User;
import com.weldevex.shoppingscout.ui.SSActivity;
import com.weldevex.shoppingscout.utils.Logger;
import com.weldevex.shoppingscout.utils.MyAlertDialog;
import com.weldevex.shoppingscout.utils.MyAlertDialog.MyAlertDialogType;
import com.weldevex.shoppingscout.utils.MyProgressDialog;
import com.weldevex.shoppingscout.utils.MyUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EditProfileActivity extends SSActivity {
	
	/**
	 * Request codes for startActivityForResult. onActivityResult handles PICK_STATE separately and
	 * treats any other OK result as an image, using PICK_IMAGE_FROM_FILE to tell a gallery pick
	 * from a camera capture.
	 */
	private static final int PICK_IMAGE_FROM_FILE = 1;
    private static final int CAPTURE_IMAGE = 2;
    private static final int PICK_STATE = 3;
	
	private Button btnSave;
	private LinearLayout layoutChangePhoto;
	
	private EditText editFirstName;
	private EditText editLastName;
	private EditText editStreet;
	private EditText editCity;
	private EditText editZip;	
	private EditText editState;
	private EditText editNewPassword;
	private EditText editRepeatPassword;
	
	private ImageView ivTick;
	private ImageView ivPhoto;
	/**
	 * addedImage is a new photo not yet uploaded; when it is non-null, save() uploads it first.
	 * capturedImageUri is the file URI the camera writes to. imageUrl is the current photo URL,
	 * and null means no photo.
	 */
	private Bitmap addedImage = null;
	private String capturedImageUri = null;
	private String imageUrl = null;	
	
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_edit_profile);
		setTitle("User Details");
		setupScrollViewForKeyboard(R.id.scrollview);
		
		ivTick = (ImageView) findViewById(R.id.iv_tick);
		ivPhoto = (ImageView) findViewById(R.id.iv_photo);
		
		// A non-null URL means the user already has a photo. Any cached bitmap is shown at once
		// while SSImageLoader fetches the URL, with the placeholder as fallback, and the
		// highlighted tick marks that a photo exists.
		imageUrl = User.getLoggedUser().getImageUrl();
		if (imageUrl != null) {
			if (User.getLoggedUser().getImage() != null) {
				ivPhoto.setImageBitmap(User.getLoggedUser().getImage());
			}
			ivTick.setImageResource(R.drawable.tick_highlighted);			
			SSImageLoader.displayImage(imageUrl, ivPhoto, R.drawable.profile_no_photo);
		}
		else {
			ivTick.setImageResource(R.drawable.tick);
			ivPhoto.setImageResource(R.drawable.profile_no_photo);
		}
		
		layoutChangePhoto = (LinearLayout) findViewById(R.id.btn_change_photo);
		layoutChangePhoto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				addImagePressed();				
			}
		});
		
		editFirstName = (EditText)findViewById(R.id.edit_first_name);
		editFirstName.setText(User.getLoggedUser().getFirstName());
		
		editLastName = (EditText)findViewById(R.id.edit_last_name);
		editLastName.setText(User.getLoggedUser().getLastName());
		
		// Email is shown but not kept in a field, because updateUser sends the logged user's
		// stored email, so edits made here are never sent.
		EditText editEmail = (EditText)findViewById(R.id.edit_email);
		editEmail.setText(User.getLoggedUser().getEmail());
		
		editStreet = (EditText)findViewById(R.id.edit_address);
		editStreet.setText(User.getLoggedUser().getAddress().getAddress1());
		
		editCity = (EditText)findViewById(R.id.edit_city);
		editCity.setText(User.getLoggedUser().getAddress().getCity());
		
		editZip = (EditText)findViewById(R.id.edit_zip);
		editZip.setText(User.getLoggedUser().getAddress().getPostalCode());
		
		editState = (EditText)findViewById(R.id.edit_state);
		editState.setText(User.getLoggedUser().getAddress().getState());
		// Tapping the state field opens the picker with the current value, and the chosen state
		// comes back in onActivityResult under PICK_STATE.
		editState.setOnClickListener(new View.OnClickListener() {			
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EditProfileActivity.this, StatePickerActivity.class);
				intent.putExtra("pickedState", editState.getText().toString());
				startActivityForResult(intent, PICK_STATE);
			}
		});
		
		// The password fields start empty, and leaving both empty passes the checks in updateUser.
		editNewPassword = (EditText)findViewById(R.id.edit_password);
		editRepeatPassword = (EditText)findViewById(R.id.edit_confirm_password);
		
		btnSave = (Button)findViewById(R.id.btn_save);
		btnSave.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				sendEvent("account management", "save profile", "android");
				save();														
			}
		});
		
		// Restores the camera target URI so that a capture result arriving after the activity was
		// recreated can still be read.
		if (savedInstance != null) {
            capturedImageUri = savedInstance.getString("capturedImageUri");
        }
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (capturedImageUri != null) {
            outState.putString("capturedImageUri", capturedImageUri);
        }
    }
	
	/**
	 * Item indexes in the chooser map to actions: 0 camera, 1 gallery, 2 remove. Remove is listed
	 * only when a new or existing photo exists, so index 2 cannot be picked otherwise.
	 */
	private void addImagePressed() {
		MyUtils.hideKeyboard(this);
		
		if (!isFinishing()) {        	
        	List<String> msgs = new ArrayList<String>();
            msgs.add("Camera");
            msgs.add("Gallery");        	
            if (addedImage != null || imageUrl != null) {            	 
            	msgs.add("Remove");
            }
            final ArrayAdapter<String> arr = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, msgs);
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle("Add image");
            b.setAdapter(arr, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (item == 0) {
                    	try {
                    		// The camera writes to the fixed file img.jpg. Its URI is remembered
                    		// before launch so onActivityResult can find it, and a failure to
                    		// create the file is logged with no camera started.
                    		Uri imageCapturedUri = Uri.fromFile(MyUtils.getOutputMediaFile("img.jpg"));
                            capturedImageUri = imageCapturedUri.toString();
	
                            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageCapturedUri);
                            startActivityForResult(Intent.createChooser(cameraIntent, "Complete action using..."), CAPTURE_IMAGE);
                    	}
                    	catch(Exception e) {
                    		Logger.logE("Error during capture image", e);
                    	}
                    } else if (item == 1) { //gallery                                                    	
                    	Intent intent = new Intent();
                    	intent.setType("image/*");
                    	intent.setAction(Intent.ACTION_GET_CONTENT);
                    	startActivityForResult(Intent.createChooser(intent, "Complete action using..."), PICK_IMAGE_FROM_FILE);                    	                
                    } else if (item == 2) {      //remove        
                    	// Removing clears both the pending bitmap and the URL, so a later save
                    	// uploads nothing and sends a null image URL.
                    	ivPhoto.setImageResource(R.drawable.profile_no_photo);
                    	addedImage = null;
                    	ivTick.setImageResource(R.drawable.tick);
                    	imageUrl = null;
                    }
                }
            });
            AlertDialog dlg = b.create();
            dlg.show();            
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored, leaving the current photo and state as they were.
		if (resultCode == RESULT_OK) {
			if (requestCode == PICK_STATE) {
				editState.setText(data.getStringExtra("pickedState"));
			}
			else {
				int imageOrientation = 0;
	        	Uri imageUri = null;
	        	try {	        		
	        		// A gallery pick carries its URI in the Intent. A camera result uses the saved
	        		// capturedImageUri and reads the rotation from img.jpg's path. If neither
	        		// applies, imageUri stays null and nothing changes.
	        		if (requestCode == PICK_IMAGE_FROM_FILE) {
		    			imageUri = data.getData();
		    			imageOrientation = MyUtils.getImageRotationFromUri(this, imageUri);
		    		}
		    		else if (capturedImageUri != null) {
		                imageUri = Uri.parse(capturedImageUri);	
		                imageOrientation = MyUtils.getImageRotationFromPath(MyUtils.getOutputMediaFile("img.jpg").getAbsolutePath());
		            }
		    		
		    		if (imageUri != null) {	    	    				    				    			
		    			// Loads the image scaled, crops its center to 400x400, then rotates it by
		    			// the orientation read earlier, so the shown and uploaded bitmap are
		    			// upright. For example, a 3000x4000 photo becomes a 400x400 center crop.
		    			Bitmap bitmap = MyUtils.createScaledImageFromUri(this, imageUri, 0);
		    			bitmap = ThumbnailUtils.extractThumbnail(bitmap, 400, 400);
		    			addedImage = MyUtils.rotateBitmap(bitmap, imageOrientation);			
		    			
		    			ivPhoto.setImageBitmap(addedImage);
		    			ivTick.setImageResource(R.drawable.tick_highlighted);		    			
		        		
			        	// Clearing the capture URI stops a later result from reusing the same
			        	// file.
			        	capturedImageUri = null;
		    		}
	        	}
	            catch (Exception e) {
	            	MyUtils.showInternalErrorToast();
	        		Logger.logE("Error loading image!", e);
	            }
			}
		}
	}
	
	/**
	 * Only a new bitmap triggers an upload. Otherwise the profile is sent directly with the
	 * current imageUrl, which is either the old URL or null after removal.
	 */
	private void save() {
		if (addedImage != null) {
			uploadImage();
		}
		else {
			updateUser();
		}
	}
	
	/**
	 * The progress dialog stays open through the chained updateUser call on success; both failure
	 * branches hide it and show an alert. The path embeds the user id, so id 42 gives
	 * v2/imageUploader/profile/42/image.
	 */
	private void uploadImage() {
		MyProgressDialog.show(this, "Uploading image...");
		
    	SSRequest req = new SSRequest(String.format("v2/imageUploader/profile/%d/image", User.getLoggedUser().getId()), SSRequestMethod.POST);
    	req.setImage(addedImage);
    	req.setFinishMainListener(new SSRequestFinishListener() {
			
			@Override
			public void onFinish(SSRequest aRequest, String responseString, Object responseObject) {
				if (aRequest.isOk()) {
					// A response that does not parse counts as an upload error even though the
					// request itself succeeded.
					Map<String, Object> json = SSRequest.parseJSON(responseString);		
					if (json != null) {
						// updateUser carries on with the server's URL.
						imageUrl = (String)((Map)json.get("body")).get("url");
						// Caches the uploaded bitmap on the logged user, so onCreate can show it
						// immediately while the URL loads.
						User.getLoggedUser().setImage(addedImage);
						updateUser();
					}
					else {
						MyProgressDialog.hide();
						MyAlertDialog.showMessage(EditProfileActivity.this, MyAlertDialogType.WARNING, "Error", "Error during image upload!");
					}
				}
				else {
					MyProgressDialog.hide();
					MyAlertDialog.showMessage(EditProfileActivity.this, MyAlertDialogType.WARNING, "Error", aRequest.getErrorMessage());
				}
			}
		});
		
    	req.exec();
	}
	
	private void updateUser() {
		MyUtils.hideKeyboard(this);
		// Closes the upload's progress dialog, which a refused password would otherwise leave open.
		MyProgressDialog.hide();
		
		// A non-empty new password needs at least 6 characters, so "abc" is rejected. An empty one
		// passes here but must still equal the repeat field.
		if (editNewPassword.getText().toString().length() > 0 && editNewPassword.getText().toString().length() < 6) {
			MyAlertDialog.showMessage(EditProfileActivity.this, MyAlertDialogType.WARNING, "Error", "Password should be at least 6 letters.");
		}
		else if (!editNewPassword.getText().toString().equals(editRepeatPassword.getText().toString())) {
			MyAlertDialog.showMessage(EditProfileActivity.this, MyAlertDialogType.WARNING, "Error", "Your new password and repeated password do not match.");
		}
		else {
			MyProgressDialog.show(this, "Updating profile...");
			
			final Address newAddress = new Address();
			newAddress.setAddress1(editStreet.getText().toString().trim());
			newAddress.setCity(editCity.getText().toString().trim());
			newAddress.setPostalCode(editZip.getText().toString().trim());
			newAddress.setState(editState.getText().toString().trim());
			
			// The request carries only this screen's fields plus the logged user's id, email and
			// public-profile flag.
			final User newUser = new User();
			newUser.setAddress(newAddress);
			newUser.setId(User.getLoggedUser().getId());
			newUser.setFirstName(editFirstName.getText().toString().trim());
			newUser.setLastName(editLastName.getText().toString().trim());
			newUser.setEmail(User.getLoggedUser().getEmail());
			// Sent with the profile, so it keeps the value mission settings gave it.
			newUser.setPublicProfileYn(User.getLoggedUser().isPublicProfileYn());
			newUser.setImageUrl(imageUrl);
			
			newUser.updateOnServer(editNewPassword.getText().toString(), new SSFinishListener() {
				
				@Override
				public void onFinish(boolean isRequestOk, String error) {				
					MyProgressDialog.hide();
					
					if (isRequestOk) {
						logAction("edit_account");
						
						// The logged user is changed only after the server accepts, so a refused
						// update leaves the in-memory profile untouched.
						User.getLoggedUser().setFirstName(newUser.getFirstName());
						User.getLoggedUser().setLastName(newUser.getLastName());
						User.getLoggedUser().setImageUrl(imageUrl);						
						User.getLoggedUser().getAddress().setAddress1(newAddress.getAddress1());
						User.getLoggedUser().getAddress().setCity(newAddress.getCity());
						User.getLoggedUser().getAddress().setPostalCode(newAddress.getPostalCode());
						User.getLoggedUser().getAddress().setState(newAddress.getState());
						
						// A database error is only logged; the activity still finishes with
						// RESULT_OK because the server already holds the change.
						try {
							getHelper().getUserDao().update(User.getLoggedUser());
							getHelper().getAddressDao().update(User.getLoggedUser().getAddress());
						} catch (SQLException e) {
							Logger.logE("Error updating user", e);
						}						
						
						setResult(RESULT_OK);
						finish();
					}
					else {
						// On failure the screen stays open with the entered values, so the user
						// can correct them and save again.
						MyAlertDialog.showMessage(EditProfileActivity.this, MyAlertDialogType.WARNING, "Error", error);
					}									
				}
			});
		}
	}
}
