// Stand-in for the Pinterest PinIt SDK: doPinIt opens Pinterest's pin-create web page for the image, link and text.
package com.pinterest.pinit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PinIt {

	private static String partnerId;

	private String description;
	private String imageUrl;
	private String url;

	public static void setPartnerId(String id) {
		partnerId = id;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void doPinIt(Context context) {
		Uri uri = Uri.parse("https://www.pinterest.com/pin/create/button/").buildUpon()
				.appendQueryParameter("url", url)
				.appendQueryParameter("media", imageUrl)
				.appendQueryParameter("description", description)
				.build();
		context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
}
