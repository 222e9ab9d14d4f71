/*
 * Sends a caller's JSON to the address under "device_data_url", with an id made once per install
 * and kept in private preferences. getInstance makes the single shared instance on first use.
 */
package com.ralnotor.troposphere.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.cache.CacheRequest;

import org.jsonmap.JSONObject;

import java.util.UUID;

/**
 * Sends the user's data for this device, with the device's id, to the back end (global config
 * "device_data_url").
 */
public final class DeviceDataManager {
    private static DeviceDataManager instance;

    public static synchronized DeviceDataManager getInstance() {
        if (instance == null) instance = new DeviceDataManager();
        return instance;
    }

    public void send(JSONObject data) {
        String url = Config.opt("device_data_url");
        if (url == null) return;
        JSONObject body = new JSONObject();
        // Copying into a fresh object leaves the caller's data untouched; "device_id" is put
        // afterwards, so it replaces any value under that key in data.
        body.putAll(data);
        body.put("device_id", deviceId());
        new CacheRequest(url, null, body.getBytes()).execute();
    }

    private static String deviceId() {
        SharedPreferences prefs = BaseApp.getInstance().getSharedPreferences("device_data", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        // Only the first call on an install stores a random UUID; later calls, after restarts too,
        // read it back.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }
}
