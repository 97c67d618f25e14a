package com.welbelix.changtu;

import android.content.Context;
import android.content.SharedPreferences;

import com.welbelix.lib.RemoteManager;

/**
 * The user's stored state: whether the premium version was bought, and so whether ads show.
 */
public class DataManager {

    private static final String KEY_VIP = "vip";
    private static final DataManager manager = new DataManager();

    public static DataManager sharedManager() {
        return manager;
    }

    private SharedPreferences preferences() {
        return UIApplication.getApp().getSharedPreferences("data", Context.MODE_PRIVATE);
    }

    public boolean isVip() {
        return preferences().getBoolean(KEY_VIP, false);
    }

    /**
     * Set by PurchaseActivity once the billing service reports the premium version paid.
     */
    void setVip(boolean vip) {
        preferences().edit().putBoolean(KEY_VIP, vip).apply();
    }

    public boolean showAd() {
        return !isVip() && !RemoteManager.sharedManager().inReview();
    }

    public boolean showChaping() {
        return showAd();
    }
}
