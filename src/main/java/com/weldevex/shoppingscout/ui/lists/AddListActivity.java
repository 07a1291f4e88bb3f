/*
 * Creates a new shopping list from a typed name and an optional image. The image comes from the
 * camera or the gallery; it is scaled, cropped to 400x400, rotated and kept in memory. Submitting,
 * by the Enter key or the Add menu item, posts the list to the server. The list is then stored
 * locally under the id the server returns, and its image is uploaded if one was chosen. The new id
 * goes back to the caller as the result extra "shoppingListId". The camera output URI survives
 * instance-state saving, so the photo can still be found if the activity is recreated while the
 * camera is open.
 */
package com.weldevex.shoppingscout.ui.lists;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSFinishListener;
import com.weldevex.shoppingscout.SSRequest;
import com.weldevex.shoppingscout.components.CircleImageView;
import com.weldevex.shoppingscout.model.entity.ShoppingList;
import com.weldevex.shoppingscout.model.entity.User;
import com.weldevex.shoppingscout.ui.SSActivity;
import com.weldevex.shoppingscout.utils.Logger;
import com.weldevex.shoppingscout.utils.MyAlertDialog;
import com.weldevex.shoppingscout.utils.MyDateUtils;
import com.weldevex.shoppingscout.utils.MyProgressDialog;
import com.weldevex.shoppingscout.utils.MyUtils;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AddListActivity extends SSActivity {
	
	/**
	 * Request codes that onActivityResult uses to tell a gallery pick from a camera capture.
	 */
	private final static int PICK_IMAGE_FROM_FILE = 1;
	private final static int CAPTURE_IMAGE = 2;
	private CircleImageView ivImage;
	private EditText editName;
	/**
	 * Null means no image was chosen. When set, it adds "Remove" to the image chooser and causes
	 * an upload after the list is created.
	 */
	private Bitmap addedImage = null;
	/**
	 * Set just before the camera is launched and cleared once a result has been handled. A
	 * cancelled capture leaves it set.
	 */
	private String capturedImageUri = null;
	
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		
		setContentView(R.layout.activity_add_list);
		
		setTitle("New List");
		
		ivImage = (CircleImageView)this.findViewById(R.id.iv_add_image);
		ivImage.setRounded(false);
		ivImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addImagePressed();
			}
		});
		editName = (EditText) findViewById(R.id.edit_name);
		
		editName.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only key-up is handled, so one press of Enter submits once rather than on both
				// key-down and key-up.
				if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
					addList();
					return true;
				}
				return false;
			}
		});
		
		if(savedInstance != null) {
			capturedImageUri = savedInstance.getString("capturedImageUri");
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(capturedImageUri != null) outState.putString("capturedImageUri", capturedImageUri);
	}
	
	private void addImagePressed() {
		MyUtils.hideKeyboard(this);
		if(!isFinishing()) {
			List<String> items = new ArrayList<String>();
			items.add("Camera");
			items.add("Gallery");
			
			// The dialog reports the tapped position, so 0 is Camera, 1 is Gallery and 2 is
			// Remove. The order of these add calls must match the branches below.
			if(addedImage != null) {
				items.add("Remove");
			}
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(AddListActivity.this, android.R.layout.select_dialog_item, items);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(AddListActivity.this);
			builder.setTitle("Add image");
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					if(item == 0) { // Camera
						try {
							// Every capture uses the fixed name img.jpg, so each new photo
							// replaces the previous file. If preparing the capture fails, the
							// error is only logged and nothing is launched.
							Uri capturedImageURI = Uri.fromFile(MyUtils.getOutputMediaFile("img.jpg"));
							AddListActivity.this.capturedImageUri = capturedImageURI.toString();
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageURI);
							startActivityForResult(Intent.createChooser(intent, "Complete action using..."), CAPTURE_IMAGE);
						} catch(Exception e) {
							Logger.logE("Error during capture image", e);
						}
					} else if(item == 1) { // Gallery
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						startActivityForResult(Intent.createChooser(intent, "Complete action using..."), PICK_IMAGE_FROM_FILE);
					} else if(item == 2) { // Remove
						// Restores the square placeholder. After this, the list is created without
						// an image.
						ivImage.setImageResource(R.drawable.addlist_add_image);
						ivImage.setRounded(false);
						addedImage = null;
					}
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, and any image already chosen is kept.
		if (resultCode == RESULT_OK) {
			int rotation = 0;
			Uri uri = null;
			if (requestCode == PICK_IMAGE_FROM_FILE) {
				uri = data.getData();
				rotation = MyUtils.getImageRotationFromUri(this, uri);
			} else if (capturedImageUri != null) {
				uri = Uri.parse(capturedImageUri);
				rotation = MyUtils.getImageRotationFromPath(MyUtils.getOutputMediaFile("img.jpg").getAbsolutePath());
			}

			if (uri != null) {
				Bitmap bmp = MyUtils.createScaledImageFromUri(this, uri, 0);

				// Center-crops to 400x400 before rotating. Rotating afterwards keeps the size at
				// 400x400 for 90-degree turns.
				bmp = ThumbnailUtils.extractThumbnail(bmp, 400, 400);
				this.addedImage = MyUtils.rotateBitmap(bmp, rotation);

				ivImage.setRounded(true);
				ivImage.setImageBitmap(this.addedImage);

				// Cleared so that a later result cannot reuse a stale capture path.
				this.capturedImageUri = null;
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Id 1 is the value onOptionsItemSelected checks for to call addList.
		MenuItem menuItem = menu.add(Menu.NONE, 1, 0, "Add");
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if(item.getItemId() == 1) { 
			this.addList();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	private void addList() {
		MyUtils.hideKeyboard(this);
		// With no logged-in user, submitting does nothing.
		if(User.getLoggedUser() != null) {
			if(editName.getText().toString().trim().length() == 0) {
				// A blank name becomes a day/month label; on 5 March it is "Shopping list on 5/3".
				// It is written into the field, so the request and the local entity both read the
				// same name.
				editName.setText("Shopping list on "+MyDateUtils.formatDateTime(new Date(), "d/M", Locale.US));
			}
			
			MyProgressDialog.show(this, "Adding list...");
			SSRequest request = new SSRequest("v2/shoppingLists", SSRequest.SSRequestMethod.POST);
			request.addParam("userId", User.getLoggedUser().getId());
			request.addParam("status", "ACTIVE");
			request.addParam("name", editName.getText().toString().trim());
			request.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
				@Override
				public void onFinish(SSRequest aRequest, String responseString, Object responseObject) {
					if(aRequest.isOk()) {
						Map<?, ?> map = SSRequest.parseJSON(responseString);
						try {
							// The server body is expected to be an Integer id, widened here to
							// long. A missing or non-integer body throws, and the catch below
							// shows the error dialog.
							final long listId = ((Integer) map.get("body")).intValue();
							
							ShoppingList list = new ShoppingList();
							list.setId(listId);
							list.setStatus("ACTIVE");
							list.setUserId(User.getLoggedUser().getId());
							list.setName(editName.getText().toString().trim());
							list.setLastModification(new Date());
							// The local row is created before any image upload. A failed upload
							// leaves the list stored locally while the activity stays open with a
							// warning.
							getHelper().getShoppingListDao().create(list);
							
							if(addedImage != null) {
								list.updateImage(getHelper(), addedImage, new SSFinishListener() {
									@Override
									public void onFinish(boolean ok, String errorMessage) {
										MyProgressDialog.hide();
										if(ok) {
											close(listId);
										} else {
											MyAlertDialog.showMessage(AddListActivity.this, MyAlertDialog.MyAlertDialogType.WARNING, "Error", errorMessage);
										}
									}
								});
							} else {
								MyProgressDialog.hide();
								close(listId);
							}
							// Logged whether or not an image upload follows; the events do not
							// depend on its outcome.
							FlurryAgent.logEvent("Add list");
							logAction("create_list");
						} catch(Exception e) {
							MyProgressDialog.hide();
							Logger.logE("Error during adding list", e);
							MyAlertDialog.showMessage(AddListActivity.this, MyAlertDialog.MyAlertDialogType.WARNING, "Error", "Error during adding list!");
						}
					} else {
						MyProgressDialog.hide();
						MyAlertDialog.showMessage(AddListActivity.this, MyAlertDialog.MyAlertDialogType.WARNING, "Error", aRequest.getErrorMessage());
					}
				}
			});
			request.exec();
		}
	}
	
	/**
	 * Reports success and returns the new list id to the caller under "shoppingListId" before
	 * closing.
	 */
	private void close(long listId) {
		Toast.makeText(AddListActivity.this, "List added", Toast.LENGTH_SHORT).show();
		Intent data = new Intent();
		data.putExtra("shoppingListId", listId);
		setResult(RESULT_OK, data);
		finish();
	}
}
