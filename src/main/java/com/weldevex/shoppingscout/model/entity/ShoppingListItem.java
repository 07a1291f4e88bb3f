/*
 * Holds one shopping-list entry as both a JSON-mapped object and a locally stored row. Server data
 * arrives through the JSON-mapped fields, and the local-only flags (`selected`, `notFound`,
 * `inCart`) are kept out of JSON but written to the database. Callers run `init` on a freshly
 * received item to carry those flags over from the stored copy and resolve the source item, then
 * store the row, then call `saveValues` to store its child values. `quickAddItem` chains these
 * steps after a server request and tells the rest of the app through broadcasts.
 */
package com.weldevex.shoppingscout.model.entity;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.weldevex.shoppingscout.SSDatabaseHelper;
import com.weldevex.shoppingscout.SSRequest;
import com.weldevex.shoppingscout.utils.Logger;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.flurry.android.FlurryAgent;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable
public class ShoppingListItem
{
	/**
	 * Not generated locally: the id comes from the server, so `init` can match a fresh item to an
	 * earlier stored row by it.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String label;
	@DatabaseField
	private String searchTerm;
	@DatabaseField
	private double quantity;
	@DatabaseField
	private String status;
	@DatabaseField
	private Date dateCreated;
	@DatabaseField
	private String note;
	@DatabaseField
	private boolean resetItemsYn;
	/**
	 * Lazily loaded child values; the UPC helpers and `saveValues` iterate it directly.
	 */
	@ForeignCollectionField(eager = false)
	private Collection<ShoppingListItemValue> values;
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private ShoppingList shoppingList;
	
	/**
	 * Local-only flags: stored in the database but ignored by JSON, so a server refresh cannot
	 * overwrite them; `init` copies them from the stored row.
	 */
	@JsonIgnore
	@DatabaseField
	private boolean selected = true;
	
	@JsonIgnore
	@DatabaseField
	private boolean notFound;
	
	@JsonIgnore
	@DatabaseField
	private boolean inCart;
	
	// Item Data Fields
	private List<Long> availStoreIds;
	
	@JsonIgnore
	@DatabaseField
	private boolean inStores;
	
	// Copy Fields
	@DatabaseField
	private int copyCount;
	/**
	 * Read only from JSON and not stored; `init` uses it to load the stored
	 * `sourceShoppingListItem`.
	 */
	private long sourceShoppingListItemId;
	
	@DatabaseField(foreign = true)
	private ShoppingListItem sourceShoppingListItem;
	
	/**
	 * Neither stored nor serialized.
	 */
	@JsonIgnore
	private Object tag;
	

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	/**
	 * Null and empty labels both fall back to the placeholder text.
	 */
	public String getLabel()
	{
		String ret;
		
		if(label == null || label.length() == 0)
		{
			ret = "Name not found";
		}
		else
			ret = label;
		
		return ret;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}
	
	public String getSearchTerm()
	{
		return searchTerm;
	}
	
	public void setSearchTerm(String searchTerm)
	{
		this.searchTerm = searchTerm;
	}

	public double getQuantity()
	{
		return quantity;
	}

