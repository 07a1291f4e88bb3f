package com.weldevex.shoppingscout.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.utils.MyUtils;

/**
 * ImageView that draws its image center-cropped into a circle, inside two rings: the outer one in
 * borderColor and the inner one in borderColor2. With rounded set to false it draws as a plain
 * ImageView.
 */
public class CircleImageView extends ImageView {

	private boolean rounded = true;
	private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int borderColor;
	private int borderColor2;
	private int borderWidth;
	private int borderWidth2;

	public CircleImageView(Context context) {
		super(context);
		init();
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		borderColor = getResources().getColor(R.color.light_gray);
		borderColor2 = Color.WHITE;
		borderWidth = MyUtils.dpToPx(getContext(), 2);
		borderWidth2 = MyUtils.dpToPx(getContext(), 2);
		borderPaint.setStyle(Paint.Style.FILL);
	}

	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
		invalidate();
	}

	public void setBorderColor2(int borderColor2) {
		this.borderColor2 = borderColor2;
		invalidate();
	}

	public void setRounded(boolean rounded) {
		this.rounded = rounded;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (!rounded || drawable == null || width <= 0 || height <= 0) {
			super.onDraw(canvas);
			return;
		}

		Bitmap bitmap = getBitmap(drawable, width, height);

		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		float radius = Math.min(width, height) / 2f;

		// Rings are drawn as filled circles, each smaller one on top of the last.
		borderPaint.setColor(borderColor);
		canvas.drawCircle(cx, cy, radius, borderPaint);
		borderPaint.setColor(borderColor2);
		canvas.drawCircle(cx, cy, radius - borderWidth, borderPaint);

		float imageRadius = radius - borderWidth - borderWidth2;
		if (imageRadius <= 0)
			return;

		// Center-crop: the shorter side of the bitmap fills the circle's diameter.
		float scale = (2 * imageRadius) / Math.min(bitmap.getWidth(), bitmap.getHeight());
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);
		imagePaint.setShader(shader);
		canvas.drawCircle(cx, cy, imageRadius, imagePaint);
	}

	/**
	 * Bitmap drawables give their bitmap; any other drawable is drawn into one of the view's size.
	 */
	private Bitmap getBitmap(Drawable drawable, int width, int height) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width;
		int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The bounds the ImageView gave the drawable are put back afterwards.
		Rect bounds = drawable.copyBounds();
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		drawable.setBounds(bounds);
		return bitmap;
	}
}
