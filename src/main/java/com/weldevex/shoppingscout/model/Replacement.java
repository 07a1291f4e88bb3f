/*
 * A user's replacement for a shopping list item, bound from JSON, holding product info, a user
 * submission or both. Prices.replacePrice ignores an entry whose two parts are both null.
 */
package com.weldevex.shoppingscout.model;

import com.weldevex.shoppingscout.model.entity.Submission;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Replacement {

    private SwapProduct productInfo;

    private Submission userSubmission;

    public SwapProduct getProductInfo() {
        return productInfo;
    }

    public void setProductInfo(SwapProduct productInfo) {
        this.productInfo = productInfo;
    }

    public Submission getUserSubmission() {
        return userSubmission;
    }

    public void setUserSubmission(Submission userSubmission) {
        this.userSubmission = userSubmission;
    }
}
