/*
 * Mutable record of one order line: id, name, price, package_price, price_down, count and a
 * selection flag, with plain getters and setters and no checks.
 */
package com.lorrivio.kuryr.Model;

public class OrderItemModel {
    private Integer id;
    private String name;
    /**
     * Amounts are boxed Integers and may be null; OrdersItemsAdapter unboxes price, price_down,
     * package_price and count for its line total, so a null in any of them throws there.
     */
    private Integer price;
    private Integer package_price;
    private Integer price_down;
    private Integer count;
    /**
     * Not a constructor argument: every new item starts unselected, and only setSelected changes
     * it.
     */
    private Boolean selected;

    public OrderItemModel(Integer id, String name, Integer price, Integer package_price, Integer price_down, Integer count) {
        this.selected = false;
        this.id = id;
        this.name = name;
        this.price = price;
        this.package_price = package_price;
        this.price_down = price_down;
        this.count = count;
    }

    // Getters
    public Integer getCount() {
        return count;
    }

    /**
     * OrdersItemsAdapter returns this value as the row id.
     */
    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getPackage_price() {
        return package_price;
    }

    public Integer getPrice() {
        return price;
    }

    public Integer getPrice_down() {
        return price_down;
    }

    public Boolean getSelected() {
        return selected;
    }

    // Setters

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPackage_price(Integer package_price) {
        this.package_price = package_price;
    }

    public void setPrice(Integer price) {
        this.price = price;
    }

    public void setPrice_down(Integer price_down) {
        this.price_down = price_down;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }
}
