// Stand-in for ImageViewEx (net.frakbot): an ImageView whose setSource(int) plays an animated image resource.
package net.frakbot.imageviewex;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;

public class ImageViewEx extends ImageView {

	public ImageViewEx(Context context) {
		super(context);
	}

	public ImageViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * An animated GIF or WebP is decoded as an animation (API 28 and up); any other drawable, an
	 * animation-list among them, is loaded as a drawable. An animation starts at once.
	 */
	public void setSource(int resId) {
		Drawable drawable = null;
		if (Build.VERSION.SDK_INT >= 28) {
			try {
				drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(getResources(), resId));
			} catch (IOException e) {
				// not an encoded image, e.g. an XML drawable
			}
		}
		if (drawable == null) {
			drawable = getResources().getDrawable(resId, getContext().getTheme());
		}
		setImageDrawable(drawable);
		if (drawable instanceof Animatable) {
			((Animatable) drawable).start();
		}
	}
}
