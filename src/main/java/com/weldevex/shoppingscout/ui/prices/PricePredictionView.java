/*
 * A custom View that draws a price prediction as a log-normal density curve of the estimated price
 * on a horizontal price axis. When regional data exists, it adds four labelled quarter-width bands
 * and a marker at the regional price. onDraw() recomputes the axis range and the x and y scales on
 * every draw and stores them in fields. drawRectangle() and drawCurve() then read those fields, so
 * they are valid only when called from onDraw() after that setup. Finally, a rounded callout with
 * the estimated price is drawn above the estimate's marker. setPricePrediction() invalidates the
 * view so the next draw uses the new data.
 */
package com.weldevex.shoppingscout.ui.prices;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.model.PricePrediction;
import com.weldevex.shoppingscout.utils.Logger;
import com.weldevex.shoppingscout.utils.MyUtils;

import java.util.Locale;

public class PricePredictionView extends View {

    private PricePrediction pricePrediction;
    /**
     * Pixel margins from 40dp and 10dp. The top margin leaves room for band labels, and the
     * curves' baseline sits at totalHeight + paddingTop.
     */
    private int paddingTop;
    private int paddingBottom;
    private int regionalColor;
    private int estimatedColor;
    /**
     * Plot height in pixels between the two paddings, recomputed each draw.
     */
    private int totalHeight;

    private Paint paint;

    /**
     * Price range mapped across the view's full width, set in onDraw().
     */
    private double totalMin;
    private double totalMax;

    /**
     * koefX is price units per pixel column; koefY is pixels per unit of density.
     */
    private double koefX;
    private double koefY;

    /**
     * Pixel x positions of the regional and estimated mid prices. drawRectangle() uses
     * estimatedMidX to pick the highlighted band.
     */
    private float regionalMidX;
    private float estimatedMidX;

    /**
     * Reused on every draw to avoid allocating inside onDraw().
     */
    private Path path;
    private RectF rect;

    public PricePredictionView(Context context) {
        super(context);
        init();
    }

    public PricePredictionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PricePredictionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PricePredictionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        path = new Path();
        rect = new RectF();

