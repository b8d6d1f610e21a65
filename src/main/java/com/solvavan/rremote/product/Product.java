/*
 * Carries a market product's sku and price from construction, with name and description set
 * afterwards; no field has a getter, so only toString reads them back.
 */
package com.solvavan.rremote.product;

import java.io.Serializable;

/**
 * A product offered by the market.
 */
public class Product implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sku;
    private String price;
    private String name;
    private String description;

    public Product(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "Product [sku=" + sku + ", price=" + price + ", name=" + name + ", description=" + description + "]";
    }
}
