package com.weldevex.shoppingscout.model.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
@JsonIgnoreProperties(ignoreUnknown=true)
public class JobInstance {
	
	/**
	 * The server's job id rather than a generated one, so createOrUpdate matches on it.
	 */
	@DatabaseField(id = true)
	private long id;
	
	@DatabaseField
	private String incentive;
	
	/**
	 * Back-reference to the list holding this job. Kept out of JSON, since the list already
	 * carries the job.
	 */
	@JsonIgnore
	@DatabaseField(foreign = true)
	private ShoppingList shoppingList;
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getIncentive() {
		return incentive;
	}

	public void setIncentive(String incentive) {
		this.incentive = incentive;
	}

	public void setShoppingList(ShoppingList shoppingList) {
		this.shoppingList = shoppingList;
	}
}
