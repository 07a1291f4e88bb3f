/*
 * Holds one swap product as read from JSON through the shared SSRequest mapper, with toJson and
 * createFromJson converting an instance to and from a JSON string. A few getters adjust raw values
 * on read: savings is clamped at zero, and the description falls back to the product name. The
 * price list comes in from JSON, and getStore uses it to find the store whose price entry shares
 * this product's upcFamilyId, caching that store for later calls.
 */
package com.weldevex.shoppingscout.model;

import com.weldevex.shoppingscout.SSDatabaseHelper;
import com.weldevex.shoppingscout.SSRequest;
import com.weldevex.shoppingscout.model.entity.NutritionInfo;
import com.weldevex.shoppingscout.model.entity.Price;
import com.weldevex.shoppingscout.model.entity.Store;
import com.weldevex.shoppingscout.utils.Logger;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

/**
 * Unknown JSON keys are skipped rather than failing the read in createFromJson.
 */
@SuppressWarnings("unused")
@JsonIgnoreProperties(ignoreUnknown = true)
public class SwapProduct {

    private String productName;

    private String primaryBrand;

    private String productType;

    private float lowestPrice;

    private String imageUrl;

    /**
     * Kept raw and possibly negative; getSavings clamps it on read.
     */
    private float savings;
    private float maxRefPrice;
    private int displayOrder;

    private String extendedSize;

    private String upc;

    private NutritionInfo nutritionInfo;

    private String productDesc;
    private List<Price> prices;

    /**
     * getStore matches this key against each Price's upcFamilyId to pick the store.
     */
    private long upcFamilyId;

    private long categoryId;
    private String categoryName;
    /**
     * Cache filled by getStore; while it is null, each getStore call searches prices again.
     */
    private Store store;

    public long getUpcFamilyId() {
        return upcFamilyId;
    }

    public void setUpcFamilyId(long upcFamilyId) {
        this.upcFamilyId = upcFamilyId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getPrimaryBrand() {
        return primaryBrand;
    }

    public void setPrimaryBrand(String primaryBrand) {
        this.primaryBrand = primaryBrand;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public float getLowestPrice() {
        return lowestPrice;
    }

    public void setLowestPrice(float lowestPrice) {
        this.lowestPrice = lowestPrice;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * A negative stored value reads as 0, e.g. -1.25 becomes 0, while 0.75 is returned unchanged.
     */
    public float getSavings() {
        return savings<0 ? 0 : savings;
    }

    public void setSavings(float savings) {
        this.savings = savings;
    }

    public float getMaxRefPrice() {
        return maxRefPrice;
    }

    public void setMaxRefPrice(float maxRefPrice) {
        this.maxRefPrice = maxRefPrice;
    }

    /**
     * A null or empty description falls back to productName, which may itself be null.
     */
    public String getProductDesc() {
        return productDesc==null || productDesc.length()<=0 ? productName : productDesc;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    @JsonIgnore
    public List<Price> getPrices() {
        return prices;
    }

    @JsonProperty("prices")
    public void setPrices(List<Price> prices) {
        this.prices = prices;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    /**
     * Searches only while no store is cached and the list is non-empty. The first Price with a
     * matching upcFamilyId has its store loaded by initStore with dbHelper, and that store is
     * cached. With no match, null is returned and the search repeats on the next call.
     */
    @JsonIgnore
    public Store getStore(SSDatabaseHelper dbHelper) {
        if(store==null && prices!=null && prices.size()>0) {
            Price price = null;
            for(Price p : prices) {
                if(p.getUpcFamilyId()==upcFamilyId) {
                    price = p;
                    break;
                }
            }
            if(price!=null) {
                price.initStore(dbHelper);
                store = price.getStore();
            }
        }
        return store;
    }

    public NutritionInfo getNutritionInfo() {
        return nutritionInfo;
    }

    public void setNutritionInfo(NutritionInfo nutritionInfo) {
        this.nutritionInfo = nutritionInfo;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    public String getExtendedSize() {
        return extendedSize;
    }

    public void setExtendedSize(String extendedSize) {
        this.extendedSize = extendedSize;
    }

    public String getUpc() {
        return upc;
    }

    public void setUpc(String upc) {
        this.upc = upc;
    }

    /**
     * Any serialization error is logged, and null is returned instead of an exception.
     */
    public String toJson() {
        String result = null;
        try {
            result = SSRequest.getMapper().writeValueAsString(this);
        } catch (Exception e) {
            Logger.logE("Cannot convert SwapProduct to string!");
        }
        return result;
    }

    /**
     * Malformed or mismatched JSON is logged with its exception and yields null, so callers must
     * check the result.
     */
    public static SwapProduct createFromJson(String json) {
        SwapProduct result;
        try {
            result = SSRequest.getMapper().readValue(json, new TypeReference<SwapProduct>(){});
        } catch (Exception e) {
            result = null;
            Logger.logE("Error convert json to SwapProduct", e);
        }
        return result;
    }

}
