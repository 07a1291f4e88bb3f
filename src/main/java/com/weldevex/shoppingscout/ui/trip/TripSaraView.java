/*
 * Shows a full-screen animated overlay inside a parent view and removes it no sooner than 1.5
 * seconds after it appeared. The overlay and its start time live in static fields, so only one can
 * show at a time across the whole process. show adds the overlay only when none is showing. hide
 * removes it at once if 1.5 seconds have passed, or else posts the removal for the remaining time.
 */
package com.weldevex.shoppingscout.ui.trip;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.weldevex.shoppingscout.R;

import java.util.Date;

import net.frakbot.imageviewex.ImageViewEx;

public class TripSaraView extends LinearLayout {

    public TripSaraView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_sara_trip, this);

        ImageViewEx ivSara = (ImageViewEx) findViewById(R.id.iv_sara);
        // Hands the animation drawable to ImageViewEx as its source.
        ivSara.setSource(R.drawable.sara_animation);
    }


    private static TripSaraView saraView = null;
    private static Date startTime;

    public static void show(ViewGroup parentView) {
        // A second show while an overlay is up does nothing and leaves the first start time in
        // place.
        if (saraView == null) {
            saraView = new TripSaraView(parentView.getContext());
            saraView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            parentView.addView(saraView);
            saraView.setVisibility(VISIBLE);
            // Recorded so that hide can measure how long the overlay has been visible.
            startTime = new Date();
        }
    }

    public static void hide() {
        if (saraView != null) {
            Date endTime = new Date();
            long diffInMs = endTime.getTime() - startTime.getTime();
            // If hide comes 400 ms after show, the removal is posted with a delay of 1100 ms.
            if (diffInMs >= 1500) {
                doHide();
            } else {
                // Posting to the main looper makes the removal run on the UI thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doHide();
                    }
                }, 1500 - diffInMs);
            }
        }
    }

    private static void doHide() {
        // Calling hide twice within the window posts two removals; the first clears saraView and
        // the second finds null and does nothing.
        if (saraView != null) {
            saraView.setVisibility(GONE);
            ViewGroup parent = (ViewGroup) saraView.getParent();
            if (parent != null) {
                parent.removeView(saraView);
            }
            // Clearing the reference lets the next show build a fresh overlay.
            saraView = null;
        }
    }


}
