// Part of the stand-in for the GDT ad SDK (com.qq.e), which no package registry here serves.
package com.qq.e.ads.interstitial;

import com.qq.e.comm.util.AdError;

public abstract class AbstractInterstitialADListener {

    public abstract void onNoAD(AdError adError);

    public abstract void onADReceive();
}
