// Stand-in for the app store's in-app billing service: nobody pays here, so it owns nothing and every purchase flow ends cancelled; only a test's own setPurchase call puts a purchase in it.
package billingstore;

import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Store {
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_USER_CANCELED = 1;
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String PURCHASE_SKU = "PURCHASE_SKU";
    public static final String PURCHASE_TOKEN = "PURCHASE_TOKEN";

    private static final Map<String, String> purchases = new LinkedHashMap<>();

    private Store() {
    }

    /** For tests only (the app never calls it): the store holds a paid purchase of sku with this token. */
    public static synchronized void setPurchase(String sku, String token) {
        purchases.put(sku, token);
    }

    /** For tests only: the store forgets every purchase. */
    public static synchronized void reset() {
        purchases.clear();
    }

    /** The products owned, sku to purchase token. */
    public static synchronized Map<String, String> owned() {
        return new LinkedHashMap<>(purchases);
    }

    /** The store's answer to a purchase of sku: the purchase it holds, else the user's cancel. */
    public static synchronized Intent buy(String sku) {
        Intent answer = new Intent();
        String token = purchases.get(sku);
        if (token == null) {
            answer.putExtra(RESPONSE_CODE, RESPONSE_USER_CANCELED);
        } else {
            answer.putExtra(RESPONSE_CODE, RESPONSE_OK);
            answer.putExtra(PURCHASE_SKU, sku);
            answer.putExtra(PURCHASE_TOKEN, token);
        }
        return answer;
    }
}
