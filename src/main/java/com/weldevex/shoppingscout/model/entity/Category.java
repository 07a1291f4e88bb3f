package com.weldevex.shoppingscout.model.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
@JsonIgnoreProperties(ignoreUnknown=true)
public class Category {
	
	/**
	 * The server's category id rather than a generated one, so createOrUpdate matches on it. Raw
	 * SQL refers to the column as category.categoryId.
	 */
	@DatabaseField(id = true)
	private long categoryId;
	
	@DatabaseField
	private String categoryName;
	
	public long getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(long categoryId) {
		this.categoryId = categoryId;
	}

	/**
	 * Never returns null, so a category saved without a name still gives a section title.
	 */
	public String getCategoryName() {
		return (categoryName == null) ? "" : categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
}
