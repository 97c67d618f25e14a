// Stand-in for the app store's billing service, which can't be had here. It answers every purchase
// unpaid; only a test's own call to answerPaid makes it answer paid.
package billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class BillingService {

    public interface PurchaseListener {
        void onPurchaseResult(String productId, boolean paid);
    }

    private static boolean answersPaid = false;

    public static void answerPaid(boolean paid) {
        answersPaid = paid;
    }

    public static void purchase(Activity activity, final String productId, final PurchaseListener listener) {
        final boolean paid = answersPaid;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResult(productId, paid);
            }
        });
    }
}
