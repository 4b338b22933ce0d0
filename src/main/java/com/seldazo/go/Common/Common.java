/*
 * Shared app-wide state: a static list that lives as long as the process, so every screen sees the
 * same contents and callers must clear it themselves.
 */
package com.seldazo.go.Common;

import com.seldazo.go.Model.CampaignModel;

import java.util.ArrayList;
import java.util.List;

public class Common {

    // The view campaigns loaded from the server, kept between visits of the Views screen.
    public static final List<CampaignModel> listViewsCampaign = new ArrayList<>();
}
