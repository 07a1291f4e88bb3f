/*
 * Stores one filter value attached to a shopping-list item: a filter type paired with a numeric or
 * name value, plus counts, dates and a rating. It has two ids: `intenalId` is generated by the
 * local database and hidden from JSON, while `id` comes from the server. The `valueFilter` JSON
 * filter together with `getFilterProvider` decides whether the unstored `selected` flag is
 * serialized.
 */
package com.weldevex.shoppingscout.model.entity;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

@JsonFilter("valueFilter")
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable
public class ShoppingListItemValue
{
	/**
	 * Assigned on insert; ShoppingListItem.saveValues collects these to delete stale rows.
	 */
	@JsonIgnore
	@DatabaseField(generatedId = true)
	private long intenalId;
	@DatabaseField
	private Long id;
	@DatabaseField
	private String filterType;
	@DatabaseField
	private Long idValue;
	@DatabaseField
	private String nameValue;
	@DatabaseField
	private Date dateCreated;
	@DatabaseField
	private Date dateLastUpdated;
	@DatabaseField
	private Integer valueCount;
	/**
	 * Both parents are hidden from JSON and are set by ShoppingListItem.saveValues before each
	 * insert.
	 */
	@JsonIgnore
	@DatabaseField(foreign = true)
	private ShoppingListItem shoppingListItem;
	@JsonIgnore
	@DatabaseField(foreign = true)
	private ShoppingList shoppingList;
	@DatabaseField
	private String rating;
	/**
	 * A plain column, separate from the foreign `shoppingListItem` link that the cleanup delete
	 * filters on.
	 */
	@DatabaseField
	private Long shoppingListItemId;
	
	/**
	 * Not a database column, so it resets to false whenever values are loaded from storage.
	 */
	private boolean selected = false;

	public long getIntenalId()
	{
		return intenalId;
	}

	public void setIntenalId(long intenalId)
	{
		this.intenalId = intenalId;
	}

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public String getFilterType()
	{
		return filterType;
	}

	public void setFilterType(String filterType)
	{
		this.filterType = filterType;
	}

	public Long getIdValue()
	{
		return idValue;
	}

	public void setIdValue(Long idValue)
	{
		this.idValue = idValue;
	}

	public String getNameValue()
	{
		return nameValue;
	}

	public void setNameValue(String nameValue)
	{
		this.nameValue = nameValue;
	}

	public Date getDateCreated()
	{
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated)
	{
		this.dateCreated = dateCreated;
	}

	public Date getDateLastUpdated()
	{
		return dateLastUpdated;
	}

	public void setDateLastUpdated(Date dateLastUpdated)
	{
		this.dateLastUpdated = dateLastUpdated;
	}

	public Integer getValueCount()
	{
		return valueCount;
	}

	public void setValueCount(Integer valueCount)
	{
		this.valueCount = valueCount;
	}

	public ShoppingListItem getShoppingListItem()
	{
		return shoppingListItem;
	}

	public void setShoppingListItem(ShoppingListItem shoppingListItem)
	{
		this.shoppingListItem = shoppingListItem;
	}

	public ShoppingList getShoppingList()
	{
		return shoppingList;
	}

	public void setShoppingList(ShoppingList shoppingList)
	{
		this.shoppingList = shoppingList;
	}

	public String getRating()
	{
		return rating;
	}

	public void setRating(String rating)
	{
		this.rating = rating;
	}

	public Long getShoppingListItemId()
	{
		return shoppingListItemId;
	}

	public void setShoppingListItemId(Long shoppingListItemId)
	{
		this.shoppingListItemId = shoppingListItemId;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}
	
	/**
	 * Returns true at the first value whose filter type and name value both equal the arguments.
	 * Values with a null type or name never match, and an empty collection gives false.
	 */
	@JsonIgnore
	public static boolean collectionContainsValue(Collection<ShoppingListItemValue> values, String filterType, String nameValue)
	{
		boolean ret = false;
		
		for(ShoppingListItemValue value : values)
		{
			if(value.getFilterType() != null && value.getNameValue() != null
					&& value.getFilterType().equals(filterType) && value.getNameValue().equals(nameValue))
			{
				ret = true;
				break;
			}
		}
		
		return ret;
	}

	@JsonIgnore
	public static FilterProvider getFilterProvider(boolean filterSelectedProperty)
	{
		Set<String> filteredProperties = new HashSet<String>();

		if (filterSelectedProperty)
			filteredProperties.add("selected");

		SimpleBeanPropertyFilter theFilter = SimpleBeanPropertyFilter.serializeAllExcept(filteredProperties);
		return new SimpleFilterProvider().addFilter("valueFilter", theFilter);
	}
}
