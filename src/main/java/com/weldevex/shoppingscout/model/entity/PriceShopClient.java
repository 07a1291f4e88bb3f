package com.weldevex.shoppingscout.model.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
@JsonIgnoreProperties(ignoreUnknown=true)
public class PriceShopClient {
	
	/**
	 * The server's client id rather than a generated one, so createOrUpdate matches on it.
	 */
	@DatabaseField(id = true)
	private long id;
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}
