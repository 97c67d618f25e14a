// Stand-in for the GDT ad SDK's interstitial ad (com.qq.e, served by no package registry here):
// every load answers that there is no ad, so there is never one to show.
package com.qq.e.ads.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.ads.banner.BannerView;
import com.qq.e.comm.util.AdError;

public class InterstitialAD {

    private AbstractInterstitialADListener listener;

    public InterstitialAD(Activity activity, String appId, String posId) {
    }

    public void setADListener(AbstractInterstitialADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onNoAD(new AdError(BannerView.NO_AD, "no ad"));
                }
            }
        });
    }

    public void show() {
        throw new IllegalStateException("no ad has been received");
    }

    public void showAsPopupWindow() {
        show();
    }
}
