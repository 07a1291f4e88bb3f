/*
 * Price list row that shows a product's image, name, best price, stock or savings text and a
 * two-bar price estimate. Callers set price, type, flags and click listeners, then call configure,
 * which resets every part of the row so recycled views come out right. setupPrediction maps local
 * and regional estimate ranges onto one shared 60 dp scale. showCorrectPrice and
 * centerPurchaseTick drive the mark-purchased layer during user interaction.
 */
package com.weldevex.shoppingscout.ui.prices;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.model.entity.Price;
import com.weldevex.shoppingscout.utils.MyUtils;
import com.nineoldandroids.view.ViewHelper;

import java.util.Locale;

public class PriceItemView extends LinearLayout {
    private boolean skipped = false;
    /**
     * When true, configure lets the row height wrap its content and allows up to 10 name lines
     * instead of a fixed 100 dp and 2 lines.
     */
    private boolean autoHeight = false;

    private View backView;

    private ViewGroup cartOverlay;

    private TextView tvName;

    private ImageView ivIcon;

    private TextView tvLabel;

    private View layoutPrice;

    private View layoutPriceLowest;

    private TextView tvPriceLowest1;

    private TextView tvPriceLowest2;

    private TextView tvUpdatePrice;

    private TextView tvCorrectPriceLowest1;

    private TextView tvCorrectPriceLowest2;

    private TextView tvInStock;

    private ImageButton btnCorrectYes;

    private ImageButton btnCorrectNo;

    private View layoutMarkPurchased;

    private View layoutTick;

    private ImageView ivUpdatedTick;

    private TextView tvFix;

    private RelativeLayout layoutPrediction;

    private View viewLocalProgress;

    private View viewNationalProgress;

    private View frontView;

    private View viewCircleUpdated;

    private Price price;

    private PriceViewType type;

    /**
     * Stored through its accessors only; configure does not read it.
     */
    private boolean missionSubmitted;

    private boolean needsFix;

    /**
     * Attached to the price area in configure, so it must be set before configure; null clears any
     * listener left from a previous bind.
     */
    private View.OnClickListener updatePriceClickListener;

    private View.OnClickListener correctYesClickListener;

    private View.OnClickListener correctNoClickListener;

    public Price getPrice() {
        return price;
    }

    public void setPrice(Price price) {
        this.price = price;
    }

    public PriceViewType getType() {
        return type;
    }

    public void setType(PriceViewType type) {
        this.type = type;
    }

    public boolean isMissionSubmitted() {
        return missionSubmitted;
    }

    public void setMissionSubmitted(boolean missionSubmitted) {
        this.missionSubmitted = missionSubmitted;
    }

    public boolean isNeedsFix() {
        return needsFix;
    }

    public void setNeedsFix(boolean needsFix) {
        this.needsFix = needsFix;
    }

    public View.OnClickListener getUpdatePriceClickListener() {
        return updatePriceClickListener;
    }

    public void setUpdatePriceClickListener(View.OnClickListener updatePriceClickListener) {
        this.updatePriceClickListener = updatePriceClickListener;
    }

    public View.OnClickListener getCorrectYesClickListener() {
        return correctYesClickListener;
    }

    public void setCorrectYesClickListener(View.OnClickListener correctYesClickListener) {
        this.correctYesClickListener = correctYesClickListener;
    }

    public View.OnClickListener getCorrectNoClickListener() {
        return correctNoClickListener;
    }

    public void setCorrectNoClickListener(View.OnClickListener correctNoClickListener) {
        this.correctNoClickListener = correctNoClickListener;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }

    public boolean isAutoHeight() {
        return autoHeight;
    }

    public void setAutoHeight(boolean autoHeight) {
        this.autoHeight = autoHeight;
    }

