/*
 * Jackson-bound price estimate: a central value with a minimum and maximum, a sigma value, and an
 * optional regional block holding the same four numbers. Unknown JSON fields are ignored at both
 * levels.
 */
package com.weldevex.shoppingscout.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PricePrediction {
    /**
     * These are primitive doubles, so a field absent from the JSON reads as 0.0 rather than null,
     * and callers cannot tell a missing value from a real zero.
     */
    private double estimatedPrice;
    private double estimatedPriceMin;
    private double estimatedPriceMax;
    private double sigma;
    /**
     * Null when the response has no regional block.
     */
    private RegionalPrediction regional;

    /**
     * Jackson creates instances through this no-argument constructor and then fills them through
     * the setters.
     */
    public PricePrediction() {
    }

    public double getEstimatedPrice() {
        return estimatedPrice;
    }

    public void setEstimatedPrice(double estimatedPrice) {
        this.estimatedPrice = estimatedPrice;
    }

    public double getEstimatedPriceMin() {
        return estimatedPriceMin;
    }

    public void setEstimatedPriceMin(double estimatedPriceMin) {
        this.estimatedPriceMin = estimatedPriceMin;
    }

    public double getEstimatedPriceMax() {
        return estimatedPriceMax;
    }

    public void setEstimatedPriceMax(double estimatedPriceMax) {
        this.estimatedPriceMax = estimatedPriceMax;
    }

    public double getSigma() {
        return sigma;
    }

    public void setSigma(double sigma) {
        this.sigma = sigma;
    }

    public RegionalPrediction getRegional() {
        return regional;
    }

    public void setRegional(RegionalPrediction regional) {
        this.regional = regional;
    }

    /**
     * Static so Jackson can create it without an enclosing PricePrediction; its fields also read
     * as 0.0 when absent.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RegionalPrediction {
        private double estimatedRegionalPrice;
        private double estimatedRegionalPriceMin;
        private double estimatedRegionalPriceMax;
        private double regionalSigma;

        public double getEstimatedRegionalPrice() {
            return estimatedRegionalPrice;
        }

        public void setEstimatedRegionalPrice(double estimatedRegionalPrice) {
            this.estimatedRegionalPrice = estimatedRegionalPrice;
        }

        public double getEstimatedRegionalPriceMin() {
            return estimatedRegionalPriceMin;
        }

        public void setEstimatedRegionalPriceMin(double estimatedRegionalPriceMin) {
            this.estimatedRegionalPriceMin = estimatedRegionalPriceMin;
        }

        public double getEstimatedRegionalPriceMax() {
            return estimatedRegionalPriceMax;
        }

        public void setEstimatedRegionalPriceMax(double estimatedRegionalPriceMax) {
            this.estimatedRegionalPriceMax = estimatedRegionalPriceMax;
        }

        public double getRegionalSigma() {
            return regionalSigma;
        }

        /**
         * The parameter is named sigma, but it sets the regional value, not the outer sigma field.
         */
        public void setRegionalSigma(double sigma) {
            this.regionalSigma = sigma;
        }
    }
}
