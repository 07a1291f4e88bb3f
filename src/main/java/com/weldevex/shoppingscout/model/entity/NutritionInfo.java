package com.weldevex.shoppingscout.model.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Nutrition data of a swap product, read from JSON only and never stored in the database.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class NutritionInfo {
	
	private String upc;
	
	public String getUpc() {
		return upc;
	}

	public void setUpc(String upc) {
		this.upc = upc;
	}
}
