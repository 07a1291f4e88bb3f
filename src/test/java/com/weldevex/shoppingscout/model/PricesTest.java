/*
 * Builds a fixture of three stores, two lists, three items and four prices straight into the
 * database, then toggles store selection, runs Prices.updatePricesPurchase and reads the texts of
 * the rendered SavingsActivity rows. The helper field is opened in @Before and released in @After,
 * and every fixture helper writes through it. The test has three phases: two stores chosen, one of
 * them taken out and recorded as deleted, and that store chosen again. Each phase reruns
 * updatePricesPurchase before reading the plan. Far Foods' selection and its deleted-store row
 * both belong to the other list, to show they do not leak into this list's plan.
 */
package com.weldevex.shoppingscout.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.weldevex.shoppingscout.JobTestSupport;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSDatabaseHelper;
import com.weldevex.shoppingscout.model.entity.Category;
import com.weldevex.shoppingscout.model.entity.Price;
import com.weldevex.shoppingscout.model.entity.ShoppingList;
import com.weldevex.shoppingscout.model.entity.ShoppingListDeletedStore;
import com.weldevex.shoppingscout.model.entity.ShoppingListItem;
import com.weldevex.shoppingscout.model.entity.Store;
import com.weldevex.shoppingscout.ui.prices.SavingsActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The savings rules over the stores chosen for a list: Store selection, Prices.updatePricesPurchase
 * and the plan's query (SavingsActivity) over the selected, unselected and deleted stores.
 */
@Config(qualifiers = "w360dp-h2000dp")
public class PricesTest extends JobTestSupport {

	/**
	 * Shared by setup, teardown and the fixture helpers; valid only between openDatabase and
	 * closeDatabase.
	 */
	private SSDatabaseHelper helper;

	@Before
	public void openDatabase() {
		helper = OpenHelperManager.getHelper(app(), SSDatabaseHelper.class);
	}

	@After
	public void closeDatabase() {
		OpenHelperManager.releaseHelper();
	}

	@Test
	public void savingsQueryOverSelectedAndDeletedStores() throws Exception {
		Store cheap = store(1, "Cheap Mart");
		Store corner = store(2, "Corner Shop");
		Store far = store(3, "Far Foods");
		ShoppingList list = list(10, "Week");
		ShoppingList other = list(11, "Party");
		ShoppingListItem milk = item(100, list, "Milk");
		ShoppingListItem eggs = item(101, list, "Eggs");
		ShoppingListItem tea = item(102, list, "Tea");
		// Milk saves 33% at Cheap Mart and 17% at Corner Shop; eggs are only at Corner Shop; tea
		// saves most at Far Foods, which is not chosen.
		Price milkCheap = price(list, milk, cheap, 2.00f, 3.00f);
		Price milkCorner = price(list, milk, corner, 2.50f, 3.00f);
		Price eggsCorner = price(list, eggs, corner, 1.50f, 2.00f);
		Price teaFar = price(list, tea, far, 1.00f, 4.00f);
		// Far Foods is chosen for the other list only, so for this list its tea price lies outside
		// the chosen stores.
		cheap.changeSelected(helper, list);
		corner.changeSelected(helper, list);
		far.changeSelected(helper, other);
		// Recomputes which price of each item is the purchase; the flags go to the database, which
		// is why purchase() reloads each price.
		Prices.updatePricesPurchase(helper, list);

		// Milk goes to Cheap Mart, the larger saving, and eggs to Corner Shop as their only store;
		// tea's price stays flagged while its item is marked not found.
		assertEquals(true, purchase(milkCheap));
		assertEquals(false, purchase(milkCorner));
		assertEquals(true, purchase(eggsCorner));
		assertEquals(true, purchase(teaFar));
		assertEquals(true, helper.getShoppingListItemDao().queryForId(tea.getId()).isNotFound());
		List<String> plan = plan(list);
		// "2/3" counts milk and eggs, found in the two chosen stores, out of the list's three
		// items.
		assertTrue(plan.toString(), plan.containsAll(List.of("2/3 Items in 2 Stores", "CHEAP MART", "Milk", "CORNER SHOP", "Eggs",
				"Not found in your stores (1)", "Tea")));
		// Milk appears once, since only its purchase row is listed and not the Corner Shop price.
		assertEquals(1, plan.stream().filter("Milk"::equals).count());
		assertFalse(plan.contains("FAR FOODS"));

		// Corner Shop taken out of the plan: the eggs are not found, and the store is listed as deleted.
		corner.changeSelected(helper, list);
		Prices.updatePricesPurchase(helper, list);
		// Deleted-store rows are written by hand; the one for the other list must not appear in
		// this plan.
		ShoppingListDeletedStore deleted = new ShoppingListDeletedStore();
		deleted.setShoppingList(list);
		deleted.setStore(corner);
		helper.getShoppingListDeletedStoreDao().create(deleted);
		ShoppingListDeletedStore elsewhere = new ShoppingListDeletedStore();
		elsewhere.setShoppingList(other);
		elsewhere.setStore(far);
		helper.getShoppingListDeletedStoreDao().create(elsewhere);
		plan = plan(list);
		// Only milk is found now; tea and eggs make the 2 not found, and Corner Shop shows under
		// the deleted stores.
		assertTrue(plan.toString(), plan.containsAll(List.of("1/3 Items in 1 Store", "Not found in your stores (2)", "Deleted Stores (1)",
				"CORNER SHOP")));
		assertFalse(plan.contains("FAR FOODS"));

		// Chosen again, the store is no longer deleted and the eggs are back.
		corner.changeSelected(helper, list);
		// Reselecting removes this list's deleted-store row, leaving just the other list's one.
		assertEquals(1, helper.getShoppingListDeletedStoreDao().countOf());
		Prices.updatePricesPurchase(helper, list);
		plan = plan(list);
		assertTrue(plan.toString(), plan.containsAll(List.of("2/3 Items in 2 Stores", "Eggs", "Not found in your stores (1)")));
	}