        paddingTop = MyUtils.dpToPx(getContext(), 40);
        paddingBottom = MyUtils.dpToPx(getContext(), 10);
    }

    public PricePrediction getPricePrediction() {
        return pricePrediction;
    }

    public void setPricePrediction(PricePrediction pricePrediction) {
        this.pricePrediction = pricePrediction;
        this.invalidate();
    }

    /**
     * Log-normal density at price a, with median midX and log-scale deviation sigma. For a = midX
     * = 10 and sigma = 0.5, the result is 1 / (10 · 0.5 · 2.5066) ≈ 0.0798. If a ≤ 0 or sigma is
     * 0, the math gives NaN, which is mapped to 0, so such points add no height.
     */
    private double calcB(double a, double midX, double sigma) {
        double result = Math.exp(-(Math.log(a) - Math.log(midX)) * (Math.log(a) - Math.log(midX)) / (2 * sigma * sigma)) / (a * sigma * Math.sqrt(2 * Math.PI));
        if (Double.isNaN(result)) {
            return 0;
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (pricePrediction != null) {
            try {
                // Computed on each draw because the view's size can change between draws.
                totalHeight = getHeight() - paddingTop - paddingBottom;
                regionalColor = getResources().getColor(android.R.color.darker_gray);
                estimatedColor = getResources().getColor(R.color.orange);

                double regMin, regMax, regMid, regSigma;
                double estMin, estMax, estMid, estSigma;
                // With regional data, the regional stats define the axis center, and the
                // estimate's color turns green when it is at or below the regional price. Without
                // regional data, the estimate's own stats stand in for both.
                if (pricePrediction.getRegional() != null) {
                    regMin = pricePrediction.getRegional().getEstimatedRegionalPriceMin();
                    regMax = pricePrediction.getRegional().getEstimatedRegionalPriceMax();
                    regMid = pricePrediction.getRegional().getEstimatedRegionalPrice();
                    regSigma = pricePrediction.getRegional().getRegionalSigma();
                    if (pricePrediction.getEstimatedPrice() <= pricePrediction.getRegional().getEstimatedRegionalPrice()) {
                        estimatedColor = getResources().getColor(R.color.light_green);
                    }
                } else {
                    regMin = pricePrediction.getEstimatedPriceMin();
                    regMax = pricePrediction.getEstimatedPriceMax();
                    regMid = pricePrediction.getEstimatedPrice();
                    regSigma = pricePrediction.getSigma();
                }
                // Widens the shorter side so the range is symmetric around the mid. For min 8, mid
                // 10, max 15, the upper side 5 ≥ 2, so min becomes 5 and the range is 5..15.
                if (regMax - regMid >= regMid - regMin) {
                    regMin = regMid - (regMax - regMid);
                } else {
                    regMax = regMid + (regMid - regMin);
                }

                estMin = pricePrediction.getEstimatedPriceMin();
                estMax = pricePrediction.getEstimatedPriceMax();
                estMid = pricePrediction.getEstimatedPrice();
                estSigma = pricePrediction.getSigma();
                if (estMax - estMid >= estMid - estMin) {
                    estMin = estMid - (estMax - estMid);
                } else {
                    estMax = estMid + (estMid - estMin);
                }

                // Takes the union of both ranges and then re-centers it on regMid, so the regional
                // price always lands at width/2. For a union of 5..20 with regMid 10, the range
                // becomes 0..20.
                totalMin = Math.min(estMin, regMin);
                totalMax = Math.max(estMax, regMax);

                if (totalMax - regMid >= regMid - totalMin) {
                    totalMin = regMid - (totalMax - regMid);
                } else {
                    totalMax = regMid + (regMid - totalMin);
                }

                // For example, a range of 0..20 over 400 px gives 0.05 price units per column.
                koefX = (totalMax - totalMin) / (double) getWidth();
                // Samples both densities once per pixel column, from 0 to width inclusive, to find
                // their peak and floor values.
                double totalMinB = Double.MAX_VALUE;
                double totalMaxB = 0;
                double minEstB = Double.MAX_VALUE;
                double maxEstB = 0;

                for (int i = 0; i <= getWidth(); i++) {
                    double a = totalMin + i * koefX;
                    double bRegional = calcB(a, regMid, regSigma);

                    if (bRegional > totalMaxB) {
                        totalMaxB = bRegional;
                    }
                    if (bRegional < totalMinB) {
                        totalMinB = bRegional;
                    }

                    double bEstimated = calcB(a, estMid, estSigma);
                    if (bEstimated > maxEstB) {
                        maxEstB = bEstimated;
                    }
                    if (bEstimated < minEstB) {
                        minEstB = bEstimated;
                    }
                }

                // The taller of the two peaks is scaled to totalHeight, so that curve reaches the
                // top padding line.
                totalMaxB = Math.max(totalMaxB, maxEstB);
                koefY = totalHeight / totalMaxB;

                regionalMidX = (float) ((regMid - totalMin) / koefX);
                estimatedMidX = (float) ((estMid - totalMin) / koefX);

                // The four bands each span a quarter of the width, alternating alpha 50 and 90.
                // Because regMid is centered, the "Good" band starts exactly at the regional
                // price.
                if (pricePrediction.getRegional() != null) {
                    drawRectangle(canvas, 0, 50, "Amazing");
                    drawRectangle(canvas, getWidth() / 4.0f, 90, "Great");
                    drawRectangle(canvas, getWidth() / 2.0f, 50, "Good");
                    drawRectangle(canvas, getWidth() * 0.75f, 90, "Okay");
                }

                // The same estimated curve is drawn twice: a 3dp outline, then a fill at alpha
                // 120. Both subtract minEstB so the curve's lowest sampled value sits on the
                // baseline.
                paint.reset();
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(estimatedColor);
                paint.setStrokeWidth(MyUtils.dpToPx(getContext(), 3));
                drawCurve(canvas, estMid, estSigma, minEstB, false);

                paint.reset();
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.FILL);
                paint.setStrokeWidth(10);
                paint.setColor(estimatedColor);
                paint.setAlpha(120);
                drawCurve(canvas, estMid, estSigma, minEstB, true);

                // The regional marker is drawn only with regional data; the estimate's marker is
                // always drawn on the baseline.
                if (pricePrediction.getRegional() != null) {
                    paint.reset();
                    paint.setColor(regionalColor);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(regionalMidX, totalHeight + paddingTop, MyUtils.dpToPx(getContext(), 5), paint);
                }

                paint.reset();
                paint.setColor(estimatedColor);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(estimatedMidX, totalHeight + paddingTop, MyUtils.dpToPx(getContext(), 5), paint);

                paint.reset();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(getResources().getColor(R.color.light_blue));

                // The callout is a 100x40dp rounded box ending 10dp above the baseline, centered
                // on the estimate. A 4dp triangle hangs below it, pointing toward the marker.
                float rectWidth = MyUtils.dpToPx(getContext(), 100);
                float rectHeight = MyUtils.dpToPx(getContext(), 40);
                float rectTop = totalHeight + paddingTop - rectHeight - MyUtils.dpToPx(getContext(), 10);
                float r = MyUtils.dpToPx(getContext(), 5);

                rect.set(estimatedMidX - rectWidth / 2, rectTop, estimatedMidX + rectWidth / 2, rectTop + rectHeight);
                canvas.drawRoundRect(rect, r, r, paint);

                float w = MyUtils.dpToPx(getContext(), 4);
                float h = MyUtils.dpToPx(getContext(), 4);

                path.reset();
                path.moveTo(estimatedMidX - w, rectTop + rectHeight);
                path.lineTo(estimatedMidX + w, rectTop + rectHeight);
                path.lineTo(estimatedMidX, rectTop + rectHeight + h);
                path.close();
                canvas.drawPath(path, paint);

                paint.reset();
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(MyUtils.dpToPx(getContext(), 10));
                paint.setColor(Color.WHITE);
                paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

                String label = "ShoppingScout";
                float labelLen = paint.measureText(label);
                canvas.drawText(label, estimatedMidX - labelLen / 2, rectTop + MyUtils.dpToPx(getContext(), 15), paint);

                // Locale.US with a literal dollar sign. For example, 12.5 is shown as "Estimate -
                // $12.50".
                label = String.format(Locale.US, "Estimate - $%.2f",pricePrediction.getEstimatedPrice());
                labelLen = paint.measureText(label);
                canvas.drawText(label, estimatedMidX - labelLen / 2, rectTop + MyUtils.dpToPx(getContext(), 30), paint);

            } catch (Exception e) {
                Logger.logE("Error drawing prediction graph", e);
            }
        }
    }

    /**
     * Fills one quarter-width band and centers its label 20dp from the top. The band holding the
     * estimate gets the estimate's color and a white label.
     */
    private void drawRectangle(Canvas canvas, float left, int alpha, String label) {
        float right = left + getWidth() / 4.0f;
        // Bands are half-open (left, right], except the first, which also accepts x from -1 up to
        // 0. With width 400 and estimatedMidX 150, only the band from 100 to 200 ("Great") is
        // highlighted. An estimate beyond the width highlights none.
        boolean containsEstimated = left == 0 ? estimatedMidX > -1 && estimatedMidX <= right : estimatedMidX > left && estimatedMidX <= right;

        paint.reset();
        paint.setStyle(Paint.Style.FILL);
        if (containsEstimated) {
            paint.setColor(estimatedColor);
            paint.setAlpha(90);
        } else {
            paint.setColor(regionalColor);
            paint.setAlpha(alpha);
        }
        canvas.drawRect(left, 0, right, totalHeight + paddingTop, paint);

        paint.reset();
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextSize(MyUtils.dpToPx(getContext(), 12));
        if (containsEstimated) {
            paint.setColor(Color.WHITE);
        } else {
            paint.setColor(regionalColor);
        }

        float labelLen = paint.measureText(label);
        float labelLeft = (float) (left + (right - left) / 2.0 - labelLen / 2.0);

        canvas.drawText(label, labelLeft, MyUtils.dpToPx(getContext(), 20), paint);
    }

    /**
     * Walks each pixel column and adds only columns whose height above minB is positive. Any
     * skipped columns are bridged by a straight segment.
     */
    private void drawCurve(Canvas canvas, double midX, double sigma, double minB, boolean fill) {
        path.reset();

        // lastHeight acts only as a started flag. It is set once at the first positive column,
        // which opens the path, and is never updated after.
        double lastHeight = 0;
        int i = 0;
        for (; i <= getWidth(); i++) {
            double a = totalMin + i * koefX;
            double b = calcB(a, midX, sigma);
            double h = (b - minB) * koefY;
            if (h > 0) {
                double y = totalHeight + paddingTop - h;
                // Clamped so a peak taller than the plot area is cut at the view's top edge.
                if (y < 0) {
                    y = 0;
                }
                if (lastHeight == 0) {
                    if (fill) {
                        // A filled shape starts on the baseline and rises to the first point, so
                        // closing the path traces along the baseline.
                        path.moveTo(i, totalHeight + paddingTop);
                        path.lineTo(i, (float) y);
                    } else {
                        path.moveTo(i, (float) y);
                    }
                    lastHeight = h;
                } else {
                    path.lineTo(i, (float) y);
                }
            }
        }
        // After the loop, i is width + 1. The fill drops to the baseline there, and close()
        // returns to the starting baseline point.
        if (fill) {
            double y = totalHeight + paddingTop;
            path.lineTo(i, (float) y);
            path.close();
        }
        canvas.drawPath(path, paint);
    }

}
