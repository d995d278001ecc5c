/*
 * Mutable record of a trace: its id, creation date, status and the orders it contains, held by
 * reference.
 */
package com.lorrivio.kuryr.Model;

import java.util.ArrayList;
import java.util.Date;

public class TraceModel {
    private Integer tid;
    private Date created;
    private String status;
    private ArrayList<OrderModel> orders;

    // Constructor
    public TraceModel(Integer tid, Date created, String status, ArrayList<OrderModel> orders) {
        this.tid = tid;
        this.created = created;
        this.status = status;
        this.orders = orders;
    }

    // getters
    public Date getCreated() {
        return created;
    }

    public ArrayList<OrderModel> getOrders() {
        return orders;
    }

    /**
     * TracesAdapter treats only the exact string COMPLETE as all delivered.
     */
    public String getStatus() {
        return status;
    }

    /**
     * Used as the row id by TracesAdapter.
     */
    public Integer getTid() {
        return tid;
    }

    // setters

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setOrders(ArrayList<OrderModel> orders) {
        this.orders = orders;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTid(Integer tid) {
        this.tid = tid;
    }
}
