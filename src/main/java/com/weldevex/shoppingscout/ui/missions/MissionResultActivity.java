/*
 * Shows the outcome of a mission submission for the reservation whose id arrives in the
 * "reservationId" extra. A QA status of "PASS" shows the success screen, which also offers a
 * correct button when any items need fixing. Any other status shows the retry screen with the
 * number of attempts left. The cancel and return buttons report RESULT_CANCEL_MISSION or
 * RESULT_BACK_TO_MISSIONS to the caller. The close, try-again and correct buttons finish without
 * setting a result. The back key is ignored, so the screen is left only through these buttons.
 */
package com.weldevex.shoppingscout.ui.missions;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.model.entity.MissionReservation;
import com.weldevex.shoppingscout.ui.SSActivity;
import com.weldevex.shoppingscout.utils.Logger;
import com.weldevex.shoppingscout.utils.MyUtils;

public class MissionResultActivity extends SSActivity {
	
	/**
	 * Result codes the calling activity reads after this screen finishes.
	 */
	public static final int RESULT_BACK_TO_MISSIONS = 1;
	public static final int RESULT_CANCEL_MISSION = 2;
	
	private MissionReservation reservation;
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		
		getSupportActionBar().hide();
		
		setContentView(R.layout.activity_mission_result);
		
		try {
			// A missing extra queries id 0. Any lookup that finds nothing becomes an exception
			// here, so the screen logs it, shows a toast, finishes and returns before touching any
			// view.
			reservation = getHelper().getMissionReservationDao().queryForId(getIntent().getLongExtra("reservationId", 0));
			if (reservation == null) {
				throw new Exception("reservation is null");
			}
		} catch (Exception e) {
			Logger.logE("Error loading reservation", e);
			MyUtils.showInternalErrorToast();
			finish();
			return;
		}
		
		ImageView ivImage = (ImageView) findViewById(R.id.iv_image);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		TextView tvText = (TextView) findViewById(R.id.tv_text);
		
		ImageView ivClose = (ImageView) findViewById(R.id.iv_close);
		ivClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Button btnTryAgain = (Button) findViewById(R.id.btn_tryagain);
		btnTryAgain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnCancel.setPaintFlags(btnCancel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCEL_MISSION);
				finish();
			}
		});
		
		Button btnReturn = (Button) findViewById(R.id.btn_return);
		btnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_BACK_TO_MISSIONS);
				finish();
			}
		});
		
		Button btnCorrect = (Button) findViewById(R.id.btn_correct);
		btnCorrect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		int needsFixCount = 0;
		// A null array counts as zero items to fix.
		if (reservation.getShoppingListIdsToFix() != null) {
			needsFixCount = reservation.getShoppingListIdsToFix().length;
		}
		
		// Calling equals on the constant makes a null status take the retry branch.
		if ("PASS".equals(reservation.getQaStatus())) {
			ivClose.setVisibility(View.GONE);
			btnTryAgain.setVisibility(View.GONE);
			btnCancel.setVisibility(View.GONE);
			btnReturn.setVisibility(View.VISIBLE);
			
			ivImage.setImageResource(R.drawable.missiontick_static);
			tvTitle.setText("Success!");
			if (needsFixCount > 0) {
				tvText.setText("The prices you submitted appear to be off the mark. Please double check and resubmit.");
				btnCorrect.setVisibility(View.VISIBLE);
			} else {
				tvText.setText("You have sucessfully finished this mission.");
				btnCorrect.setVisibility(View.GONE);
			}
		} else {
			ivClose.setVisibility(View.VISIBLE);
			btnTryAgain.setVisibility(View.VISIBLE);
			btnCancel.setVisibility(View.VISIBLE);
			btnReturn.setVisibility(View.GONE);
			btnCorrect.setVisibility(View.GONE);
			ivImage.setImageResource(R.drawable.missionwrench_static);
			tvTitle.setText("You're So Close!");
			// Attempts left are 5 minus the submit count. For example, submit count 2 and 3 items
			// to fix reads "3 more attempts to correct 3 items".
			tvText.setText(String.format("You have not verified enough prices to complete this mission. Please double check and resubmit. You have %d more attempts to correct %d items.", 5 - reservation.getSubmitCount(), needsFixCount));
		}
	}
	
	/**
	 * Leaving the body empty blocks the back key, so a button has to choose how the screen closes.
	 */
	@Override
	public void onBackPressed() {
		// do nothing
	}

}
