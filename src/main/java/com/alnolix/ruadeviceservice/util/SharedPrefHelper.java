/*
 * Persists the single most recently connected reader in default SharedPreferences as a JSON string
 * and rebuilds it on request. Each save overwrites the one stored entry, so only one device is
 * ever remembered.
 */
package com.alnolix.ruadeviceservice.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.roam.roamreaderunifiedapi.constants.CommunicationType;
import com.roam.roamreaderunifiedapi.constants.DeviceType;
import com.roam.roamreaderunifiedapi.data.Device;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedPrefHelper {

    private static final String JSON_KEY_DEVICE_TYPE = "device_type";
    private static final String JSON_KEY_COMM_TYPE = "comm_type";
    private static final String JSON_KEY_DEVICE_NAME = "name";
    private static final String JSON_KEY_DEVICE_IDENTIFIER = "identifier";
    private static final String LAST_CONNECTED_DEVICE = "LAST_CONNECTED_DEVICE";

    @NonNull
    private static String toJson(Device reader) {
        JSONObject json = new JSONObject();
        try {
            json.put(JSON_KEY_DEVICE_TYPE, reader.getDeviceType());
            json.put(JSON_KEY_COMM_TYPE, reader.getConnectionType());
            json.put(JSON_KEY_DEVICE_NAME, reader.getName());
            json.put(JSON_KEY_DEVICE_IDENTIFIER, reader.getIdentifier());
        } catch (JSONException e) {

        }
        return json.toString();
    }

    @Nullable
    private static Device fromJson(String jsonString) {
        // Stays null when the string is not valid JSON or any of the four keys is missing, since
        // getString throws for an absent key.
        Device reader = null;
        try {
            JSONObject json = new JSONObject(jsonString);
            String deviceType = json.getString(JSON_KEY_DEVICE_TYPE);
            String connectionType = json.getString(JSON_KEY_COMM_TYPE);
            String name = json.getString(JSON_KEY_DEVICE_NAME);
            String identifier = json.getString(JSON_KEY_DEVICE_IDENTIFIER);
            reader = new Device(DeviceType.getEnum(deviceType), CommunicationType.getEnum(connectionType), name, identifier);
        } catch (JSONException e) {

        }
        return reader;
    }

    public static void saveLastConnectedDevice(@NonNull Context context, @NonNull Device device) {
        // Guards a null device despite the annotation, so nothing is written and the previous
        // entry is kept.
        if (null != device) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(LAST_CONNECTED_DEVICE, toJson(device));
            // commit writes synchronously before returning, so an immediate getLastConnectedDevice
            // sees the new value.
            editor.commit();
        }
    }

    @Nullable
    public static Device getLastConnectedDevice(@NonNull Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Null means no device was ever saved; a stored but unparsable entry yields null through
        // fromJson instead.
        String deviceJson = prefs.getString(LAST_CONNECTED_DEVICE, null);
        if (null != deviceJson)
            return fromJson(deviceJson);
        return null;
    }
}
