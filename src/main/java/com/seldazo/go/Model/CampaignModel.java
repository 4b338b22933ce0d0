/*
 * Read-only campaign record that Gson fills from the server's JSON. It has no setters, so Gson
 * sets the fields by reflection and their names must match the JSON keys.
 */
package com.seldazo.go.Model;

public class CampaignModel {

    private String id;
    // The video's link, https://youtu.be/ID
    private String videoId;
    // Seconds to watch
    private int time;
    // Views ordered and views done
    private int count;
    private int progressCount;
    // 1 = views
    private int type;

    public String getId() {
        return id;
    }

    public String getVideoId() {
        return videoId;
    }

    public int getTime() {
        return time;
    }

    public int getCount() {
        return count;
    }

    public int getProgressCount() {
        return progressCount;
    }

    public int getType() {
        return type;
    }
}
