/*
 * First step of adding a scanned product: the user fills in a description, a total size and a
 * unit. The three inputs are treated as boxes walked in order: description, then number, then
 * unit, then save. selectBox is the single state switch: it records activeBox, resets colours,
 * keyboard, toolbar and list, then after a short delay focuses the chosen box and shows its
 * prompt. Saving builds and saves a PriceSubmission and starts AddProductImageActivity for a
 * result; RESULT_OK from it is passed back and this activity finishes. The description, number and
 * unit survive recreation through the saved instance bundle.
 */
package com.weldevex.shoppingscout.ui.scanner;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.model.entity.PriceSubmission;
import com.weldevex.shoppingscout.ui.SSActivity;
import com.weldevex.shoppingscout.utils.MyUtils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * Add product page, user can add product information, then take a product
 * image.
 */
public class AddProductDescActivity extends SSActivity {

    // Id for activity results
    private static final int REQUEST_ADDIMAGE = 1;

    // Find child views
    private EditText editDescription, editNumber;
    private LinearLayout layoutBoxes, layoutNumber, layoutUnit;
    private TextView tvNumberTitle, tvUnitTitle, tvUnit, tvToolbarTitle;
    private View activeBox, toolbar;
    private Button btnNext, btnSave;
    private ListView listView;

    // Flag for whether a bottom control is displayed
    private boolean bottomControlDisplayed = false;

    // Colors
    private int blueColor, grayColor;

    // Unit
    private String[] unitNames = new String[] { "None", "kg", "oz", "g", "yd", "ea", "pt", "sqft", "ml", "pk", "ft",
            "lb", "gal", "in", "qt", "L" };
    /**
     * Defaults to "oz". It is replaced by a tap in the unit list or by the restored instance
     * state, and it is saved as the product's unit.
     */
    private String selectedUnitType = "oz";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A positive shoppingListId logs "scan_item". A missing extra defaults to 0 and logs
        // "scan_barcode". The same id is forwarded to the image step.
        if (getIntent().getLongExtra("shoppingListId", 0L) > 0) {
            // Log scan item action
            logAction("scan_item");
        } else {
            // Log scan barcode action
            logAction("scan_barcode");
        }

        setContentView(R.layout.activity_add_product_desc);
        setTitle("Add a Product");

