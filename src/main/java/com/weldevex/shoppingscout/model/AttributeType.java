/*
 * Jackson-bound filter description made of a name, a type string and the list of values, with
 * unknown JSON fields ignored.
 */
package com.weldevex.shoppingscout.model;

import com.weldevex.shoppingscout.model.entity.ShoppingListItemValue;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AttributeType {

    private String name;

    private String attributeType;

    private List<ShoppingListItemValue> attributes;

    public String getName() {
        // A missing name reads as "Unknown filter", and "flavors" in any letter case is shown as
        // "Varieties"; any other name is returned as is.
        if(name == null) return "Unknown filter";
        if(name.toLowerCase().equals("flavors"))
            return "Varieties";
        else return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAttributeType() {
        return attributeType;
    }

    public void setAttributeType(String attributeType) {
        this.attributeType = attributeType;
    }

    public List<ShoppingListItemValue> getAttributes(){
        return attributes;
    }

    public void setAttributes(List<ShoppingListItemValue> attributes) {
        this.attributes = attributes;
    }

}
