package com.lorrivio.kuryr.Model;

/**
 * One courier of the restaurant, picked on the user select screen and confirmed by his PIN.
 */
public class UserModel {
    private Integer id;
    private String name;
    private Integer pin;

    public UserModel(Integer id, String name, int pin) {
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

    public Integer getPin() {
        return pin;
    }
}
