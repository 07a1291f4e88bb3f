/*
 * Maps each table row to one pairing of a shopping list with one store, under a database-generated
 * id; the class exposes the id for reading and the two links for setting.
 */
package com.weldevex.shoppingscout.model.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Link row marking a store as selected for a shopping list.
 */
@DatabaseTable
public class ShoppingListSelectedStore {
	
	@DatabaseField(generatedId = true)
	private long id;
	
	@DatabaseField(foreign = true)
	private ShoppingList shoppingList;
	
	/**
	 * Without foreignAutoRefresh, a row read back holds a Store with only its id filled in, unlike
	 * the deleted-store link.
	 */
	@DatabaseField(foreign = true)
	private Store store;
	
	public long getId() {
		return id;
	}

	public void setShoppingList(ShoppingList shoppingList) {
		this.shoppingList = shoppingList;
	}

	public void setStore(Store store) {
		this.store = store;
	}
}
