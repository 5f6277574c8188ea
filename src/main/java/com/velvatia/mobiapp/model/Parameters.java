/*
 * Holds category and rating lists as raw Gson JSON arrays, stored and returned as given; each
 * stays null until its setter runs.
 */
package com.velvatia.mobiapp.model;

import com.google.gson.JsonArray;

public class Parameters {
    private JsonArray categories;
    private JsonArray ratings;

    public void setCategories(JsonArray categories) {
        this.categories = categories;
    }

    public JsonArray getCategories() {
        return categories;
    }

    public void setRatings(JsonArray ratings) {
        this.ratings = ratings;
    }

    public JsonArray getRatings() {
        return ratings;
    }
}
