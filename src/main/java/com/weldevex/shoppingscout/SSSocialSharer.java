/*
 * Builds a share message for a shopping list and sends it through one of six channels. shareList
 * composes the promo text, a link carrying the list id and an image URL with a fallback, then
 * hands them to share, which switches on the ShareType. The Facebook and Twitter branches each
 * look for an installed app activity whose class name matches, start it directly, and open a web
 * share page if none is found. Mail and SMS have no separate link field, so shareList first folds
 * the link and the item labels into the text.
 */
package com.weldevex.shoppingscout;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.weldevex.shoppingscout.model.entity.ShoppingList;
import com.weldevex.shoppingscout.model.entity.ShoppingListItem;
import com.weldevex.shoppingscout.utils.Logger;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.plus.PlusShare;
import com.pinterest.pinit.PinIt;

import java.util.List;

public class SSSocialSharer {
    /**
     * Each value selects one branch in share; MAIL and SMS also change the text that shareList
     * builds.
     */
    public static enum ShareType { FB, TWITTER, GOOGLE, PINTEREST, MAIL, SMS }

    public static void shareList(Activity activity, ShareType type, ShoppingList list) {
        // Logged on every call before the channel is chosen, so shares that later fail to start
        // are counted too.
        FlurryAgent.logEvent("Share list");

        String text = "I just got the best local prices on my groceries from ShoppingScout. Check out my list, or create your own and start saving now!";
        // The list id becomes the shareList query value, so a list with id 42 gives a link ending
        // in shareList=42.
        String url = "http://www.grocery-share.example/html/shareList.htm?shareList="+Long.toString(list.getId());
        String imageUrl = list.getImageUrl();
        // Only the PINTEREST branch of share reads imageUrl, so this fallback matters only there.
        if(imageUrl == null) {
            imageUrl = "http://grocery-share.example/public/images/app_logo_beta.png";
        }

        // The link and one label per line are appended to the body; items "Milk" and "Eggs" make
        // it end with "Shopping list:\nMilk\nEggs\n".
        if(type == ShareType.MAIL || type == ShareType.SMS) {
            text += "\n" + url + "\n\nShopping list:\n";
            for(ShoppingListItem item : list.getItems()) {
                text += item.getLabel() + "\n";
            }
        }
        share(activity, type, text, url, imageUrl);
    }

    /**
     * Every branch starts an activity or shows a dialog and returns nothing, so callers get no
     * success or failure result.
     */
    public static void share(Activity activity, ShareType type, String text, String url, String imageUrl) {
        switch(type) {
            case FB:
                // Stays true unless the feed dialog is shown; any exception while building or
                // showing it falls through to the intent path.
                boolean useFacebookIntent = true;
                // The feed dialog needs an active Facebook session; without one the code goes
                // straight to the intent path.
                if(Session.getActiveSession() != null) {
                    Bundle params = new Bundle();
                    params.putString("name", text);
                    params.putString("link", url);

                    try {
                        WebDialog feedDialog = (
                                new WebDialog.FeedDialogBuilder(activity, Session.getActiveSession(), params))
                                .build();
                        feedDialog.show();
                        useFacebookIntent = false;
                    } catch(Exception e) {
                        Logger.logW("Share: Cannot use facebook dialog: " + e.getMessage());
                    }
                }

                if(useFacebookIntent) {
                    boolean facebookAppFound = false;
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text + " " + url);
                    PackageManager pm = activity.getPackageManager();
                    // Lists every activity that accepts plain-text ACTION_SEND; the loop takes the
                    // first one whose activity class name, not package, contains "com.facebook".
                    List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
                    for (final ResolveInfo app : activityList) {
                        if (app == null || app.activityInfo.name == null || !app.activityInfo.name.contains("com.facebook")) {
                            continue;
                        }
                        final ActivityInfo activityInfo = app.activityInfo;
                        final ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                        // Setting the component targets that activity directly, so no chooser
                        // appears, and the flags start it in its own task.
                        shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        shareIntent.setComponent(name);
                        activity.startActivity(shareIntent);
                        facebookAppFound = true;
                        break;
                    }

                    // The browser fallback receives only the link as the u parameter; the message
                    // text is not passed.
                    if(!facebookAppFound) {
                        String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + url;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
                        activity.startActivity(intent);
                    }
                }
                break;
            case TWITTER:
                // Uses the same lookup as the Facebook branch, matching activity class names
                // containing "com.twitter".
                boolean twitterAppFound = false;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text + " " + url);
                PackageManager pm = activity.getPackageManager();
                List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
                for (final ResolveInfo app : activityList) {
                    if (app == null || app.activityInfo.name == null || !app.activityInfo.name.contains("com.twitter")) {
                        continue;
                    }
                    final ActivityInfo activityInfo = app.activityInfo;
                    final ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                    shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    shareIntent.setComponent(name);
                    activity.startActivity(shareIntent);
                    twitterAppFound = true;
                    break;
                }

                if(!twitterAppFound) {
                    // Both url and text go into the query string exactly as String.format inserts
                    // them.
                    String sharerUrl = String.format("https://twitter.com/intent/tweet?url=%s&text=%s", url, text);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
                    activity.startActivity(intent);
                }
                break;
            case GOOGLE:
                // The PlusShare builder returns an intent carrying the text and the link as
                // content URL, which is started directly.
                Intent googleIntent = (new PlusShare.Builder(activity)).
                        setType("text/plain").
                        setText(text).
                        setContentUrl(Uri.parse(url)).getIntent();
                activity.startActivity(googleIntent);
                break;
            case PINTEREST:
                // The partner id is set on each share before the PinIt is built; the pin gets the
                // text, the image and the link.
                PinIt.setPartnerId("YOUR_PINTEREST_PARTNER_ID");
                PinIt pinIt = new PinIt();
                pinIt.setDescription(text);
                pinIt.setImageUrl(imageUrl);
                pinIt.setUrl(url);
                pinIt.doPinIt(activity);
                break;
            case MAIL:
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type limits the chooser to email apps; recipient and subject
                // stay empty for the user to fill in.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL  , new String[]{""});
                intent.putExtra(Intent.EXTRA_SUBJECT, "");
                intent.putExtra(Intent.EXTRA_TEXT   , text);
                activity.startActivity(Intent.createChooser(intent, "Send Email"));
                break;
            case SMS:
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                // An sms: URI with no number opens a messaging app with the body prefilled through
                // the sms_body extra.
                sendIntent.setData(Uri.parse("sms:"));
                sendIntent.putExtra("sms_body", text);
                activity.startActivity(Intent.createChooser(sendIntent, "Send SMS"));
                break;
            default:
                break;
        }
    }
}
