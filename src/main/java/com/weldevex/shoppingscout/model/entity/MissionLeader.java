/*
 * Holds one mission-leader entry read from JSON: a user name, a completed count and a total
 * incentive (both held as floats), and an image URL. Unknown JSON keys are ignored, and unlike
 * Mission it carries no ORMLite table annotations.
 */
package com.weldevex.shoppingscout.model.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MissionLeader {

    private String userName;
    private float completedCount;
    private float totalIncentive;
    private String imageUrl;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public float getCompletedCount() {
        return completedCount;
    }

    public void setCompletedCount(float completedCount) {
        this.completedCount = completedCount;
    }

    public float getTotalIncentive() {
        return totalIncentive;
    }

    public void setTotalIncentive(float totalIncentive) {
        this.totalIncentive = totalIncentive;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

}
