/*
 * Shows the premium offer and buys PRODUCT_VIP through BillingService when the button is tapped.
 * When the purchase listener reports the product paid, the VIP flag is stored in DataManager, a
 * toast confirms it and the screen closes; otherwise the screen stays open so the user can try
 * again.
 */
package com.welbelix.changtu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import billing.BillingService;

/**
 * The upgrade screen: what the premium version adds, and a button that buys it.
 */
public class PurchaseActivity extends AppCompatActivity {

    /**
     * The product id passed to the billing service; it is package-private so other classes in the
     * package can use it.
     */
    static final String PRODUCT_VIP = "changtu_vip";

    public static void startActivity(Activity from) {
        from.startActivity(new Intent(from, PurchaseActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        findViewById(R.id.btn_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BillingService.purchase(PurchaseActivity.this, PRODUCT_VIP, new BillingService.PurchaseListener() {
                    @Override
                    public void onPurchaseResult(String productId, boolean paid) {
                        if (paid) {
                            // Once this flag is stored, DataManager.showAd returns false and ads
                            // stop showing.
                            DataManager.sharedManager().setVip(true);
                            Toast.makeText(PurchaseActivity.this, "已升级为高级版", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            // Any result that is not paid ends up here, including a cancelled
                            // purchase.
                            Toast.makeText(PurchaseActivity.this, "未完成购买", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
