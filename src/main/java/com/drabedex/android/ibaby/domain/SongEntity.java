/*
 * Holds one song of a category: name, media URL and states as parsed, plus catName, which has a
 * setter and is stored as cat_name.
 */
package com.drabedex.android.ibaby.domain;

public class SongEntity {

    private String name;
    private String url;
    private int states;
    private String catName;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public int getStates() {
        return states;
    }

    public void setStates(int states) {
        this.states = states;
    }

    public String getCatName() {
        return catName;
    }

    public void setCatName(String catName) {
        this.catName = catName;
    }
}
