/*
 * Records one price report for a product at a store, stored locally through ORMLite and readable
 * from JSON. Its only query, getSubmissionByIds, returns the newest report for a store and product
 * pair.
 */
package com.weldevex.shoppingscout.model.entity;

import com.weldevex.shoppingscout.SSDatabaseHelper;
import com.weldevex.shoppingscout.utils.Logger;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;

@DatabaseTable
@JsonIgnoreProperties(ignoreUnknown=true)
public class Submission {
	
	/**
	 * Assigned by the database on insert, unlike Store, whose id comes from the caller.
	 */
	@DatabaseField(generatedId = true)
	private long id;
	
	@DatabaseField
	private Date dateSubmitted;
	
	@DatabaseField
	private long storeId;
	
	@DatabaseField
	private long productId;
	
	@DatabaseField
	private String prodDescription;
	
	@DatabaseField
	private String upc;
	
	/**
	 * Prices are boxed Float, so a missing price can be stored as null, while the int multiples
	 * below read as 0 when unset.
	 */
	@DatabaseField
	private Float regPrice;
	
	@DatabaseField
	private Float salePrice;
	
	@DatabaseField
	private Float loyaltyPrice;
	
	@DatabaseField
	private Date promoExpireDate;
	
	@DatabaseField
	private int regPriceMultiple;	
	
	@DatabaseField
	private int salePriceMultiple;
	
	@DatabaseField
	private int loyaltyPriceMultiple;
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Date getDateSubmitted() {
		return dateSubmitted;
	}

	public void setDateSubmitted(Date dateSubmitted) {
		this.dateSubmitted = dateSubmitted;
	}
	
	public long getStoreId() {
		return storeId;
	}

	public void setStoreId(long storeId) {
		this.storeId = storeId;
	}

	public long getProductId() {
		return productId;
	}

	public void setProductId(long productId) {
		this.productId = productId;
	}

	public Float getRegPrice() {
		return regPrice;
	}

	public void setRegPrice(Float regPrice) {
		this.regPrice = regPrice;
	}

	public Float getSalePrice() {
		return salePrice;
	}

	public void setSalePrice(Float salePrice) {
		this.salePrice = salePrice;
	}

	public Float getLoyaltyPrice() {
		return loyaltyPrice;
	}

	public void setLoyaltyPrice(Float loyaltyPrice) {
		this.loyaltyPrice = loyaltyPrice;
	}

	public Date getPromoExpireDate() {
		return promoExpireDate;
	}

	public void setPromoExpireDate(Date promoExpireDate) {
		this.promoExpireDate = promoExpireDate;
	}

	public int getRegPriceMultiple() {
		return regPriceMultiple;
	}

	public void setRegPriceMultiple(int regPriceMultiple) {
		this.regPriceMultiple = regPriceMultiple;
	}

	public int getSalePriceMultiple() {
		return salePriceMultiple;
	}

	public void setSalePriceMultiple(int salePriceMultiple) {
		this.salePriceMultiple = salePriceMultiple;
	}

	public int getLoyaltyPriceMultiple() {
		return loyaltyPriceMultiple;
	}

	public void setLoyaltyPriceMultiple(int loyaltyPriceMultiple) {
		this.loyaltyPriceMultiple = loyaltyPriceMultiple;
	}
	
	public String getProdDescription() {
		return prodDescription;
	}

	public void setProdDescription(String prodDescription) {
		this.prodDescription = prodDescription;
	}
	
	public String getUpc() {
		return upc;
	}

	public void setUpc(String upc) {
		this.upc = upc;
	}

	/**
	 * Matches upcFamilyId against the productId column and orders by dateSubmitted descending, so
	 * queryForFirst returns the latest report. Returns null when no row matches or the query
	 * throws, so callers must check for null.
	 */
	public static Submission getSubmissionByIds(SSDatabaseHelper aHelper, long storeId, long upcFamilyId) {
		Submission result = null;
		try {
			QueryBuilder<Submission, Long> subBuilder = aHelper.getSubmissionDao().queryBuilder();
			subBuilder.where().eq("storeId", storeId).and().eq("productId", upcFamilyId);
			subBuilder.orderBy("dateSubmitted", false);
			result = subBuilder.queryForFirst();
			
		} catch (SQLException ex) {
       		Logger.logE("Error load submission from db", ex);
        }
		return result;
	}
}
