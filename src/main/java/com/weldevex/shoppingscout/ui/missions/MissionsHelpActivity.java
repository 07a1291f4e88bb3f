package com.weldevex.shoppingscout.ui.missions;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.components.HorizontalPager;
import com.weldevex.shoppingscout.ui.SSActivity;

/**
 * Help pages about missions, swiped or stepped through with Next. The last page's button returns
 * RESULT_OK, which MainActivity waits for before it opens the missions; Back or up returns
 * RESULT_CANCELED.
 */
public class MissionsHelpActivity extends SSActivity {

	/**
	 * One dot per page of the pager in activity_missions_help.
	 */
	private static final int[] dotIds = new int[] { R.id.iv_dot0, R.id.iv_dot1, R.id.iv_dot2, R.id.iv_dot3 };

	private HorizontalPager pager;
	private Button btnNext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_missions_help);
		setTitle("How Missions Work");

		pager = (HorizontalPager) findViewById(R.id.pager);
		pager.setOnScreenSwitchListener(new HorizontalPager.OnScreenSwitchListener() {

			@Override
			public void onScreenSwitched(int screen) {
				showPage(screen);
			}
		});

		btnNext = (Button) findViewById(R.id.btn_next);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pager.getCurrentScreen() < dotIds.length - 1) {
					pager.setCurrentScreen(pager.getCurrentScreen() + 1, true);
				} else {
					setResult(RESULT_OK);
					finish();
				}
			}
		});

		pager.setCurrentScreen(0, false);
		showPage(0);
	}

	/**
	 * Highlights the page's dot; the last page's button reads "Got It" instead of "Next".
	 */
	private void showPage(int screen) {
		for (int i = 0; i < dotIds.length; i++) {
			ImageView ivDot = (ImageView) findViewById(dotIds[i]);
			ivDot.setImageResource(i == screen ? R.drawable.wdotselected : R.drawable.wdot);
		}
		btnNext.setText(screen == dotIds.length - 1 ? "Got It" : "Next");
	}
}
