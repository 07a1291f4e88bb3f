/*
 * A card that shows one price of a Price entity, chosen by a PriceType, and forwards taps on three
 * areas to listeners set by the caller. Callers set price and type first and then call
 * configure(), which fills the texts and wires the click handlers. Each handler passes the card
 * itself to its listener, not the tapped child view. showOverlay() fades a colored banner in or
 * out over the card. It reads price and type whenever the status is not NONE.
 */
package com.weldevex.shoppingscout.ui.prices;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.model.entity.Price;
import com.weldevex.shoppingscout.utils.MyDateUtils;

import java.util.Locale;

public class PricePickerView extends RelativeLayout {

    /**
     * Together, price and type select which title, quantity, value and expiry of the Price are
     * shown. configure() and the non-NONE branch of showOverlay() dereference price, so it must be
     * set before either runs.
     */
    private Price price;
    private Price.PriceType type;

    private TextView tvTitle;
    private TextView tvPrice;
    private TextView tvExpires;
    private TextView tvOffer;

    private TextView tvOverlay;

    /**
     * These listeners are read inside the click handlers at tap time, so replacing one after
     * configure() takes effect without configuring again.
     */
    private View.OnClickListener updatePriceClickListener;
    private View.OnClickListener validatePriceClickListener;
    private View.OnClickListener overlayClickListener;

    private View layoutTick;
    private View layoutDesciption;

    public PricePickerView(Context context) {
        super(context);
        init();
    }

    public PricePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PricePickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflates the layout into this view as its children, caches the child views, and then hides
     * the overlay. This order is needed because showOverlay() touches tvOverlay.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_price_picker, this);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvPrice = (TextView) findViewById(R.id.tv_price);
        tvExpires = (TextView) findViewById(R.id.tv_expires);
        tvOffer = (TextView) findViewById(R.id.tv_offer);
        tvOverlay = (TextView) findViewById(R.id.tv_overlay);
        layoutTick = findViewById(R.id.layout_tick);
        layoutDesciption = findViewById(R.id.layout_description);

        // NONE with animated false only sets the overlay INVISIBLE and never reads price, which is
        // still null here.
        showOverlay(Price.PriceUpdateStatus.NONE, false);
    }

    public Price getPrice() {
        return price;
    }

    public void setPrice(Price price) {
        this.price = price;
    }

    public Price.PriceType getType() {
        return type;
    }

    public void setType(Price.PriceType type) {
        this.type = type;
    }

    public View.OnClickListener getUpdatePriceClickListener() {
        return updatePriceClickListener;
    }

    public void setUpdatePriceClickListener(View.OnClickListener updatePriceClickListener) {
        this.updatePriceClickListener = updatePriceClickListener;
    }

    public View.OnClickListener getValidatePriceClickListener() {
        return validatePriceClickListener;
    }

    public void setValidatePriceClickListener(View.OnClickListener validatePriceClickListener) {
        this.validatePriceClickListener = validatePriceClickListener;
    }

    public View.OnClickListener getOverlayClickListener() {
        return overlayClickListener;
    }

    public void setOverlayClickListener(View.OnClickListener overlayClickListener) {
        this.overlayClickListener = overlayClickListener;
    }

    public void configure() {
        tvTitle.setText(price.getPriceTitle(type));
        // Locale.US keeps a dot as the decimal separator. For example, quantity 2 and value 3.5
        // give "Price: 2 for 3.50". %d requires an integral quantity, or Formatter throws.
        tvPrice.setText(String.format(Locale.US, "Price: %d for %.2f",
                price.getQuantity(type), price.getPriceValue(type)));
        // The expiry row is shown only when the selected price has an expiry date and is removed
        // from layout otherwise.
        if (price.getExpires(type) != null) {
            tvExpires.setVisibility(VISIBLE);
            tvExpires.setText("Expires: "  + MyDateUtils.formatDateLocal(getContext(), price.getExpires(type)));
        } else {
            tvExpires.setVisibility(GONE);
        }
        tvOffer.setVisibility(GONE);

        // Each wrapper hands PricePickerView.this to the listener, so a listener can cast the view
        // and read getPrice() and getType() to know which card was tapped.
        layoutDesciption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (updatePriceClickListener != null) {
                    updatePriceClickListener.onClick(PricePickerView.this);
                }
            }
        });

        layoutTick.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (validatePriceClickListener != null) {
                    validatePriceClickListener.onClick(PricePickerView.this);
                }
            }
        });

        tvOverlay.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (overlayClickListener != null) {
                    overlayClickListener.onClick(PricePickerView.this);
                }
            }
        });
    }

    /**
     * NONE hides the banner; VALIDATED and every other status show it with a title-based message.
     * When animated, a fade runs only if the banner is not already in the target state.
     */
    public void showOverlay(Price.PriceUpdateStatus status, boolean animated) {
        if (status == Price.PriceUpdateStatus.NONE) {
            if (animated) {
                if (tvOverlay.getVisibility() == View.VISIBLE) {
                    // A view animation does not change the view's visibility, so onAnimationEnd
                    // must set INVISIBLE. Otherwise the banner would be drawn fully opaque again
                    // once the 200 ms fade ends.
                    AlphaAnimation anim = new AlphaAnimation(1, 0);
                    anim.setDuration(200);
                    anim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            tvOverlay.setVisibility(INVISIBLE);
                        }
                    });
                    tvOverlay.startAnimation(anim);
                }
            } else {
                tvOverlay.setVisibility(INVISIBLE);
            }
        } else {
            // Any non-NONE status other than VALIDATED is shown as "now Updated" on a green
            // background.
            if (status == Price.PriceUpdateStatus.VALIDATED) {
                tvOverlay.setText(price.getPriceTitle(type) + " now Validated");
                tvOverlay.setBackgroundColor(Color.parseColor("#ee39bcfe"));
            } else {
                tvOverlay.setText(price.getPriceTitle(type) + " now Updated");
                tvOverlay.setBackgroundColor(Color.parseColor("#ee81b853"));
            }
            // Sizes the banner to the card's current height so it covers the whole card. Before
            // the first layout, getHeight() is 0.
            tvOverlay.setHeight(getHeight());
            if (animated) {
                // The fade-in starts only from INVISIBLE. If the banner is VISIBLE or GONE, only
                // its text and color change.
                if (tvOverlay.getVisibility()  == View.INVISIBLE) {
                    AlphaAnimation anim = new AlphaAnimation(0, 1);
                    anim.setDuration(200);
                    anim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            // Setting VISIBLE at the start of the fade lets the 0-to-1 alpha
                            // animation be seen.
                            tvOverlay.setVisibility(VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }
                    });
                    tvOverlay.startAnimation(anim);
                }
            } else {
                tvOverlay.setVisibility(VISIBLE);
            }
        }
    }
}
