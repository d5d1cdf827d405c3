// Stand-in for com.mapbox.android.accounts.v1.MapboxAccounts (artifact mapbox-android-accounts, not served
// on Maven Central), called by the Mapbox SDK's AccountsManager in Mapbox.getInstance: a random end-user id
// and a maps SKU token made from it and the time, as the SDK only stores and forwards them.
package com.mapbox.android.accounts.v1;

import java.util.UUID;

public class MapboxAccounts {

    public static String obtainEndUserId() {
        return UUID.randomUUID().toString();
    }

    public static String obtainMapsSkuUserToken(String userId) {
        return "100" + Long.toString(System.currentTimeMillis(), 36) + userId;
    }
}
