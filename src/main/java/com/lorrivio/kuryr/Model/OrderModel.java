/*
 * Mutable record of one delivery order: ids, status, address, client contact, payment type,
 * prices, coordinates and its item list, with getters and setters that store values as given.
 * getNiceNumber builds the zero-padded number shown in order rows, and OrdersAdapter and
 * TracesAdapter compare status against DELIVERED.
 */
package com.lorrivio.kuryr.Model;

import java.util.ArrayList;

public class OrderModel {
    /**
     * orderId serves as the list row id in OrdersAdapter, while number is the value padded for
     * display.
     */
    private Integer orderId, number;
    private String status, address, paymentType, phone, clientName, description;
    private Integer price, price_delivery;
    /**
     * Coordinates are boxed Floats and may be null.
     */
    private Float geoLat, geoLng;
    /**
     * Held by reference: getItems returns and setItems stores the list itself, so edits made
     * through either are shared.
     */
    private ArrayList<OrderItemModel> items;

    /**
     * Takes all thirteen fields in a fixed order and stores them unchecked; null is accepted for
     * each.
     */
    public OrderModel(Integer orderId, Integer number, String status, String address, String paymentType, String phone, String clientName, String description, Integer price, Integer price_delivery, Float geoLat, Float geoLng, ArrayList<OrderItemModel> items) {
        this.orderId = orderId;
        this.number = number;
        this.status = status;
        this.address = address;
        this.paymentType = paymentType;
        this.phone = phone;
        this.clientName = clientName;
        this.description = description;
        this.price = price;
        this.price_delivery = price_delivery;
        this.geoLat = geoLat;
        this.geoLng = geoLng;
        this.items = items;
    }

    // Getters
    public String getAddress() {
        return address;
    }

    public String getClientName() {
        return clientName;
    }

    public String getDescription() {
        return description;
    }

    public Float getGeoLat() {
        return geoLat;
    }

    public Float getGeoLng() {
        return geoLng;
    }

    public ArrayList<OrderItemModel> getItems() {
        return items;
    }

    // Pads the number with leading zeros to three digits; longer numbers stay as they are
    public String getNiceNumber() {
        // The digit count of the number, including any minus sign
        int digitCount = getNumber().toString().length();
        // Number 7 gives "00" + "7" = "007" and 42 gives "042", while 1234 keeps all four digits
        // because the prefix becomes empty; a null number throws here.
        return "000".substring(Math.min(digitCount, 3)) + getNumber().toString();
    }

    public Integer getNumber() {
        return number;
    }

    public Integer getOrderId() {
        return orderId;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getPhone() {
        return phone;
    }

    public Integer getPrice() {
        return price;
    }

    public Integer getPrice_delivery() {
        return price_delivery;
    }

    /**
     * Compared by exact string match in both adapters, so case matters and a null status throws
     * there.
     */
    public String getStatus() {
        return status;
    }

    // Setters

    public void setAddress(String address) {
        this.address = address;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setGeoLat(Float geoLat) {
        this.geoLat = geoLat;
    }

    public void setGeoLng(Float geoLng) {
        this.geoLng = geoLng;
    }

    public void setItems(ArrayList<OrderItemModel> items) {
        this.items = items;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public void setOrderId(Integer orderId) {
        this.orderId = orderId;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPrice(Integer price) {
        this.price = price;
    }

    public void setPrice_delivery(Integer price_delivery) {
        this.price_delivery = price_delivery;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
