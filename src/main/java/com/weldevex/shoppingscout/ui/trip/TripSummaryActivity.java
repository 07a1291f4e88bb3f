/*
 * Shows the end-of-trip summary for one shopping list. It loads the list by the id in the intent
 * and fills the views from the list and from the intent extras. Tapping the match area returns
 * RESULT_OK and closes the screen, and checkout goes back to MainActivity. The Share menu item
 * opens a dialog, and each choice there calls sendEvent and then shares the loaded list. If the
 * list cannot be loaded, the activity finishes before any views are filled.
 */
package com.weldevex.shoppingscout.ui.trip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSImageLoader;
import com.weldevex.shoppingscout.SSSocialSharer;
import com.weldevex.shoppingscout.model.entity.ShoppingList;
import com.weldevex.shoppingscout.ui.MainActivity;
import com.weldevex.shoppingscout.ui.SSActivity;
import com.weldevex.shoppingscout.utils.Logger;

import java.util.Locale;

public class TripSummaryActivity extends SSActivity {

    private ShoppingList shoppingList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trip_summary);
        setTitle("Trip Complete");

        try {
            // A missing extra gives id 0; a null result is raised as an exception, so a missing
            // list and a failed query both end in the same catch.
            shoppingList = getHelper().getShoppingListDao().queryForId(getIntent().getLongExtra("shoppingListId", 0));
            if (shoppingList == null) {
                throw new Exception("List is null");
            }
        } catch (Exception e) {
            Logger.logE("Cannot load list", e);
            finish();
            // The return stops onCreate before later lines use the null shoppingList.
            return;
        }

        ImageView ivIcon = (ImageView) findViewById(R.id.iv_icon);
        SSImageLoader.displayImage(shoppingList.getImageUrl(), ivIcon);

        TextView tvName = (TextView) findViewById(R.id.tv_name);
        tvName.setText(shoppingList.getName());

        TextView tvItems = (TextView) findViewById(R.id.tv_items);
        // The counts come straight from the extras and default to 0, so 12 and 3 show as "12 Items
        // in 3 Stores".
        tvItems.setText(String.format("%d Items in %d Stores", getIntent().getIntExtra("itemsCount", 0), getIntent().getIntExtra("storesCount", 0)));

        LinearLayout layoutMatch = (LinearLayout) findViewById(R.id.layout_match);
        layoutMatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_OK reaches the caller only if this activity was started for a result.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        TextView tvSavings = (TextView) findViewById(R.id.tv_savings);
        // Locale.US keeps the decimal point as "." whatever the device locale, so 4.5 shows as
        // "$4.50".
        tvSavings.setText(String.format(Locale.US, "$%.2f", getIntent().getFloatExtra("savings", 0)));

        TextView tvTotal = (TextView) findViewById(R.id.tv_total);
        tvTotal.setText(String.format(Locale.US, "$%.2f", getIntent().getFloatExtra("total", 0)));

        Button btnCheckout = (Button) findViewById(R.id.btn_checkout);
        btnCheckout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TripSummaryActivity.this, MainActivity.class);
                // With CLEAR_TOP, if MainActivity is already in the task, the activities above it
                // are finished, this one included.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Item id 1 must match case 1 in onOptionsItemSelected.
        MenuItem item = menu.add(Menu.NONE, 1, Menu.NONE, "Share");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Returning true lets the menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The share case reports the item as handled; any other id is left to the superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case 1:
                ShareDialogFragment shareDialog = new ShareDialogFragment();
                shareDialog.show(getSupportFragmentManager(), "shareDialog");
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Static and public, so the fragment manager can make it again when the screen is recreated;
     * item clicks call the share methods of the activity it is attached to.
     */
    public static class ShareDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The cast requires this fragment to be shown from a TripSummaryActivity; the activity
            // is captured once so the click listener can call it.
            final TripSummaryActivity activity = (TripSummaryActivity) getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Share list with...")
                    .setItems(new String[]{
                            "Facebook",
                            "Twitter",
                            "Pinterest",
                            "Email",
                            "SMS",
                    }, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the position in the items array above, so the cases must
                            // keep the same order as those labels.
                            switch (which) {
                                case 0:
                                    activity.shareFacebook();
                                    break;
                                case 1:
                                    activity.shareTwitter();
                                    break;
                                case 2:
                                    activity.sharePinterest();
                                    break;
                                case 3:
                                    activity.shareEmail();
                                    break;
                                case 4:
                                    activity.shareSMS();
                                    break;
                            }
                        }
                    });
            return builder.create();
        }
    }

    /**
     * Each share method first calls sendEvent with three strings, then passes its share type and
     * the loaded list to SSSocialSharer.shareList; the nested fragment can call them even though
     * they are private.
     */
    private void shareFacebook() {
        sendEvent("list management", "share facebook see savings", "android");
        SSSocialSharer.shareList(this, SSSocialSharer.ShareType.FB, shoppingList);
    }

    private void shareTwitter() {
        sendEvent("list management", "share twitter see savings", "android");
        SSSocialSharer.shareList(this, SSSocialSharer.ShareType.TWITTER, shoppingList);
    }

    private void sharePinterest() {
        sendEvent("list management", "share pintrest see savings", "android");
        SSSocialSharer.shareList(this, SSSocialSharer.ShareType.PINTEREST, shoppingList);
    }

    private void shareEmail() {
        sendEvent("list management", "share email see savings", "android");
        SSSocialSharer.shareList(this, SSSocialSharer.ShareType.MAIL, shoppingList);
    }

    private void shareSMS() {
        sendEvent("list management", "share sms see savings", "android");
        SSSocialSharer.shareList(this, SSSocialSharer.ShareType.SMS, shoppingList);
    }
}
