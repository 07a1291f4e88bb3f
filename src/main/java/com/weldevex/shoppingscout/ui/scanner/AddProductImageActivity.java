package com.weldevex.shoppingscout.ui.scanner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldevex.shoppingscout.Config;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSFinishListener;
import com.weldevex.shoppingscout.model.entity.PriceSubmission;
import com.weldevex.shoppingscout.model.entity.ShoppingList;
import com.weldevex.shoppingscout.model.entity.ShoppingListItem;
import com.weldevex.shoppingscout.model.entity.User;
import com.weldevex.shoppingscout.ui.SSActivity;
import com.weldevex.shoppingscout.ui.lists.ItemAddedToast;
import com.weldevex.shoppingscout.utils.Logger;
import com.weldevex.shoppingscout.utils.MyUtils;

import java.io.ByteArrayOutputStream;

/**
 * Last step of adding a product by hand: a photo of the product, taken with the camera, is kept
 * in the PriceSubmission that AddProductDescActivity saved. Done returns RESULT_OK with
 * "priceSubId".
 * In a swap ("fromSwap") the caller sends the submission together with the replacement's price.
 * Otherwise it is sent from here, and with a "shoppingListId" the product is also added to that
 * list.
 */
public class AddProductImageActivity extends SSActivity {

	private final static int CAPTURE_IMAGE = 1;

	private PriceSubmission priceSub;
	private ImageView ivImage;
	private Bitmap addedImage = null;
	/**
	 * The camera writes to this file URI. It is saved and restored across recreation so the
	 * capture result can still find the photo.
	 */
	private String capturedImageUri = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			priceSub = getHelper().getPriceSubmissionDao().queryForId(getIntent().getLongExtra("priceSubId", 0));
			if (priceSub == null) {
				throw new Exception("Price submission not found");
			}
		} catch (Exception e) {
			Logger.logE("Error loading price submission", e);
			MyUtils.showInternalErrorToast();
			finish();
			return;
		}

		setContentView(R.layout.activity_add_product_image);
		setTitle("Add a Product");

		TextView tvName = (TextView) findViewById(R.id.tv_name);
		tvName.setText(priceSub.getProdDescription());

		ivImage = (ImageView) findViewById(R.id.iv_image);
		priceSub.displayImage(ivImage, false);

		Button btnCamera = (Button) findViewById(R.id.btn_camera);
		btnCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto();
			}
		});

		Button btnDone = (Button) findViewById(R.id.btn_done);
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				done();
			}
		});

		if (savedInstanceState != null) {
			capturedImageUri = savedInstanceState.getString("capturedImageUri");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (capturedImageUri != null) outState.putString("capturedImageUri", capturedImageUri);
	}

	private void takePhoto() {
		try {
			// The camera always writes to "img.jpg"; onActivityResult reads the rotation from the
			// same path.
			Uri fileUri = Uri.fromFile(MyUtils.getOutputMediaFile("img.jpg"));
			capturedImageUri = fileUri.toString();

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
			startActivityForResult(Intent.createChooser(intent, "Complete action using..."), CAPTURE_IMAGE);
		} catch (Exception e) {
			Logger.logE("Error during capture image", e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == CAPTURE_IMAGE && capturedImageUri != null) {
			try {
				int rotation = MyUtils.getImageRotationFromPath(MyUtils.getOutputMediaFile("img.jpg").getAbsolutePath());
				// Center-crops to a 400x400 thumbnail before the rotation is applied.
				Bitmap bitmap = ThumbnailUtils.extractThumbnail(MyUtils.createScaledImageFromUri(this, Uri.parse(capturedImageUri), 0), 400, 400);
				addedImage = MyUtils.rotateBitmap(bitmap, rotation);
				ivImage.setImageBitmap(addedImage);

				// Cleared so a later result cannot load this file again.
				capturedImageUri = null;
			} catch (Exception e) {
				Logger.logE("Error loading image!", e);
				MyUtils.showInternalErrorToast();
			}
		}
	}

	/**
	 * The photo is optional. Without one the submission is passed on as it is.
	 */
	private void done() {
		if (addedImage != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument has no effect.
			addedImage.compress(Bitmap.CompressFormat.PNG, 90, bos);
			// Base64.DEFAULT wraps the output with line breaks; PriceSubmission.displayImage
			// decodes the same form.
			priceSub.setImage(Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT));
		}

		boolean fromSwap = getIntent().getBooleanExtra("fromSwap", false);
		if (!fromSwap) {
			priceSub.setUserId(User.getLoggedUser().getId());
			priceSub.setWaitingForSubmit(true);
		}
		priceSub.save(getApplicationContext());

		if (!fromSwap) {
			// Saved as waiting first, so a failed or offline send is retried by the next sync.
			priceSub.send(getApplicationContext(), new SSFinishListener() {
				@Override
				public void onFinish(boolean result, String errorMessage) {
					if (!result) {
						Toast.makeText(getApplicationContext(), "Error during sending product!", Toast.LENGTH_LONG).show();
					}
				}
			});
			addToList(getIntent().getLongExtra("shoppingListId", 0));
		}

		Intent data = new Intent();
		data.putExtra("priceSubId", priceSub.getId());
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Adds the product by its description, as typed items are added. Nothing is added without a
	 * list (id 0) or without a network.
	 */
	private void addToList(long shoppingListId) {
		try {
			ShoppingList shoppingList = getHelper().getShoppingListDao().queryForId(shoppingListId);
			if (shoppingList != null && Config.checkNetworkAvailable(this)) {
				ItemAddedToast.show(getApplicationContext(), priceSub.getProdDescription());
				ShoppingListItem.quickAddItem(getApplicationContext(), priceSub.getProdDescription(), shoppingList);
			}
		} catch (Exception e) {
			Logger.logE("Error adding product to list", e);
		}
	}
}
