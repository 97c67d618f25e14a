// Part of the stand-in for the GDT ad SDK (com.qq.e), which no package registry here serves.
package com.qq.e.ads.banner;

public enum ADSize {
    BANNER
}
