// Stand-in for the Facebook SDK 3.x WebDialog (feed dialog): a plain dialog showing the post; nothing is sent.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.facebook.Session;

public class WebDialog extends Dialog {

	private WebDialog(Context context, Bundle params) {
		super(context);
		setTitle("Facebook");
		TextView text = new TextView(context);
		text.setText(params.getString("name") + "\n" + params.getString("link"));
		setContentView(text);
		setCanceledOnTouchOutside(true);
	}

	public static class FeedDialogBuilder {

		private final Context context;
		private final Session session;
		private final Bundle params;

		public FeedDialogBuilder(Context context, Session session, Bundle params) {
			this.context = context;
			this.session = session;
			this.params = params;
		}

		/**
		 * Throws IllegalStateException unless the session is open.
		 */
		public WebDialog build() {
			if (session == null || !session.isOpened()) {
				throw new IllegalStateException("The Facebook session is not open");
			}
			return new WebDialog(context, params);
		}
	}
}
