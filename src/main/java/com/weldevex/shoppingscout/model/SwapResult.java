/*
 * Wraps a JSON response whose results array holds SwapProduct entries; unknown keys are ignored,
 * and results stays null if absent.
 */
package com.weldevex.shoppingscout.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@SuppressWarnings("unused")
@JsonIgnoreProperties(ignoreUnknown = true)
public class SwapResult {

    private List<SwapProduct> results;

    public List<SwapProduct> getResults() {
        return results;
    }

    public void setResults(List<SwapProduct> results) {
        this.results = results;
    }
}