        // Box click listener
        View.OnClickListener boxClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectBox(v);
            }
        };

        // Keyboard next listener
        View.OnKeyListener keyboardNextListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up of ENTER is handled, so one press acts once; returning true
                // consumes it. selectBox(null) goes to the no-box branch, which hides the keyboard
                // and shows Save.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    selectBox(null);
                    return true;
                }
                return false;
            }
        };

        // Description field
        editDescription = (EditText) findViewById(R.id.edit_description);
        // Focusing the field directly runs the same path as navigating to it, so the colours,
        // toolbar and keyboard stay consistent.
        editDescription.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    selectBox(editDescription);
                }
            }
        });

        // Bottom boxes
        layoutBoxes = (LinearLayout) findViewById(R.id.layout_boxes);
        MyUtils.setViewBackgroundDrawable(layoutBoxes, MyUtils.getRoundedBackground(this, getResources().getColor(
                R.color.lighter_gray), 5, 5, 5, 5));

        // Number field
        layoutNumber = (LinearLayout) findViewById(R.id.layout_number);
        layoutNumber.setOnClickListener(boxClickListener);

        editNumber = (EditText) findViewById(R.id.edit_number);
        // Focus on the number field selects its whole box, because activeBox is compared against
        // layoutNumber and not against editNumber.
        editNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    selectBox(layoutNumber);
                }
            }
        });
        editNumber.setOnKeyListener(keyboardNextListener);
        // The default total size is 1.
        editNumber.setText(Integer.toString(1));

        tvNumberTitle = (TextView) findViewById(R.id.tv_number_title);

        // Unit type field
        layoutUnit = (LinearLayout) findViewById(R.id.layout_unit);
        layoutUnit.setOnClickListener(boxClickListener);

        tvUnitTitle = (TextView) findViewById(R.id.tv_unit_title);
        tvUnit = (TextView) findViewById(R.id.tv_unit);

        // Toolbar for showing description
        toolbar = findViewById(R.id.toolbar);
        tvToolbarTitle = (TextView) findViewById(R.id.tv_toolbar_title);

        // Next button
        btnNext = (Button) findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectNextBox();
            }
        });

        // Save button
        btnSave = (Button) findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddProductImage();
            }
        });

        listView = (ListView) findViewById(R.id.listview);

        // Get colors
        blueColor = getResources().getColor(R.color.lighter_blue);
        grayColor = getResources().getColor(android.R.color.darker_gray);

        if (savedInstanceState != null) {
            editDescription.setText(savedInstanceState.getString("description"));
            editNumber.setText(savedInstanceState.getString("number"));
            selectedUnitType = savedInstanceState.getString("selectedUnitType");
        }

        // Initial state: no toolbar, the list hidden at once without animation, and since
        // activeBox is still null, neither box is highlighted.
        hideToolbar();
        hideListView(false);
        updateBoxColors();
        updateUnitTypeText();

        // Automatically select description box after 500 ms
        selectBoxOnStart(editDescription);
    }

    /**
     * Posts to a Handler bound to the calling thread's looper, which is the main thread when
     * called from onCreate.
     */
    private void selectBoxOnStart(final View box) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                selectBox(box);
            }
        }, 500);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("number", editNumber.getText().toString());
        outState.putString("description", editDescription.getText().toString());
        outState.putString("selectedUnitType", selectedUnitType);
    }

    /**
     * Central box switch. The same-box check also stops re-entry: the runnable below calls
     * requestFocus, which fires the focus listeners, and they call selectBox with the box that is
     * already active, so they return at once.
     */
    private void selectBox(final View box) {
        // Exclude duplicate call for same object
        if (box == activeBox)
            return;

        activeBox = box;

        // Save is hidden on every switch; only the branch with no box shows it again.
        btnSave.setVisibility(View.GONE);
        updateBoxColors();
        MyUtils.hideKeyboard(this);
        hideToolbar();
        hideListView(true);

        // De-focus current text field
        View currentFocusView = getCurrentFocus();
        if (currentFocusView != null) {
            currentFocusView.clearFocus();
        }

        // Select a field after showing animation
        int delay = 0;
        // The 100 ms delay matches the 100 ms hide animation in hideListView, so the list is
        // normally GONE again by the time showListView checks it.
        if (bottomControlDisplayed) {
            delay = 100;
        }
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (box == editDescription) {
                    // The number and unit boxes row is hidden while the description is edited and
                    // shown for the other two boxes.
                    layoutBoxes.setVisibility(View.GONE);
                    editDescription.requestFocus();
                    MyUtils.showKeyboard(editDescription);
                    showToolbar("What product did you find?");

                    bottomControlDisplayed = true;
                } else if (box == layoutNumber) {
                    layoutBoxes.setVisibility(View.VISIBLE);
                    editNumber.requestFocus();
                    MyUtils.showKeyboard(editNumber);
                    showToolbar("What's the product total size?");

                    bottomControlDisplayed = true;
                } else if (box == layoutUnit) {
                    layoutBoxes.setVisibility(View.VISIBLE);
                    showToolbar("What measurement is used?");
                    // The adapter and click listener are rebuilt each time the unit box is
                    // selected. A tap only updates the unit and colours and does not advance.
                    listView.setAdapter(new ArrayAdapter<String>(AddProductDescActivity.this,
                            android.R.layout.simple_list_item_1, unitNames));
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View v, int position, long itemId) {
                            selectedUnitType = unitNames[position];
                            updateUnitTypeText();
                            updateBoxColors();
                        }
                    });
                    showListView();

                    bottomControlDisplayed = true;
                } else {
                    // Covers null and any view other than the three boxes: no prompt is shown and
                    // Save becomes visible.
                    bottomControlDisplayed = false;
                    btnSave.setVisibility(View.VISIBLE);
                }
            }
        }, delay);
    }

    /**
     * Advances description, then number, then unit, then saves. With no active box,
     * selectBox(null) returns at once because activeBox is already null.
     */
    private void selectNextBox() {
        if (activeBox == editDescription) {
            // Select number field
            selectBox(layoutNumber);
        } else if (activeBox == layoutNumber) {
            // select unit field
            selectBox(layoutUnit);
        } else if (activeBox == layoutUnit) {
            // Next button on unit field is recognized "save"
            showAddProductImage();
        } else {
            // Hides keyboard
            selectBox(null);
        }
    }

    private void showAddProductImage() {
        // Get price submission
        PriceSubmission priceSub = new PriceSubmission();
        priceSub.setProdDescription(editDescription.getText().toString());
        // 1.0f is passed to strToFloat as the fallback value for the typed size.
        priceSub.setTotalSize(MyUtils.strToFloat(editNumber.getText().toString(), 1.0f));
        priceSub.setUom(selectedUnitType);
        priceSub.setUpc(getIntent().getStringExtra("barcode"));
        priceSub.setWaitingForSubmit(false);

        // The submission is saved before the intent is built, and its id is then passed to the
        // image step as priceSubId.
        priceSub.save(this);

        // Start AddProductImageActivity
        Intent intent = new Intent(this, AddProductImageActivity.class);
        intent.putExtra("shoppingListId", getIntent().getLongExtra("shoppingListId", 0L));
        intent.putExtra("fromSwap", getIntent().getBooleanExtra("fromSwap", false));
        intent.putExtra("priceSubId", priceSub.getId());
        startActivityForResult(intent, REQUEST_ADDIMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is forwarded and ends this activity. Any other result leaves the user
        // here to edit.
        if (requestCode == REQUEST_ADDIMAGE && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Updates box and field colors
     */
    private void updateBoxColors() {
        // Reset colors
        MyUtils.setViewBackgroundDrawable(layoutNumber, null);
        editNumber.setTextColor(blueColor);
        tvNumberTitle.setTextColor(grayColor);

        MyUtils.setViewBackgroundDrawable(layoutUnit, null);
        tvUnit.setTextColor(blueColor);
        tvUnitTitle.setTextColor(grayColor);

        // Select colors
        if (activeBox == layoutNumber) {
            MyUtils.setViewBackgroundDrawable(activeBox,
                    MyUtils.getRoundedBackground(this, blueColor, 5, 0, 5, 0));

            editNumber.setTextColor(Color.WHITE);
            tvNumberTitle.setTextColor(Color.WHITE);
        } else if (activeBox == layoutUnit) {
            MyUtils.setViewBackgroundDrawable(activeBox,
                    MyUtils.getRoundedBackground(this, blueColor, 0, 5, 0, 5));

            tvUnit.setTextColor(Color.WHITE);
            tvUnitTitle.setTextColor(Color.WHITE);
        }
    }

    private void updateUnitTypeText() {
        tvUnit.setText(selectedUnitType);
    }

    private void hideToolbar() {
        toolbar.setVisibility(View.GONE);
    }

    private void showToolbar(String title) {
        toolbar.setVisibility(View.VISIBLE);
        tvToolbarTitle.setText(title);
    }

    /**
     * Runs only when the list is GONE. It starts the list with its bottom margin at -230 dp and
     * animates the margin to 0 over 100 ms; at a density of 2 that is -460 px to 0.
     */
    private void showListView() {
        if (listView.getVisibility() == View.GONE) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView.getLayoutParams();
            params.bottomMargin = -MyUtils.dpToPx(this, 230);
            listView.setLayoutParams(params);
            listView.setVisibility(View.VISIBLE);

            ValueAnimator animator = ValueAnimator.ofInt(params.bottomMargin, 0);
            animator.setDuration(100);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView.getLayoutParams();
                    params.bottomMargin = (Integer) animation.getAnimatedValue();
                    listView.setLayoutParams(params);
                }
            });
            animator.start();
        }
    }

    private void hideListView(boolean animated) {
        // The non-animated path is used from onCreate, where the list must start hidden without
        // any motion.
        if (!animated) {
            listView.setVisibility(View.GONE);
        } else {
            if (listView.getVisibility() == View.VISIBLE) {
                // Reverses the show animation, from 0 to -230 dp, and sets GONE only when it ends,
                // so showListView's GONE check fails until then.
                ValueAnimator animator = ValueAnimator.ofInt(0, -MyUtils.dpToPx(this, 230));
                animator.setDuration(100);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView.getLayoutParams();
                        params.bottomMargin = (Integer) animation.getAnimatedValue();
                        listView.setLayoutParams(params);
                    }
                });
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animator arg0) {
                        listView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator arg0) {
                    }
                });
                animator.start();
            }
        }
    }
}
