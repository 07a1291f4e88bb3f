/*
 * Jackson-bound wrapper for one product details string, which is null when the reply lacks it;
 * unknown JSON fields are ignored.
 */
package com.weldevex.shoppingscout.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductDetails {

    private String productDetails;

    public String getProductDetails(){
        return productDetails;
    }

    public void setProductDetails(String details) {
        productDetails = details;
    }
}