    /**
     * Showing the correct-price prompt fades the mark-purchased layer out over 200 ms and only
     * then makes it INVISIBLE. It is skipped when the layer is already hidden. Hiding the prompt
     * restores the layer at once.
     */
    public void showCorrectPrice(boolean show) {
        if (show) {
            if (this.layoutMarkPurchased.getVisibility() == View.VISIBLE) {
                AlphaAnimation anim = new AlphaAnimation(1f, 0f);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        layoutMarkPurchased.setVisibility(View.INVISIBLE);
                    }
                });
                anim.setDuration(200);
                this.layoutMarkPurchased.startAnimation(anim);
            }
        } else {
            this.layoutMarkPurchased.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same rule as the not-found row: centre the tick in the dragged width less 20 dp, clamped to
     * 0. Example: drag -200 and a 120 px tick with 20 dp = 40 px gives (200 - 120) / 2 - 40 = 0.
     */
    public void centerPurchaseTick(float dragValue) {
        int rightMargin = 0;
        int width = -(int) dragValue;
        if (width > this.layoutTick.getWidth()) {
            rightMargin = (width - this.layoutTick.getWidth()) / 2 - MyUtils.dpToPx(getContext(), 20);
        }
        if (rightMargin < 0)
            rightMargin = 0;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.layoutTick.getLayoutParams();
        params.rightMargin = rightMargin;
        layoutTick.setLayoutParams(params);
    }

    /**
     * Inflates the layout and caches every child view once, so configure can run many times on a
     * recycled row without new lookups.
     */
    public PriceItemView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.item_price, this);

        View viewCorrectPricePrice = findViewById(R.id.layout_correct_price);
        // Gives the correct-price panel a white rounded background with 30-unit corners.
        MyUtils.setViewBackgroundDrawable(viewCorrectPricePrice, MyUtils.getRoundedBackground(getContext(), Color.WHITE, 30, 30, 30, 30));

        this.cartOverlay = (ViewGroup) findViewById(R.id.cart_overlay);
        this.backView = findViewById(R.id.item_list_back);

        this.frontView = findViewById(R.id.item_list_front);

        this.ivIcon = (ImageView) findViewById(R.id.iv_icon);

        this.tvName = (TextView) findViewById(R.id.tv_name);

        this.tvLabel = (TextView) findViewById(R.id.tv_label);

        this.layoutPrice = findViewById(R.id.layout_price);

        this.layoutPriceLowest = findViewById(R.id.layout_price_lowest);

        this.tvUpdatePrice = (TextView) findViewById(R.id.tv_update);

        this.tvPriceLowest1 = (TextView) findViewById(R.id.tv_price_lowest1);
        this.tvPriceLowest2 = (TextView) findViewById(R.id.tv_price_lowest2);

        this.tvCorrectPriceLowest1 = (TextView) findViewById(R.id.tv_correct_price_lowest1);
        this.tvCorrectPriceLowest2 = (TextView) findViewById(R.id.tv_correct_price_lowest2);

        this.tvInStock = (TextView) findViewById(R.id.tv_instock);

        this.btnCorrectYes = (ImageButton) findViewById(R.id.btn_correct_yes);

        this.btnCorrectNo = (ImageButton) findViewById(R.id.btn_correct_no);

        this.layoutMarkPurchased = findViewById(R.id.layout_mark_purchased);

        this.layoutTick = findViewById(R.id.layout_mark_purchased_tick);

        this.ivUpdatedTick = (ImageView) findViewById(R.id.iv_updated_tick);

        this.tvFix = (TextView) findViewById(R.id.tv_fix);
        MyUtils.setViewBackgroundDrawable(this.tvFix, MyUtils.getRoundedBackground(context, getResources().getColor(R.color.lighter_blue), 5, 5, 5, 5));

        this.layoutPrediction = (RelativeLayout) findViewById(R.id.layout_prediction);

        this.viewLocalProgress = findViewById(R.id.view_local_progress);

        this.viewNationalProgress = findViewById(R.id.view_national_progress);

        this.viewCircleUpdated = findViewById(R.id.view_circle_updated);
        // The updated marker gets a rounded light-blue background; configure keeps it GONE.
        MyUtils.setViewBackgroundDrawable(this.viewCircleUpdated, MyUtils.getRoundedBackground(context, getResources().getColor(R.color.light_blue), 4, 4, 4, 4));

    }

    public void configure() {
        // The default fixed height is 100 dp converted to pixels; it is applied to both front and
        // back views so they stay the same size.
        int height = MyUtils.dpToPx(getContext(), 100);
        this.tvName.setMinLines(2);

        if (this.autoHeight) {
            height = LinearLayout.LayoutParams.WRAP_CONTENT;
            this.tvName.setMaxLines(10);
        } else {
            this.tvName.setMaxLines(2);
        }

        ViewGroup.LayoutParams params = this.frontView.getLayoutParams();
        params.height = height;
        this.frontView.setLayoutParams(params);

        params = this.backView.getLayoutParams();
        params.height = height;
        this.backView.setLayoutParams(params);

        // Resets the mark-purchased layer to visible, so a recycled row does not keep a hidden
        // layer.
        showCorrectPrice(false);

        if (this.type == PriceViewType.PRICE_IN_CART) {
            // In-cart rows dim the overlay parent's first child to 10% opacity and hide the back
            // view; other types undo both.
            ViewHelper.setAlpha(((ViewGroup) this.cartOverlay.getParent()).getChildAt(0), 0.1f);
            this.cartOverlay.setVisibility(View.VISIBLE);
            this.backView.setVisibility(View.INVISIBLE);
        } else {
            ViewHelper.setAlpha(((ViewGroup) this.cartOverlay.getParent()).getChildAt(0), 1.0f);
            this.cartOverlay.setVisibility(View.GONE);
            this.backView.setVisibility(View.VISIBLE);
        }

        this.price.displayImage(this.ivIcon);
        this.tvName.setText(this.price.getProductName());

        this.layoutPrice.setOnClickListener(this.updatePriceClickListener);

        // Starts from the lowest price, and updated prices may replace it with a cheaper one.
        float priceValue = this.price.getLowestPrice();

        // For updated prices, takes the smallest positive value of lowest, loyalty and promo.
        // Example: 3.49, 2.99 and 0 gives 2.99, because zeros are ignored. If none is positive,
        // min stays at Float.MAX_VALUE and the lowest price is kept.
        if (this.price.isUpdated()) {
            float min = Float.MAX_VALUE;
            if (this.price.getLowestPrice() > 0 && this.price.getLowestPrice() < min) {
                min = this.price.getLowestPrice();
            }
            if (this.price.getLoyaltyPrice() > 0 && this.price.getLoyaltyPrice() < min) {
                min = this.price.getLoyaltyPrice();
            }
            if (this.price.getPromoPrice() > 0 && this.price.getPromoPrice() < min) {
                min = this.price.getPromoPrice();
            }

            if (min < Float.MAX_VALUE)
                priceValue = min;
        }

        // A zero price falls back to the highest price when that is positive.
        if (priceValue == 0.0f && this.price.getHighestPrice() > 0) {
            priceValue = this.price.getHighestPrice();
        }

        // Only when no usable price remains is the price hidden and the update prompt shown; the
        // texts below are filled in anyway.
        if (priceValue == 0.0f) {
            this.layoutPriceLowest.setVisibility(View.GONE);
            this.tvUpdatePrice.setVisibility(View.VISIBLE);
        } else {
            this.layoutPriceLowest.setVisibility(View.VISIBLE);
            this.tvUpdatePrice.setVisibility(View.GONE);
        }

        this.tvPriceLowest1.setText(MyUtils.getDollarsFromPrice(priceValue));
        this.tvPriceLowest2.setText(MyUtils.getCentsFromPrice(priceValue));

        this.tvCorrectPriceLowest1.setText(MyUtils.getDollarsFromPrice(priceValue));
        this.tvCorrectPriceLowest2.setText(MyUtils.getCentsFromPrice(priceValue));

        // Clears all status markers for a recycled row; only prediction may be turned back on, in
        // setupPrediction.
        this.ivUpdatedTick.setVisibility(View.GONE);
        this.tvFix.setVisibility(View.GONE);
        this.layoutPrediction.setVisibility(View.GONE);
        this.viewCircleUpdated.setVisibility(View.GONE);

        this.tvLabel.setText(price.getMatchingTerm());

        this.tvInStock.setVisibility(View.VISIBLE);
        if (this.type == PriceViewType.SWAP_HEADER) {
            // Swap headers show the savings percentage rounded to a whole number, e.g. 24.6 gives
            // "save 25%"; prediction stays hidden for them.
            this.tvInStock.setText(String.format(Locale.US, "save %.0f%%", price.getSavingsPerc()));
        } else {
            this.tvInStock.setText(price.getStockText());

            setupPrediction();
        }

        // An empty matching term leaves the label INVISIBLE rather than GONE, so it still takes
        // its space.
        if (this.tvLabel.getText().toString().length() > 0)
            this.tvLabel.setVisibility(View.VISIBLE);
        else
            this.tvLabel.setVisibility(View.INVISIBLE);

        this.btnCorrectYes.setOnClickListener(this.correctYesClickListener);
        this.btnCorrectNo.setOnClickListener(this.correctNoClickListener);
    }

    public enum PriceViewType {
        PRICE,
        PRICE_IN_CART,
        SWAP_HEADER
    }

    /**
     * Hidden when either the local or the regional estimate has both bounds at zero. Otherwise
     * both ranges share one scale from the lower minimum to the higher maximum across 60 dp.
     */
    private void setupPrediction() {


        if ((price.getEstimatedPriceMin() == 0 && price.getEstimatedPriceMax() == 0) ||
                (price.getEstimatedRegionalPriceMin() == 0 && price.getEstimatedRegionalPriceMax() == 0)) {
            this.layoutPrediction.setVisibility(View.GONE);
        } else {
            this.layoutPrediction.setVisibility(View.VISIBLE);

            int layoutWidth = MyUtils.dpToPx(getContext(), 60);
            float minPrice = Math.min(price.getEstimatedPriceMin(), price.getEstimatedRegionalPriceMin());
            float maxPrice = Math.max(price.getEstimatedPriceMax(), price.getEstimatedRegionalPriceMax());

            // Example: local 2 to 4 and regional 3 to 6 give min 2, max 6 and range 4. With W = 60
            // dp in px, local spans 0 to W/2 and regional spans W/4 to W.
            float range = maxPrice - minPrice;

            float lc1 = safeDivide((price.getEstimatedPriceMin() - minPrice) * layoutWidth, range);
            float nc1 = safeDivide((price.getEstimatedRegionalPriceMin() - minPrice) * layoutWidth, range);
            float lc2 = safeDivide((price.getEstimatedPriceMax() - minPrice) * layoutWidth, range);
            float nc2 = safeDivide((price.getEstimatedRegionalPriceMax() - minPrice) * layoutWidth, range);


            // Regional estimates size viewNationalProgress: its width is nc2 - nc1 and its left
            // margin is nc1, 4 dp tall and aligned to the bottom.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (nc2 - nc1),
                    MyUtils.dpToPx(getContext(), 4));
            params.leftMargin = (int) nc1;
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            this.viewNationalProgress.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams((int) (lc2 - lc1),
                    MyUtils.dpToPx(getContext(), 5));
            params.leftMargin = (int) lc1;
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            this.viewLocalProgress.setLayoutParams(params);

            // The local bar is 5 dp tall and brought to the front, so it draws over the regional
            // bar where they overlap.
            this.viewLocalProgress.bringToFront();

            int localColor;
            // Green when the local estimate is at or below the regional one, orange otherwise.
            if (this.price.getEstimatedPrice() <= this.price.getEstimatedRegionalPrice()) {
                localColor = getResources().getColor(R.color.light_green);
            } else {
                localColor = getResources().getColor(R.color.orange);
            }

            MyUtils.setViewBackgroundDrawable(this.viewLocalProgress, MyUtils.getRoundedBackground(getContext(), localColor, 2, 2, 2, 2));
            MyUtils.setViewBackgroundDrawable(this.viewNationalProgress, MyUtils.getRoundedBackground(getContext(), getResources().getColor(android.R.color.darker_gray), 2, 2, 2, 2));
        }
    }

    /**
     * Returns 0 for a zero divisor. When all bounds are equal, the range is 0, so both bars get
     * zero width and zero margin instead of NaN or infinite sizes.
     */
    private float safeDivide(float m, float d) {
        return (d != 0) ? (m / d) : 0.0f;
    }

}
