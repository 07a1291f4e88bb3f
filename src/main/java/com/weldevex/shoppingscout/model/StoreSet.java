package com.weldevex.shoppingscout.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Set;

/**
 * The server's predefined set of store ids around the user. Unknown JSON properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class StoreSet {
	
	private Set<Long> storeIds;
	
	public Set<Long> getStoreIds() {
		return storeIds;
	}

	public void setStoreIds(Set<Long> storeIds) {
		this.storeIds = storeIds;
	}
}
