/*
 * Holds one Bluetooth card's name, address, service UUID and device. It converts all but the
 * device to and from a JSON object keyed by the three constants below.
 */
package com.gt.blecard.sdk;

import android.bluetooth.BluetoothDevice;

import org.json.JSONObject;

/**
 __BLECard__

 BLUETOOTH CARD

 */

public class BLECard {

    private final String JK_NAME = "CARD_NAME";
    private final String JK_ADDR = "CARD_ADDR";
    private final String JK_UUID = "CARD_UUID";

    public String addr;
    public String name;

    public BluetoothDevice device;
    public String serviceUuid;

    public BLECard() {}

    public BLECard(String name, String addr) {
        this.name = name;
        this.addr = addr;
    }


    /**
     * Fills this object from JSON and returns it. It returns null if the text is not JSON or lacks
     * a name or address. A missing UUID becomes an empty string, and any field set before a
     * failure keeps its new value.
     */
    public BLECard parseJSONString(String jsonString) {
        try {
            JSONObject jo = new JSONObject(jsonString);
            name = jo.getString(JK_NAME);
            addr = jo.getString(JK_ADDR);
            serviceUuid = jo.optString(JK_UUID);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return this;
    }

    public String toJSONString() {
        if (name == null || addr == null) {
            return null;
        }
        String s = null;
        try {
            JSONObject jo = new JSONObject();
            jo.put(JK_NAME, name);
            jo.put(JK_ADDR, addr);
            // A null UUID is left out, so parseJSONString reads it back as an empty string.
            if (serviceUuid != null) {
                jo.put(JK_UUID, serviceUuid);
            }
            s = jo.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

}