	private List<String> plan(ShoppingList list) {
		// A fresh activity per call, so the plan reflects the database at that moment.
		SavingsActivity savings = launch(SavingsActivity.class, new Intent().putExtra("shoppingListId", list.getId()));
		ListView rows = (ListView) savings.findViewById(R.id.listview);
		List<String> texts = new ArrayList<String>();
		// Only laid-out children are read; the tall screen from the class qualifier gives room for
		// the rows of this small plan.
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			// A row's visible part; behind a price row's front lies its "Purchased" back.
			View front = row.findViewById(R.id.item_list_front);
			texts.addAll(visibleTexts(front != null ? front : row));
		}
		return texts;
	}

	private boolean purchase(Price price) throws Exception {
		// Reads the stored flag, as updatePricesPurchase changes the rows and not the Price
		// objects held here.
		return helper.getPriceDao().queryForId(price.getPriceId()).isPurchase();
	}

	private Store store(long id, String name) throws Exception {
		Store store = new Store();
		store.setId(id);
		store.setShortName(name);
		store.setAddress(id + " Main St");
		store.setFavorite(true);
		store.setNearby(true);
		helper.getStoreDao().create(store);
		return store;
	}

	private ShoppingList list(long id, String name) throws Exception {
		ShoppingList list = new ShoppingList();
		list.setId(id);
		list.setName(name);
		helper.getShoppingListDao().create(list);
		return list;
	}

	private ShoppingListItem item(long id, ShoppingList list, String label) throws Exception {
		ShoppingListItem item = new ShoppingListItem();
		item.setId(id);
		item.setLabel(label);
		item.setShoppingList(list);
		helper.getShoppingListItemDao().create(item);
		return item;
	}

	private Price price(ShoppingList list, ShoppingListItem item, Store store, float lowest, float reference) throws Exception {
		Category category = new Category();
		// Every price shares category 1; createOrUpdate keeps the second and later calls from
		// failing on the existing id.
		category.setCategoryId(1);
		category.setCategoryName("Groceries");
		helper.getCategoryDao().createOrUpdate(category);
		Price price = new Price();
		price.setShoppingList(list);
		price.setShoppingListItem(item);
		price.setStore(store);
		price.setCategory(category);
		price.setProductName(item.getLabel());
		// The item id doubles as the product family id, giving each item its own product.
		price.setUpcFamilyId(item.getId());
		price.setLowestPrice(lowest);
		price.setMaxRefPrice(reference);
		helper.getPriceDao().create(price);
		return price;
	}
}
