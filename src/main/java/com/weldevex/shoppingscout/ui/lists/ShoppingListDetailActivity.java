/*
 * Shows one shopping list and lets the user rename it, change its image, add items by name or
 * scanner, delete items and share the list. onCreate builds the header and list, then refresh()
 * loads the list row named by the launching intent and calls loadItems(), which syncs over the
 * network when it can. Either way the data ends in refreshItems(), which reads the database into
 * items and redraws the rows. The adapter, menu, toolbar and savings button all read shared state:
 * items, the editing flag, keyboardShown and whether editSearch is visible. ACTION_UPDATE_ITEMS
 * broadcasts for this list reload the items, and successful changes send ACTION_UPDATE_LISTS.
 */
package com.weldevex.shoppingscout.ui.lists;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weldevex.shoppingscout.Config;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSFinishListener;
import com.weldevex.shoppingscout.SSImageLoader;
import com.weldevex.shoppingscout.SSRequest;
import com.weldevex.shoppingscout.SSSocialSharer;
import com.weldevex.shoppingscout.components.LoadingView;
import com.weldevex.shoppingscout.components.MyFrameLayout;
import com.weldevex.shoppingscout.model.entity.Price;
import com.weldevex.shoppingscout.model.entity.ShoppingList;
import com.weldevex.shoppingscout.model.entity.ShoppingListItem;
import com.weldevex.shoppingscout.model.entity.ShoppingListItemValue;
import com.weldevex.shoppingscout.model.entity.User;
import com.weldevex.shoppingscout.ui.SSActivity;
import com.weldevex.shoppingscout.ui.scanner.ScannerActivity;
import com.weldevex.shoppingscout.ui.trip.TripActivity;
import com.weldevex.shoppingscout.utils.Logger;
import com.weldevex.shoppingscout.utils.MyAlertDialog;
import com.weldevex.shoppingscout.utils.MyProgressDialog;
import com.weldevex.shoppingscout.utils.MyUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.flurry.android.FlurryAgent;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeListViewListener;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ShoppingListDetailActivity extends SSActivity {

    /**
     * Request codes that selectImage passes to startActivityForResult and onActivityResult
     * matches; the two values must stay distinct.
     */
    private static final int PICK_IMAGE_FROM_FILE = 1;
    private static final int CAPTURE_IMAGE = 2;

    private View layoutHeader;
    private ImageView ivImage;
    private TextView tvCount;
    private EditText editName;
    /**
     * Pending item-load request; loadItems closes the previous one before replacing it, and
     * onDestroy closes the last one.
     */
    private SSRequest request;
    /**
     * Pending suggestion lookup; it is closed when the search text changes, when the search field
     * is hidden and in onDestroy.
     */
    private SSRequest suggestRequest;
    /**
     * Items of the current list, newest first, as read by refreshItems. The adapter reads this
     * field directly, so adapter positions 1..size map to indices 0..size-1.
     */
    private List<ShoppingListItem> items = new ArrayList<>();
    private ShoppingList shoppingList;
    private SwipeListView listView;
    private View toolbar;

    private FrameLayout layoutBtnSavings;
    private Button btnSavings;

    private EditText editSearch;
    private ListView listViewSearch;
    private View layoutButtons;

    /**
     * One adapter instance. Its rows depend on items, editing and editSearch visibility, so every
     * change to those is followed by notifyDataSetChanged.
     */
    private DetailAdapter detailAdapter = new DetailAdapter();
    private ArrayAdapter<String> searchAdapter;
    /**
     * Backing list for searchAdapter. It is only changed in place with clear and addAll, so the
     * adapter keeps holding the same list object.
     */
    private List<String> suggestedItems = new ArrayList<>();

    // add delay while loading items
    private Handler handler = new Handler();
    /**
     * Debounce task. searchTextChanged removes it and posts it again 500 ms later, so a suggestion
     * lookup runs only after typing pauses.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            loadSuggestedItems();
        }
    };

    /**
     * Item picked from a swiped row's back view. It is deleted in onClosed once the row has
     * finished closing, then reset to null.
     */
    private ShoppingListItem itemToDelete = null;
    /**
     * Camera output URI in string form. It is kept in the saved state because the activity can be
     * recreated while the camera app is open.
     */
    private String capturedImageUri = null;

    /**
     * True while the list name and the per-item delete icons are editable. Menu item 1 sets it and
     * stopEditing(true) clears it.
     */
    private boolean editing = false;

    private View rootView;
    /**
     * Set by the global layout listener when the root view is shorter than the window by more than
     * the 100 dp threshold, which is taken to mean the soft keyboard is up.
     */
    private boolean keyboardShown = false;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_shopping_list_detail);
        setTitle("Build List");

        // disable hiding keyboard
        disableHidingKeyboard = true;

        createHeader();
        createListView();

        toolbar = findViewById(R.id.toolbar);
        View btnScan = findViewById(R.id.btn_scan);
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScanner();
            }
        });
        View btnExit = findViewById(R.id.btn_exit);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideEditSearch();
            }
        });

        // The adapter wraps suggestedItems itself. Clearing or filling that list and then calling
        // notifyDataSetChanged updates the visible suggestions.
        searchAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, suggestedItems);
        listViewSearch = (ListView) findViewById(R.id.listview_search);
        listViewSearch.setAdapter(searchAdapter);
        listViewSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                sendEvent("list management", "add item quick add", "android");
                // A tapped suggestion is added by its text, the same path as pressing Enter in the
                // search field.
                addItem(suggestedItems.get(position));
            }
        });
        listViewSearch.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // Any change in scroll state hides the keyboard so more suggestions fit on screen.
                MyUtils.hideKeyboard(ShoppingListDetailActivity.this);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {

            }
        });

        rootView = findViewById(R.id.rootview);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout() {
                if (rootView.getRootView() != null)
                {
                    // Compares the window height with the root view height. For example, if the
                    // threshold comes to 300 px, a window of 1920 px with a root of 1100 px leaves
                    // a gap of 820, so the keyboard counts as shown.
                    if (rootView.getRootView().getHeight() - rootView.getHeight() > MyUtils.dpToPx(ShoppingListDetailActivity.this, 100))
                    {
                        keyboardShown = true;
                        if (editSearch.getVisibility() == View.VISIBLE)
                        {
                            // The toolbar with the scan and exit buttons is shown only while the
                            // search field is open and the keyboard is up. Every other case makes
                            // it invisible.
                            toolbar.setVisibility(View.VISIBLE);
                        }
                        // The savings button depends on keyboardShown, so it is checked again on
                        // every layout pass in both branches.
                        showOrHideBtnSavings();
                    }
                    else
                    {
                        keyboardShown = false;
                        toolbar.setVisibility(View.INVISIBLE);
                        showOrHideBtnSavings();
                    }
                }
            }
        });

        btnSavings = (Button) findViewById(R.id.btn_savings);
        btnSavings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEvent("list management", "see savings", "android");
                logAction("plan_trip");
                FlurryAgent.logEvent("See Plan");

                // Opens the trip screen for the loaded list, so shoppingList must already be set.
                Intent intent = new Intent(ShoppingListDetailActivity.this, TripActivity.class);
                intent.putExtra("shoppingListId", shoppingList.getId());
                startActivity(intent);
            }
        });
        layoutBtnSavings = (FrameLayout) findViewById(R.id.layout_btn_savings);
        // Starts hidden; showOrHideBtnSavings makes it visible once items exist and the keyboard
        // is down.
        layoutBtnSavings.setVisibility(View.GONE);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.weldevex.shoppingscout.ACTION_UPDATE_ITEMS");
        // Registered here and unregistered in onDestroy. The two calls must stay paired, because
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered.
        registerReceiver(refreshReceiver, filter);

        if (savedInstance != null) {
            // Restores the camera output URI so that a CAPTURE_IMAGE result delivered after
            // recreation still finds its file.
            capturedImageUri = savedInstance.getString("capturedImageUri");
        }

        refresh();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (capturedImageUri != null) {
            outState.putString("capturedImageUri", capturedImageUri);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (request != null) {
            request.close();
        }
        if (suggestRequest != null)
        {
            suggestRequest.close();
        }
        handler.removeCallbacks(runnable);

        unregisterReceiver(refreshReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        if (editSearch.getVisibility() != View.VISIBLE) {
            if (editing) {
                menu.add(0, 1, 0, "Done").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            } else {
                menu.add(0, 1, 0, "Edit").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        if (item.getItemId() == 1) {
            if (editing) {
                updateList();
            } else {
                // Passes false so the keyboard stays up, since the name field is about to be typed
                // into.
                hideEditSearch(false);
                editName.setEnabled(true);
                editName.setInputType(InputType.TYPE_CLASS_TEXT);
                editName.setBackgroundResource(R.drawable.edittextbg_focused);
                editName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.edit_icon, 0);
                editing = true;
                detailAdapter.notifyDataSetChanged();
                invalidateOptionsMenu();
                FlurryAgent.logEvent("Edit Button");
            }
        } else if (item.getItemId() == android.R.id.home) {
            if (editSearch.getVisibility() == View.VISIBLE) {
                hideEditSearch();
            } else {
                finish();
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Always clears focus, hides the keyboard and closes swiped rows. With done true it also
     * leaves edit mode: it disables the name field, puts back the stored name (dropping unsaved
     * text) and rebuilds the rows and menu. With false, editing stays on so the user can correct
     * the name and try again.
     */
    private void stopEditing(boolean done) {
        editName.clearFocus();
        MyUtils.hideKeyboard(this);
        listView.closeOpenedItems();

        if (done)
        {
            editName.setEnabled(false);
            editName.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            editing = false;
            detailAdapter.notifyDataSetChanged();
            invalidateOptionsMenu();
            // Resets the text to the stored name. After a successful update this is already the
            // new name; after a cancel it discards the edit.
            editName.setText(shoppingList.getName());
            editName.setBackgroundColor(Color.TRANSPARENT);
            editName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * Has three outcomes. A name equal to the stored one just leaves edit mode. A blank name
     * (after trimming) shows a warning and stays in edit mode. Otherwise, when the network check
     * passes, it sends a PUT with the trimmed name. Example: " Groceries " against a stored
     * "Groceries" is not equal and not blank, so it is sent as "Groceries".
     */
    private void updateList() {
        stopEditing(false);

        if (editName.getText().toString().equals(shoppingList.getName())) {
            stopEditing(true);
        } else if (editName.getText().toString().trim().length() == 0) {
            MyAlertDialog.showMessage(this, MyAlertDialog.MyAlertDialogType.WARNING, "Error", "You have to set a name.");
        } else if (Config.checkNetworkAvailable(this)) {
            MyProgressDialog.show(ShoppingListDetailActivity.this, "Updating list...");

            // The PUT carries the full list record (id, owner id, status, name and image URL), not
            // just the new name.
            SSRequest request = new SSRequest(String.format("v2/shoppingLists/%d", shoppingList.getId()), SSRequest.SSRequestMethod.PUT);
            request.addParam("id", shoppingList.getId());
            request.addParam("userId", User.getLoggedUser().getId());
            request.addParam("status", "ACTIVE");
            request.addParam("name", editName.getText().toString().trim());
            request.addParamString("imageUrl", shoppingList.getImageUrl());
            request.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
                @Override
                public void onFinish(SSRequest aRequest, String responseString, Object responseObject) {
                    MyProgressDialog.hide();
                    if (aRequest.isOk()) {
                        try
                        {
                            // The local row is changed only after the server accepts the update.
                            // The broadcast then tells list screens to reload.
                            shoppingList.setName(editName.getText().toString().trim());
                            getHelper().getShoppingListDao().update(shoppingList);

                            sendBroadcast(new Intent("com.weldevex.shoppingscout.ACTION_UPDATE_LISTS"));
                            stopEditing(true);
                        }
                        catch (Exception e)
                        {
                            Logger.logE("Error during adding list", e);
                            MyAlertDialog.showMessage(ShoppingListDetailActivity.this,
                                    MyAlertDialog.MyAlertDialogType.WARNING,
                                    "Error", "Error during updating list!");
                        }
                    } else {
                        MyAlertDialog.showMessage(ShoppingListDetailActivity.this,
                                MyAlertDialog.MyAlertDialogType.WARNING,
                                "Error", aRequest.getErrorMessage());
                    }
                }
            });
            request.exec();
        }
    }

    private void showScanner() {
        sendEvent("list management", "intend to add item from list", "android");

        // Closes the search field before leaving, so it is not still open when the user returns.
        hideEditSearch();

        Intent intent = new Intent(this, ScannerActivity.class);
        intent.putExtra("shoppingListId", shoppingList.getId());
        startActivity(intent);
    }

    private void refresh() {
        // Reads the list id from the launching intent, with 0 when absent. A missing row finishes
        // the activity and returns early, before the header is filled and loadItems runs.
        try {
            shoppingList = getHelper().getShoppingListDao().queryForId(getIntent().getLongExtra("shoppingListId", 0));

            if (shoppingList == null) {
                finish();
                return;
            }
        } catch (SQLException e) {
            Logger.logE("Error loading shopping list and items from db", e);
        }

        editName.setText(shoppingList.getName());
        SSImageLoader.displayImage(shoppingList.getImageUrl(), ivImage, R.drawable.item_default);

        loadItems();
    }

    /**
     * Acts only on ACTION_UPDATE_ITEMS whose shoppingListId matches this list; broadcasts for
     * other lists are ignored. A match reloads from the local database only, with no network call.
     */
    private BroadcastReceiver refreshReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals("com.weldevex.shoppingscout.ACTION_UPDATE_ITEMS")) {
                        if (intent.getLongExtra("shoppingListId", 0) != shoppingList.getId()) {
                            return;
                        }

                        refreshItems();
                    }
                }
            };

    /**
     * Queries every item of this list, newest dateCreated first, and replaces the items reference
     * with the new result. It then updates the count label, the savings button and the rows. Only
     * a count of exactly one is singular: 0 gives "0 items", 1 gives "1 item", 3 gives "3 items".
     */
    private void refreshItems()
    {
        try
        {
            QueryBuilder<ShoppingListItem, Long> builder = getHelper().getShoppingListItemDao().queryBuilder();
            builder.where().eq("shoppingList_id", shoppingList.getId());
            items = builder.orderByRaw("dateCreated DESC").query();

            if (items.size() != 1)
            {
                tvCount.setText(String.format("%d items", items.size()));
            }
            else
            {
                tvCount.setText(String.format("%d item", items.size()));
            }

            showOrHideBtnSavings();
            detailAdapter.notifyDataSetChanged();

        } catch (SQLException e)
        {
            Logger.logE("Error loading items", e);
        }
    }

    /**
     * Shows the button only with at least one item and the keyboard down. For example, 2 items
     * with the keyboard up gives GONE, and 0 items gives GONE in any case.
     */
    private void showOrHideBtnSavings()
    {
        if (items.size() > 0 && !keyboardShown) {
            layoutBtnSavings.setVisibility(View.VISIBLE);
        } else {
            layoutBtnSavings.setVisibility(View.GONE);
        }
    }

    private void loadItems() {
        // When offline, it shows what the database already holds and skips the loading overlay.
        if (!MyUtils.isNetworkAvailable(this)) {
            refreshItems();
            return;
        }

        LoadingView.show(ShoppingListDetailActivity.this, listView, false, "Loading...");

        if (request != null) {
            request.close();
        }

        // The callback reloads from the database and hides the overlay whatever the result, and
        // adds a warning when the sync reports failure. The returned request is kept so a later
        // call or onDestroy can close it.
        request = shoppingList.loadItems(this, getHelper(),
                new SSFinishListener() {
                    @Override
                    public void onFinish(boolean result, String errorMessage) {

                        refreshItems();
                        LoadingView.hide(listView);

                        if (!result) {
                            MyAlertDialog.showMessage(ShoppingListDetailActivity.this,
                                    MyAlertDialog.MyAlertDialogType.WARNING,
                                    "Error",
                                    errorMessage);
                        }
                    }
                });
    }

    /**
     * Deletes on the server first; local rows are removed only after a successful response. The
     * local cleanup removes child rows before the item itself, and any SQLException shows an error
     * dialog instead of the toast.
     */
    private void deleteShoppingItem(final ShoppingListItem item) {
        MyProgressDialog.show(this, "Deleting...");
        sendEvent("list management", "remove item", "android");
        logAction("remove_item");

        SSRequest request = new SSRequest(String.format("v2/shoppingLists/%d/items/%d", shoppingList.getId(), item.getId()), SSRequest.SSRequestMethod.DELETE);
        request.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
            @Override
            public void onFinish(SSRequest aRequest, String responseString, Object responseObject) {
                MyProgressDialog.hide();
                if (aRequest.isOk()) {
                    try {
                        // Value rows for the item are deleted outside the transaction below, so
                        // they are already gone even if that transaction rolls back.
                        DeleteBuilder<ShoppingListItemValue, Long> valueBuilder=getHelper().getShoppingListItemValueDao().deleteBuilder();
                        valueBuilder.where().eq("shoppingListItem_id", item.getId());
                        valueBuilder.delete();

                        // The prices, the item row and the list's item count change inside one
                        // ORMLite transaction. An exception there rolls back all three and ends in
                        // the catch below.
                        TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<Void>() {
                            public Void call() throws Exception {
                                DeleteBuilder<Price, Long> priceBuilder = getHelper().getPriceDao().deleteBuilder();
                                priceBuilder.where().eq("shoppingListItem_id", item.getId());
                                priceBuilder.delete();

                                getHelper().getShoppingListItemDao().delete(item);
                                shoppingList.updateItemCount(getHelper());

                                return null;
                            }
                        });

                        // Runs only after the commit. It reloads the items and broadcasts so list
                        // screens can update their counts.
                        Toast.makeText(ShoppingListDetailActivity.this, "Item deleted", Toast.LENGTH_SHORT).show();
                        refreshItems();
                        sendBroadcast(new Intent("com.weldevex.shoppingscout.ACTION_UPDATE_LISTS"));

                        FlurryAgent.logEvent("Delete item");

                    } catch (SQLException e) {
                        Logger.logE("Error deleting item", e);
                        MyAlertDialog.showMessage(ShoppingListDetailActivity.this,
                                MyAlertDialog.MyAlertDialogType.WARNING,
                                "Error",
                                "Error deleting item!");
                    }
                } else {
                    MyAlertDialog.showMessage(ShoppingListDetailActivity.this,
                            MyAlertDialog.MyAlertDialogType.WARNING,
                            "Error",
                            aRequest.getErrorMessage());
                }
            }
        });
        request.exec();
    }

    /**
     * Offers Camera at index 0 and Gallery at index 1. The click indices follow the order the
     * labels are added. Nothing is shown while the activity is finishing.
     */
    private void selectImage() {
        if (!isFinishing()) {
            List<String> items = new ArrayList<String>();
            items.add("Camera");
            items.add("Gallery");

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.select_dialog_item, items);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("Change image");

            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (item == 0) {
                        try {
                            // The camera writes to a fixed file name. Its URI is saved first so
                            // onActivityResult can find the file, even after recreation.
                            Uri destUri = Uri.fromFile(MyUtils.getOutputMediaFile("img.jpg"));
                            capturedImageUri = destUri.toString();

                            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, destUri);

                            ShoppingListDetailActivity.this.startActivityForResult(Intent.createChooser(captureIntent, "Complete action using..."), CAPTURE_IMAGE);
                        } catch (Exception ex) {
                            Logger.logE("Error during capture image", ex);
                        }
                    } else if (item == 1) {
                        // The gallery path asks for any image type with ACTION_GET_CONTENT. The
                        // chosen URI comes back as the data of the result intent.
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        ShoppingListDetailActivity.this.startActivityForResult(Intent.createChooser(intent, "Complete action using..."), PICK_IMAGE_FROM_FILE);
                    }
                }
            });

            AlertDialog dialog = builder.create();

            dialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && (requestCode == PICK_IMAGE_FROM_FILE || requestCode == CAPTURE_IMAGE)) {
            MyProgressDialog.show(ShoppingListDetailActivity.this, "Uploading image...");

            Uri uri = null;
            int rotate = 0;
            if (requestCode == PICK_IMAGE_FROM_FILE) {
                uri = data.getData();
                rotate = MyUtils.getImageRotationFromUri(this, uri);
            } else {
                // Camera results use capturedImageUri rather than the result intent. When it is
                // null, uri stays null and no upload starts.
                if (capturedImageUri != null) {
                    uri = Uri.parse(capturedImageUri);
                    // The rotation is read from the path of the same fixed output file the capture
                    // wrote to.
                    rotate = MyUtils.getImageRotationFromPath(MyUtils.getOutputMediaFile("img.jpg").getAbsolutePath());
                }
            }

            if (uri != null) {
                Bitmap bitmap = ThumbnailUtils.extractThumbnail(MyUtils.createScaledImageFromUri(this, uri, 0), 400, 400);
                bitmap = MyUtils.rotateBitmap(bitmap, rotate);
                ivImage.setImageBitmap(bitmap);

                shoppingList.updateImage(getHelper(), bitmap, new SSFinishListener() {
                    @Override
                    public void onFinish(boolean result, String errorMessage) {
                        MyProgressDialog.hide();
                        if (result) {
                            sendBroadcast(new Intent("com.weldevex.shoppingscout.ACTION_UPDATE_LISTS"));
                            SSImageLoader.displayImage(shoppingList.getImageUrl(), ivImage);
                        } else {
                            MyAlertDialog.showMessage(ShoppingListDetailActivity.this,
                                    MyAlertDialog.MyAlertDialogType.WARNING,
                                    "Error",
                                    errorMessage);
                        }
                    }
                });
            }
        }
    }

    private void createListView() {
        // Sets the left offset to the screen width minus 80 dp; with a 1080 px screen and 80 dp at
        // 240 px that is 840. Swipe deletion runs in two steps: a back-view click records the item
        // and starts closing the row, and onClosed performs the delete after the animation ends.
        listView = (SwipeListView) findViewById(R.id.listview);
        listView.setAdapter(detailAdapter);

        listView.setOffsetLeft(MyUtils.getScreenWidth(this) - MyUtils.dpToPx(this, 80));

        listView.setSwipeListViewListener(new SwipeListViewListener() {
            @Override
            public void onOpened(int position, boolean toRight) {
            }

            @Override
            public void onClosed(int position, boolean fromRight) {
                // Deletes only when a back-view click queued an item. Closes for any other reason
                // leave itemToDelete null and do nothing.
                if (itemToDelete != null) {
                    deleteShoppingItem(itemToDelete);
                    itemToDelete = null;
                }
            }

            @Override
            public void onListChanged() {
            }

            @Override
            public void onMove(int position, float x) {
            }

            @Override
            public void onStartOpen(int position, int action, boolean right) {
            }

            @Override
            public void onStartClose(int position, boolean right) {
            }

            @Override
            public void onClickFrontView(int position) {
            }

            @Override
            public void onClickBackView(int position) {
                // Position 0 is the header and size+1 is the share footer, so only 1..size are
                // item rows, read at index position-1. With 3 items, positions 1, 2 and 3 map to
                // indices 0, 1 and 2, while 0 and 4 are ignored.
                if (position <= 0 || position > items.size()) {
                    return;
                }

                itemToDelete = items.get(position - 1);
                listView.closeAnimate(position);
            }

            @Override
            public void onDismiss(int[] reverseSortedPositions) {
            }

            @Override
            public int onChangeSwipeMode(int position) {
                // Only item rows may swipe, and only to the left. The header and footer get
                // SWIPE_MODE_NONE.
                if (position > 0 && position <= items.size()) {
                    return SwipeListView.SWIPE_MODE_LEFT;
                }

                return SwipeListView.SWIPE_MODE_NONE;
            }

            @Override
            public void onChoiceChanged(int position, boolean selected) {
            }

            @Override
            public void onChoiceStarted() {
            }

            @Override
            public void onChoiceEnded() {
            }

            @Override
            public void onFirstListItem() {
            }

            @Override
            public void onLastListItem() {
            }

        });
    }

    private void createHeader() {
        // The header is inflated once and the adapter returns this same view for position 0, so
        // every header widget is looked up here and kept in a field.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutHeader = inflater.inflate(R.layout.item_shopping_list_header, null);
        layoutHeader.setTag("header");
        layoutHeader.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On finger-up it closes the search field or else hides the keyboard. Other events
                // are returned unconsumed so scrolling still works.
                boolean consumed = true;
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    if (editSearch.getVisibility() == View.VISIBLE)
                    {
                        hideEditSearch();
                    }
                    else
                    {
                        MyUtils.hideKeyboard(ShoppingListDetailActivity.this);
                    }
                } else {
                    consumed = false;
                }
                return consumed;
            }
        });
        ivImage = (ImageView) layoutHeader.findViewById(R.id.iv_icon);
        ivImage.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = true;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // consume the down event so the up event is delivered
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Closes the search field before the image picker dialog opens.
                    hideEditSearch();
                    selectImage();
                } else {
                    consumed = false;
                }
                return consumed;
            }
        });

        editName = (EditText) layoutHeader.findViewById(R.id.edit_name);

        tvCount = (TextView) layoutHeader.findViewById(R.id.tv_count);
        layoutButtons = layoutHeader.findViewById(R.id.layout_buttons);

        editSearch = (EditText) layoutHeader.findViewById(R.id.edit_search);
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change restarts the suggestion debounce, including changes made by
                // setText.
                searchTextChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });
        editSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed = true;
                // Adds only on key release and only with non-blank text. The key-down event and
                // blank input return false, so the field handles them normally.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_UP
                        && editSearch.getText().toString().trim().length() > 0) {
                    sendEvent("list management", "add item quick add", "android");
                    addItem(editSearch.getText().toString().trim());
                } else {
                    consumed = false;
                }
                return consumed;
            }
        });

        View btnAddItem = layoutHeader.findViewById(R.id.btn_add_item);
        btnAddItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the quick-add search field; the header's scan button below goes to the
                // scanner like the toolbar one.
                showEditSearch();
            }
        });

        View btnScan = layoutHeader.findViewById(R.id.btn_scan);
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScanner();
            }
        });

    }

    /**
     * Cancels any suggestion lookup in flight and the pending timer. Blank text empties the
     * suggestions at once; otherwise a lookup is scheduled. Typing "milk" quickly posts and
     * removes the task for each letter, leaving one lookup 500 ms after the "k".
     */
    private void searchTextChanged()
    {
        if (suggestRequest != null)
        {
            suggestRequest.close();
            LoadingView.hide(listViewSearch);
        }

        // reset the timer
        handler.removeCallbacks(runnable);

        if (editSearch.getText().toString().trim().length() == 0)
        {
            suggestedItems.clear();
            searchAdapter.notifyDataSetChanged();
        }
        else
        {
            // load the items after 500 ms
            handler.postDelayed(runnable, 500);
        }
    }

    /**
     * Clears old suggestions before sending, so the list is empty while the search runs. The term
     * is sent untrimmed. The response is decoded as a List<String> and replaces the suggestions
     * only on success; on failure the list stays empty.
     */
    private void loadSuggestedItems()
    {
        LoadingView.show(ShoppingListDetailActivity.this, listViewSearch, true, "Searching...");

        suggestedItems.clear();
        searchAdapter.notifyDataSetChanged();

        suggestRequest = new SSRequest("v2/products/suggest");
        suggestRequest.addParamString("term", editSearch.getText().toString());
        suggestRequest.setObjectTypeReference(new TypeReference<List<String>>(){ });
        suggestRequest.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
            @Override
            public void onFinish(SSRequest aRequest, String responseString, Object responseObject)
            {
                LoadingView.hide(listViewSearch);

                if (aRequest.isOk())
                {
                    suggestedItems.clear();
                    suggestedItems.addAll((List<String>)responseObject);
                    searchAdapter.notifyDataSetChanged();
                }
            }
        });
        suggestRequest.exec();
    }

    /**
     * Acts only when the network check passes. Clearing the field fires searchTextChanged with
     * blank text, which empties the suggestions. Focus and keyboard stay on the field for the next
     * entry, and the name then goes to quickAddItem; this method does not reload the rows itself.
     */
    private void addItem(final String name) {
        if (Config.checkNetworkAvailable(this)) {

            ItemAddedToast.show(getApplicationContext(), name);

            editSearch.setText("");
            editSearch.requestFocus();
            MyUtils.showKeyboard(editSearch);
            logAction("add_item");

            ShoppingListItem.quickAddItem(getApplicationContext(), name, shoppingList);
        }
    }

    /**
     * Acts only while the field is GONE. It leaves edit mode, moves the list so the header sits at
     * the top, places the suggestions below the search field and locks list scrolling. It then
     * fades the buttons out and the search field in over 300 ms.
     */
    private void showEditSearch() {
        if (editSearch.getVisibility() == View.GONE) {
            if (editing) {
                stopEditing(true);
            }

            int searchTopMargin;

            // Screens shorter than 800 by getScreenHeight scroll the list by 100 dp and put the
            // suggestions 71 dp from the top. Taller screens scroll to the first row and use 171
            // dp.
            if (MyUtils.getScreenHeight(this) < 800)
            {
                listView.scrollTo(0, MyUtils.dpToPx(this, 100));
                searchTopMargin = 71;
            }
            else
            {
                listView.smoothScrollToPosition(0);
                searchTopMargin = 171;
            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)listViewSearch.getLayoutParams();
            params.topMargin = MyUtils.dpToPx(this, searchTopMargin);
            listViewSearch.setLayoutParams(params);

            // Scrolling is locked so the header holding the search field stays in place.
            // hideEditSearch turns it back on.
            listView.setScrollEnabled(false);

            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The buttons are removed only when the fade ends. Redrawing then makes
                    // getView for position 0 focus the search field before the keyboard is shown.
                    layoutButtons.setVisibility(View.GONE);
                    detailAdapter.notifyDataSetChanged();
                    editSearch.requestFocus();
                    MyUtils.showKeyboard(editSearch);
                }
            });
            anim.setDuration(300);
            layoutButtons.startAnimation(anim);

            AlphaAnimation anim2 = new AlphaAnimation(0.0f, 1.0f);
            anim2.setDuration(300);
            editSearch.setText("");
            editSearch.setVisibility(View.VISIBLE);
            editSearch.startAnimation(anim2);
            listViewSearch.setVisibility(View.VISIBLE);
            listViewSearch.startAnimation(anim2);

            // The menu is rebuilt so the Edit/Done action disappears while the search field is
            // open.
            invalidateOptionsMenu();
        }
    }

    private void hideEditSearch() {
        hideEditSearch(true);
    }
    /**
     * Reverses showEditSearch and acts only while the field is visible. It closes any lookup,
     * hides the toolbar, resets the scroll and unlocks the list. The field is set GONE only when
     * the fade ends, so during those 300 ms checks on its visibility still see it as open.
     */
    private void hideEditSearch(final boolean hideKeyboard)
    {
        if (editSearch.getVisibility() == View.VISIBLE) {

            if (suggestRequest != null)
            {
                suggestRequest.close();
                LoadingView.hide(listViewSearch);
            }

            toolbar.setVisibility(View.INVISIBLE);

            listView.scrollTo(0, 0);

            listView.setScrollEnabled(true);

            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    editSearch.setVisibility(View.GONE);
                    listViewSearch.setVisibility(View.GONE);
                    if (hideKeyboard)
                    {
                        MyUtils.hideKeyboard(ShoppingListDetailActivity.this);
                    }
                    // The menu is rebuilt only after the field is GONE, so the Edit/Done action
                    // comes back.
                    invalidateOptionsMenu();
                }
            });
            anim.setDuration(300);
            editSearch.startAnimation(anim);
            listViewSearch.startAnimation(anim);

            layoutButtons.setVisibility(View.VISIBLE);
            AlphaAnimation anim2 = new AlphaAnimation(0.0f, 1.0f);
            anim2.setDuration(300);
            layoutButtons.startAnimation(anim2);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search field, and only finishes the activity when the field is
        // hidden.
        if (editSearch.getVisibility() == View.VISIBLE) {
            hideEditSearch();
        } else {
            finish();
        }

    }

    /**
     * Rows: position 0 is the header, 1..n are items and n+1 is the share footer. An empty list
     * shows only the header, so count is 1. With 3 items the count is 5. getItem and getItemId
     * return placeholders; rows are read by position straight from items.
     */
    public class DetailAdapter extends BaseAdapter {

        @Override
        public int getCount()
        {
            if (items.size() > 0) {
                return items.size() + 2;
            } else {
                return 1;
            }
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View view = null;

            if (position == 0)
            {
                // The header height is set to 170 dp each time it is returned. The focus request
                // puts the cursor back in the search or name field after a redraw.
                layoutHeader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, MyUtils.dpToPx(ShoppingListDetailActivity.this, 170)));
                if (editSearch.getVisibility() == View.VISIBLE)
                {
                    editSearch.requestFocus();
                }
                else if (editing)
                {
                    editName.requestFocus();
                }
                view = layoutHeader;
            }
            else if (position == items.size() + 1)
            {
                // The footer is inflated fresh every time and tagged "share". The tag makes the
                // recycling check below reject it for item rows.
                LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_price_share, null);
                layout.setTag("share");

                View viewFacebook = layout.findViewById(R.id.layout_facebook);
                viewFacebook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendEvent("list management", "share facebook list", "android");
                        logAction("share_fb");

                        SSSocialSharer.shareList(ShoppingListDetailActivity.this, SSSocialSharer.ShareType.FB, shoppingList);
                    }
                });
                View viewTwitter = layout.findViewById(R.id.layout_twitter);
                viewTwitter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendEvent("list management", "share twitter list", "android");
                        logAction("share_twitter");

                        SSSocialSharer.shareList(ShoppingListDetailActivity.this, SSSocialSharer.ShareType.TWITTER, shoppingList);
                    }
                });
                View viewPinterest = layout.findViewById(R.id.layout_pinterest);
                viewPinterest.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendEvent("list management", "share pintrest list", "android");
                        logAction("share_pintrest");

                        SSSocialSharer.shareList(ShoppingListDetailActivity.this, SSSocialSharer.ShareType.PINTEREST, shoppingList);
                    }
                });
                View viewMail = layout.findViewById(R.id.layout_mail);
                viewMail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendEvent("list management", "share email list", "android");
                        logAction("share_email");

                        SSSocialSharer.shareList(ShoppingListDetailActivity.this, SSSocialSharer.ShareType.MAIL, shoppingList);
                    }
                });
                View viewSMS = layout.findViewById(R.id.layout_sms);
                viewSMS.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendEvent("list management", "share sms list", "android");
                        logAction("share_sms");

                        SSSocialSharer.shareList(ShoppingListDetailActivity.this, SSSocialSharer.ShareType.SMS, shoppingList);
                    }
                });

                view = layout;
            }
            else
            {
                FrameLayout itemLayout;
                // A recycled view is reused only when it is a FrameLayout tagged "item". The
                // header and share rows fail this check and a new item layout is inflated.
                if (convertView != null && (convertView instanceof FrameLayout) && convertView.getTag() != null && convertView.getTag().equals("item"))
                {
                    itemLayout = (FrameLayout) convertView;
                }
                else
                {
                    itemLayout = (FrameLayout) getLayoutInflater().inflate(R.layout.item_shopping_list_item, null);
                }

                final ShoppingListItem item = items.get(position - 1);
                itemLayout.setTag("item");

                MyFrameLayout frontView = (MyFrameLayout) itemLayout.findViewById(R.id.item_list_front);
                View backView = itemLayout.findViewById(R.id.item_list_back);
                // Links the back view to the front view on every bind, for fresh and reused
                // layouts alike.
                frontView.addBackView(backView);

                if (item != null)
                {
                    TextView tvName = (TextView) itemLayout.findViewById(R.id.tv_name);
                    ImageView ivTick = (ImageView) itemLayout.findViewById(R.id.iv_tick);
                    ImageView ivDelete = (ImageView) itemLayout.findViewById(R.id.iv_delete);

                    tvName.setText(item.getLabel());
                    ivTick.setVisibility(View.GONE);
                    // The delete icon shows only in edit mode. Tapping it opens the row with an
                    // animation and exposes the back view, whose click queues the delete through
                    // onClickBackView.
                    if (editing) {
                        ivDelete.setVisibility(View.VISIBLE);
                        ivDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listView.openAnimate(position);
                            }
                        });
                    } else {
                        ivDelete.setVisibility(View.GONE);
                    }

                    final FrameLayout layout = itemLayout;
                    // A long press opens a context menu whose Delete Item entry deletes at once,
                    // with no swipe and no closing animation.
                    itemLayout.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                        @Override
                        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                            menu.setHeaderTitle(item.getLabel());
                            menu.add(0, 0, 0, "Delete Item").setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(android.view.MenuItem menuItem) {
                                    deleteShoppingItem(item);
                                    return true;
                                }
                            });
                        }
                    });
                    itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            layout.showContextMenu();
                            return true;
                        }
                    });
                }

                view = itemLayout;
            }

            return view;
        }
    }

}
