package com.velvatia.mobiapp.model;

import java.util.List;

/**
 * The data of the countries call.
 */
public class Countries {
    private List<Country> countries;

    public List<Country> getCountries() {
        return countries;
    }
}
