/*
 * Collects the output size, bitrates and per-user layout boxes for a live transcoding job, and
 * turns them into a JSON string through toString(siteBid). Callers build it with the constructor,
 * add or remove users by uid, then read the JSON. The user map is the only state shared between
 * these steps.
 */
package com.evvilio.rtc;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveTranscoding {
    public int width = 480;
    public int height = 640;
    public int audioBitrate = 64;
    public int videoBitrate = 600;
    public int videoFramerate = 20;

    /**
     * Keyed by user uid, so adding a second user with the same uid replaces the first one.
     */
    private Map<String, LiveTranscodingUser> users = new HashMap<String, LiveTranscodingUser>();
    
    /**
     * This is the only constructor and it assigns all five settings, so the field initializers
     * above are always overwritten.
     */
    public LiveTranscoding(int width, int height, int audioBitrate, int videoBitrate, int videoFramerate) {
        this.width = width;
        this.audioBitrate = audioBitrate;
        this.height = height;
        this.videoBitrate = videoBitrate;
        this.videoFramerate = videoFramerate;
    }

    public int addUser(final LiveTranscodingUser user) {
        users.put(user.uid, user);
        return 1;
    }

    public int userCount() {
        return users.size();
    }

    /**
     * Removing a uid that is not present changes nothing and still returns 1.
     */
    public int removeUser(final String uid) {
        users.remove(uid);
        return 1;
    }

    public String toString(final String siteBid) {
        JSONObject json = new JSONObject();

        List<JSONObject> userList = new LinkedList<JSONObject>();
        // Users come out in HashMap iteration order, not the order in which they were added.
        for (LiveTranscodingUser user : users.values()) {
            JSONObject u = new JSONObject();
            try {
                u.put("width", user.width);
                u.put("height", user.height);
                // Each uid is prefixed with the site id; for example, siteBid "s1" and uid "42"
                // give "s1_42".
                u.put("uid", siteBid + "_" + user.uid);
                u.put("x", user.x);
                u.put("y", user.y);
                u.put("zOrder", user.zOrder);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            userList.add(u);
        }

        JSONArray userArray = new JSONArray(userList);
        try {
            json.put("width", width);
            json.put("height", height);
            json.put("videoBitrate", videoBitrate);
            json.put("videoFramerate", videoFramerate);
            json.put("audioBitrate", audioBitrate);
            json.put("userSize", userCount());
            json.put("users", userArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }
}