	public void setQuantity(double quantity)
	{
		this.quantity = quantity;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public Date getDateCreated()
	{
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated)
	{
		this.dateCreated = dateCreated;
	}

	public String getNote()
	{
		return note;
	}

	public void setNote(String note)
	{
		this.note = note;
	}

	public boolean isResetItemsYn()
	{
		return resetItemsYn;
	}

	public void setResetItemsYn(boolean resetItemsYn)
	{
		this.resetItemsYn = resetItemsYn;
	}

	public Collection<ShoppingListItemValue> getValues()
	{
		return values;
	}

	public void setValues(Collection<ShoppingListItemValue> values)
	{
		this.values = values;
	}

	public ShoppingList getShoppingList() {
		return shoppingList;
	}

	public void setShoppingList(ShoppingList shoppingList) {
		this.shoppingList = shoppingList;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
 
	public boolean isNotFound()
	{
		return notFound;
	}

	public void setNotFound(boolean notFound)
	{
		this.notFound = notFound;
	}

	public boolean isInCart()
	{
		return inCart;
	}

	public void setInCart(boolean inCart)
	{
		this.inCart = inCart;
	}

	public List<Long> getAvailStoreIds()
	{
		return availStoreIds;
	}

	public void setAvailStoreIds(List<Long> availStoreIds)
	{
		this.availStoreIds = availStoreIds;
	}
	
	public boolean isInStores()
	{
		return inStores;
	}

	public void setInStores(boolean inStores)
	{
		this.inStores = inStores;
	}
	
	public int getCopyCount()
	{
		return copyCount;
	}

	public void setCopyCount(int copyCount)
	{
		this.copyCount = copyCount;
	}
	
	public long isSourceShoppingListItemId()
	{
		return sourceShoppingListItemId;
	}

	public void setSourceShoppingListItemId(long sourceShoppingListItemId)
	{
		this.sourceShoppingListItemId = sourceShoppingListItemId;
	}

	public ShoppingListItem getSourceShoppingListItem()
	{
		return sourceShoppingListItem;
	}

	public void setSourceShoppingListItem(ShoppingListItem sourceShoppingListItem)
	{
		this.sourceShoppingListItem = sourceShoppingListItem;
	}
	
	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	/**
	 * Uses the first value whose filter type is UPC_FAMILY_ID. The result is 0 when there is no
	 * such value, or when that value has a null id; the loop stops at the first match either way.
	 */
	@JsonIgnore
	public long getUpcFamilyId()
	{
		long ret = 0;
		
		for(ShoppingListItemValue itemValue : values)
		{
			if(itemValue.getFilterType() != null && itemValue.getFilterType().equals("UPC_FAMILY_ID"))
			{
				if(itemValue.getIdValue() != null)
					ret = itemValue.getIdValue();
				
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Changes only the in-memory collection: it updates the first UPC_FAMILY_ID value or appends a
	 * new one, and the change reaches the database only when `saveValues` runs.
	 */
	@JsonIgnore
	public void setUpcFamilyId(long upcId)
	{
		ShoppingListItemValue upcFamilyValue = null;
		for(ShoppingListItemValue itemValue : values)
		{
			if(itemValue.getFilterType() != null && itemValue.getFilterType().equals("UPC_FAMILY_ID"))
			{
				upcFamilyValue = itemValue;
				break;
			}
		}
		
		if(upcFamilyValue == null)
		{
			upcFamilyValue = new ShoppingListItemValue();
			upcFamilyValue.setFilterType("UPC_FAMILY_ID");
			values.add(upcFamilyValue);
		}
		
		upcFamilyValue.setIdValue(upcId);
	}
	
	/**
	 * Prepares a server-supplied item before it is stored. Selection is switched on and then
	 * overridden by the stored row with the same id, if there is one, so local flags survive a
	 * refresh. A lookup failure is logged and the defaults are kept.
	 */
	public void init(SSDatabaseHelper databaseHelper)
	{
		// Turn selection on for fresh pulled items
		setSelected(true);
		
		if(getAvailStoreIds() != null)
			setInStores(true);
		else	
			setInStores(false);

		try
		{
			ShoppingListItem savedItem = databaseHelper.getShoppingListItemDao().queryForId(id);
			
			if(savedItem != null)
			{
				setSelected(savedItem.isSelected());
				setNotFound(savedItem.isNotFound());
				setInCart(savedItem.isInCart());
			}
		}
		catch (SQLException e)
		{
			Logger.logE("ShoppingListItem.init() error: error load savedItem", e);
		}
		
		// Zero or negative means no source item, so no lookup is made.
		if(sourceShoppingListItemId > 0)
		{
			try
			{
				sourceShoppingListItem = databaseHelper.getShoppingListItemDao().queryForId(sourceShoppingListItemId);
			}
			catch(Exception ex)
			{
				Logger.logE("ShoppingListItem.init() error: error load sourceShoppingListItem", ex);
			}
		}
	}
	
	/**
	 * Must run after the item has its id and list set. Each in-memory value is created as a new
	 * row and its generated internal id is recorded. Rows for this item whose internal id is not
	 * in that set are then deleted, so the table ends up matching the collection. Any failure is
	 * logged and swallowed.
	 */
	public void saveValues(SSDatabaseHelper databaseHelper)
	{
		try 
		{
			Set<Long> savedValues = new HashSet<Long>();
			
			for(ShoppingListItemValue itemValue : values)
			{
				itemValue.setShoppingListItem(this);
				itemValue.setShoppingList(shoppingList);
				databaseHelper.getShoppingListItemValueDao().create(itemValue);
				savedValues.add(itemValue.getIntenalId());
			}
			
			// Cleanup values
			DeleteBuilder<ShoppingListItemValue, Long> valueDB = databaseHelper.getShoppingListItemValueDao().deleteBuilder();
			// The column names must match the field names in ShoppingListItemValue
			// (`shoppingListItem` with its `_id` suffix, and `intenalId`); renaming those fields
			// silently breaks this cleanup.
			valueDB.where()
			    .eq("shoppingListItem_id", id)
			    .and()
			    .notIn("intenalId", savedValues);
			    
			valueDB.delete();
		}
		catch (Exception e)
		{
			Logger.logE("Error saving item values!", e);
		}
	}

	/**
	 * Asks the server to add an item by free text, scoped to the favorite nearby stores, and
	 * stores the returned item when the request succeeds. If reading the stores fails, the error
	 * is logged and no request is sent; the `finally` block still releases the helper.
	 */
	public static void quickAddItem(final Context context, String itemName, final ShoppingList shoppingList)
	{
		final SSDatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, SSDatabaseHelper.class);

		String stIds = "";
		try
		{
			final List<Store> nearbyStores = Store.getFavoriteNearbyStoresBuilder(databaseHelper).query();

			// Joins the ids with commas, e.g. stores 5, 12 and 40 give "5,12,40"; with no stores
			// the parameter is an empty string.
			for (Store store : nearbyStores)
			{
				if (!stIds.equals(""))
					stIds += ",";

				stIds += Long.toString(store.getId());
			}
		}
		catch (Exception ex)
		{
			Logger.logE("Error load stores for add item", ex);
			return;
		}
		finally
		{
			OpenHelperManager.releaseHelper();
		}

		final String storesIds = stIds;

		SSRequest addRequest = new SSRequest(String.format("v2/shoppingLists/%d/quickAdd", shoppingList.getId()), SSRequest.SSRequestMethod.POST);
		addRequest.setPostParamsToUri(true);
		addRequest.addParamString("term", itemName);
		addRequest.addParamString("storeIds", storesIds);
		addRequest.setObjectTypeReference(new TypeReference<ShoppingListItem>()
		{
		});

		addRequest.setFinishMainListener(new SSRequest.SSRequestFinishListener()
		{
			@Override
			public void onFinish(SSRequest aRequest, String responseString, Object responseObject)
			{
				if (aRequest.isOk())
				{
					// The helper taken above was released once the stores were read.
					SSDatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, SSDatabaseHelper.class);
					try
					{
						ShoppingListItem newItem = (ShoppingListItem) responseObject;
						newItem.setShoppingList(shoppingList);
						// `init` runs before `create` so its lookup sees any row already stored
						// under this id rather than the one about to be written. `saveValues`
						// follows `create` because the values point at the item.
						newItem.init(databaseHelper);
						databaseHelper.getShoppingListItemDao().create(newItem);
						newItem.saveValues(databaseHelper);

						shoppingList.updateItemCount(databaseHelper);
						shoppingList.setLastModification(new Date());
						databaseHelper.getShoppingListDao().update(shoppingList);
						
						// Update parent
						Intent tIntent = new Intent("com.weldevex.shoppingscout.ACTION_UPDATE_ITEMS");
						tIntent.putExtra("shoppingListId", shoppingList.getId());
						context.sendBroadcast(tIntent);

						// Update lists view
						Intent uIntent = new Intent("com.weldevex.shoppingscout.ACTION_UPDATE_LISTS");
						context.sendBroadcast(uIntent);
						
						FlurryAgent.logEvent("Add item");
					}
					catch (Exception e)
					{
						Logger.logE("Error adding item", e);
						Toast toast = Toast.makeText(context, "Error during adding item!", Toast.LENGTH_LONG);
						toast.show();
					}
					finally
					{
						OpenHelperManager.releaseHelper();
					}
				}
				else
				{
					// On a failed request nothing is stored, and only the request's error message
					// is shown.
					Toast toast = Toast.makeText(context, aRequest.getErrorMessage(), Toast.LENGTH_LONG);
					toast.show();
				}
			}
		});
		addRequest.exec();
	}
}
