package com.fennolor.central.remote.device;

import java.util.ArrayList;

/**
 * One category of profiles (music, movies, ...), with its name and icons as resource ids. An
 * item's id is its position in the category.
 */
public class ProfileCategory {
    private final int mId;
    private final int mName;
    private final int mIcon;
    private final int mIconPopup;
    private final ArrayList<ProfileItem> mItems;

    public ProfileCategory(int id, int name, int icon, int iconPopup, ArrayList<ProfileItem> items) {
        mId = id;
        mName = name;
        mIcon = icon;
        mIconPopup = iconPopup;
        mItems = items;
    }

    public int getId() {
        return mId;
    }

    public int getName() {
        return mName;
    }

    public ArrayList<ProfileItem> getItems() {
        return mItems;
    }

    public ProfileItem getItem(int itemId) {
        return mItems.get(itemId);
    }

    public void addItem(ProfileItem item) {
        mItems.add(item);
    }
}
