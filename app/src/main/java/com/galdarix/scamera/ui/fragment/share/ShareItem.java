package com.galdarix.scamera.ui.fragment.share;

import com.galdarix.scamera.model.TrustUser;

/**
 * A row of the share list: type 0 is a user the camera is shared with, any other type the invite row.
 */
public class ShareItem {
    public TrustUser trustUser;
    public int type;
}
