package com.weldevex.shoppingscout.model.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Link row recording a store removed from a shopping list's savings, so it can be restored.
 */
@DatabaseTable
public class ShoppingListDeletedStore {
	
	@DatabaseField(generatedId = true)
	private long id;
	
	@DatabaseField(foreign = true)
	private ShoppingList shoppingList;
	
	/**
	 * Loaded in full with every row, since the deleted stores are listed by name and address.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Store store;
	
	public void setShoppingList(ShoppingList shoppingList) {
		this.shoppingList = shoppingList;
	}

	public Store getStore() {
		return store;
	}

	public void setStore(Store store) {
		this.store = store;
	}
}
