/*
 * Jackson-bound reply to a mission submission, carrying a credibility score and the updated
 * mission reservation; unknown JSON fields are ignored.
 */
package com.weldevex.shoppingscout.model;

import com.weldevex.shoppingscout.model.entity.MissionReservation;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MissionSubmitResponse {

    /**
     * Stays 0 when the reply has no score, because the field is a primitive.
     */
    private float credibilityScore;

    private MissionReservation priceShopUserMission;

    public float getCredibilityScore() {
        return credibilityScore;
    }

    public void setCredibilityScore(float score) {
        credibilityScore = score;
    }

    public MissionReservation getPriceShopUserMission() {
        return priceShopUserMission;
    }

    public void setPriceShopUserMission(MissionReservation mission){
        priceShopUserMission = mission;
    }
}
