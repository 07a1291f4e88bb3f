package com.weldevex.shoppingscout.model.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One parameter of a special offer, e.g. type BUY_QTY, label "Buy", value 2. It is sent to the
 * server as {type, label, value}.
 */
@DatabaseTable
@JsonIgnoreProperties(ignoreUnknown=true)
public class PriceSubmissionOfferValue {
	
	@JsonIgnore
	@DatabaseField(generatedId = true)
	private long id;
	
	@DatabaseField
	private String type;
	
	@DatabaseField
	private String label;
	
	@DatabaseField
	private float value;
	
	/**
	 * Back-reference for PriceSubmission.offerParameters. Kept out of JSON, so sending the offer
	 * parameters does not recurse into the submission.
	 */
	@JsonIgnore
	@DatabaseField(foreign = true)
	private PriceSubmission priceSubmission;
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public void setPriceSubmission(PriceSubmission priceSubmission) {
		this.priceSubmission = priceSubmission;
	}
}
