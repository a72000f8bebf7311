/*
 * Reads the purchase history for a product from the store_info table and reduces it to a status
 * code, cached on the instance after the first lookup.
 */
package app.track;

import android.database.Cursor;

public class ProductPurchaseChecker {
    /**
     * Equals 86,400,000 ms; dividing the current time by it gives whole days since the epoch, the
     * unit buy_time is compared in.
     */
    public static long millisPerDay = 24 * 60 * 60 * 1000;
    /**
     * Zero means no lookup has run yet; 1 and 2 are the results getPurchaseStatus caches.
     */
    public int cachedStatus;

    public ProductPurchaseChecker() {
        millisPerDay = 24 * 60 * 60 * 1000;
        this.cachedStatus = 0;
    }

    // 2 if a purchase of the product lies within the last 187 days, else 1.
    public int getPurchaseStatus(String productId) {
        // The first result is returned on every later call, whatever productId is passed.
        if (cachedStatus != 0) {
            return cachedStatus;
        }
        int result = 0;
        String[] projection = {
                "product_id",
                "product_count",
                "buy_time"
        };

        String selection = "product_id=? ";
        String[] selectionArgs = {productId};

        // Rows come back oldest first, ordered by buy_time.
        Cursor cursor2 = AppGlobals.trackDb.getReadableDatabase().query("store_info", projection, selection, selectionArgs, null, null, "buy_time");
        // No purchase rows at all gives status 1.
        if(cursor2.getCount() < 1) {
            result = 1;
        } else {
            while (cursor2.moveToNext()) {
                int buyTime = cursor2.getInt(cursor2.getColumnIndex("buy_time"));
                // Example: today is day 20000 and a row has buy_time 19900, so 100 < 187 and the
                // status is 2; a buy_time of 19800 gives 200, so the loop moves on to the next
                // row.
                if (System.currentTimeMillis() / millisPerDay - buyTime < 187) {
                    result = 2;
                    break;
                }
                result = 1;
            }
        }
        this.cachedStatus = result;
        cursor2.close();

        return cachedStatus;
    }
}
