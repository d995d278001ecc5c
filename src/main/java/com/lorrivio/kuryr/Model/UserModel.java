package com.lorrivio.kuryr.Model;

/**
 * One courier of the restaurant, picked on the user select screen and confirmed by his PIN.
 */
public class UserModel {
    private Integer id;
    private String name;
    private String pin;

    public UserModel(Integer id, String name, String pin) {
        this.id = id;
        this.name = name;
        this.pin = pin;
    }

    // Getters
    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPin() {
        return pin;
    }
}
