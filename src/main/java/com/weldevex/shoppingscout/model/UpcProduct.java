/*
 * Holds one UPC product entry read from JSON, combining product identity, a price range,
 * categories and the details of a single store including its coordinates. It converts to and from
 * JSON through the shared SSRequest mapper, returning null and logging when conversion fails. Two
 * getters derive display text: the product name prefers the price family name, and the store line
 * joins whichever name and address parts are present.
 */
package com.weldevex.shoppingscout.model;

import com.weldevex.shoppingscout.SSRequest;
import com.weldevex.shoppingscout.model.entity.Category;
import com.weldevex.shoppingscout.utils.Logger;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

/**
 * Unknown JSON keys are skipped, so extra response fields do not break createFromJson.
 */
@SuppressWarnings("unused")
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpcProduct {
    private String extendedSize;
    private String productType;
    private String imageSource;
    private List<Category> categories;

    private long productId;
    private String productName;

    /**
     * When non-empty, getProductName shows this in place of productName.
     */
    private String priceFamilyName;
    private long priceFamilyId;

    private String primaryBrand;
    private String upcDifferentiator;

    private String upc;
    private long upcFamilyId;
    /**
     * Together with highestPrice this gives the price range carried for this UPC; neither value is
     * computed here.
     */
    private float lowestPrice;
    private float highestPrice;

    /**
     * These store fields describe one store for this entry; getNameAndAddress joins the text ones.
     */
    private long storeId;
    private String streetAddress;
    private String city;
    private String state;
    private String storeName;

    private double latitude;
    private double longitude;

    /**
     * Picks the first non-empty value of priceFamilyName and productName, else the literal UNKNOWN
     * NAME. Because toJson uses this getter, the serialized productName is the chosen value, e.g.
     * priceFamilyName "A" with productName "B" writes "A".
     */
    public String getProductName() {
        return priceFamilyName!=null && priceFamilyName.length()>0 ? priceFamilyName :
            productName!=null && productName.length()>0 ? productName : "UNKNOWN NAME";
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getExtendedSize() {
        return extendedSize;
    }

    public void setExtendedSize(String extendedSize) {
        this.extendedSize = extendedSize;
    }

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public String getPriceFamilyName() {
        return priceFamilyName;
    }

    public void setPriceFamilyName(String priceFamilyName) {
        this.priceFamilyName = priceFamilyName;
    }

    public String getImageSource() {
        return imageSource;
    }

    public void setImageSource(String imageSource) {
        this.imageSource = imageSource;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    public long getUpcFamilyId() {
        return upcFamilyId;
    }

    public void setUpcFamilyId(long upcFamilyId) {
        this.upcFamilyId = upcFamilyId;
    }

    public String getPrimaryBrand() {
        return primaryBrand;
    }

    public void setPrimaryBrand(String primaryBrand) {
        this.primaryBrand = primaryBrand;
    }

    public String getUpcDifferentiator() {
        return upcDifferentiator;
    }

    public void setUpcDifferentiator(String upcDifferentiator) {
        this.upcDifferentiator = upcDifferentiator;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public long getPriceFamilyId() {
        return priceFamilyId;
    }

    public void setPriceFamilyId(long priceFamilyId) {
        this.priceFamilyId = priceFamilyId;
    }

    public String getUpc() {
        return upc;
    }

    public void setUpc(String upc) {
        this.upc = upc;
    }

    public float getLowestPrice() {
        return lowestPrice;
    }

    public void setLowestPrice(float lowestPrice) {
        this.lowestPrice = lowestPrice;
    }

    public float getHighestPrice() {
        return highestPrice;
    }

    public void setHighestPrice(float highestPrice) {
        this.highestPrice = highestPrice;
    }

    public long getStoreId() {
        return storeId;
    }

    public void setStoreId(long storeId) {
        this.storeId = storeId;
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    public void setStreetAddress(String streetAddress) {
        this.streetAddress = streetAddress;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Excluded from JSON because it is derived from fields that are already written.
     */
    @JsonIgnore
    public String getNameAndAddress() {
        // Each non-null part is appended after ", ", and a null storeName starts from an empty
        // string. For example, storeName "S" and city "C", with null street and state, give "S,
        // C".
        String result = storeName != null ? storeName : "";
        if(streetAddress!=null)
            result = result + ", " + streetAddress;
        if(city!=null)
            result = result + ", " + city;
        if(state!=null)
            result = result + ", " + state;
        // When storeName is null or empty, the text begins with ", ", which is cut off. So a null
        // name with street "X" and state "Y" gives "X, Y", and all parts null give an empty
        // string.
        return result.startsWith(", ") ? result.substring(2) : result;
    }

    /**
     * Serialization errors are logged and produce null rather than an exception.
     */
    public String toJson() {
        String result = null;
        try {
            result = SSRequest.getMapper().writeValueAsString(this);
        } catch (Exception e) {
            Logger.logE("Cannot convert upc product to string!");
        }
        return result;
    }

    /**
     * Invalid JSON is logged with its exception and returns null.
     */
    public static UpcProduct createFromJson(String json) {
        UpcProduct result;
        try {
            result = SSRequest.getMapper().readValue(json, new TypeReference<UpcProduct>(){});
        } catch (Exception e) {
            result = null;
            Logger.logE("Error convert json to UpcProduct", e);
        }
        return result;
    }

}
