package com.fennolor.central.remote.device;

/**
 * One profile of a category: its position there (m_id), the device's profile index (m_index),
 * and its name and icons as resource ids, -1 where there is none.
 */
public class ProfileItem {
    public final int m_id;
    public final int m_index;
    public final int m_name;
    public final int m_icon_tablet;
    public final int m_icon_tablet_sbxoff;
    public final int m_icon_mobile;
    public final int m_icon_mobile_sbxoff;
    public final int m_icon_thumb;
    public final int m_icon_popup;
    public final int m_icon_default;

    public ProfileItem(int id, int index, int name, int iconTablet, int iconTabletSbxOff, int iconMobile,
            int iconMobileSbxOff, int iconThumb, int iconPopup, int iconDefault) {
        m_id = id;
        m_index = index;
        m_name = name;
        m_icon_tablet = iconTablet;
        m_icon_tablet_sbxoff = iconTabletSbxOff;
        m_icon_mobile = iconMobile;
        m_icon_mobile_sbxoff = iconMobileSbxOff;
        m_icon_thumb = iconThumb;
        m_icon_popup = iconPopup;
        m_icon_default = iconDefault;
    }
}
