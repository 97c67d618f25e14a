package com.welbelix.lib;

/**
 * Settings that the app's server hands out. The only one is whether the app is in store review,
 * when purchases and ads are left out; nothing here fetches it, so it stays false.
 */
public class RemoteManager {

    private static final RemoteManager manager = new RemoteManager();

    public static RemoteManager sharedManager() {
        return manager;
    }

    public boolean inReview() {
        return false;
    }
}
