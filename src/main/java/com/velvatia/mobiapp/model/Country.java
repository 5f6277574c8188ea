package com.velvatia.mobiapp.model;

/**
 * One country that a user can register in; stored as Gson JSON and read back the same way.
 */
public class Country {
    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
