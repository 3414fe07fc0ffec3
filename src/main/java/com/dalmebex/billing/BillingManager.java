/*
 * Restores a saved purchase status when constructed, connects a billing client, and once setup
 * reports code 0 checks existing "inapp" purchases for a single product id. Purchases from that
 * query and from this object's a(int, List) callback both go through handlePurchase2. A matching
 * purchase sets AppConfig.purchaseStatus to 7, saves it under "PURCHASE_STATUS" and switches the
 * activity to its ad-free setup. launchPurchase2 starts a purchase flow only while responseCode is
 * 0, and saves the flow's returned code as the status.
 */
package com.dalmebex.billing;

import android.content.Context;

import com.android.billingclient.api.b;
import com.android.billingclient.api.d;
import com.android.billingclient.api.e;
import com.android.billingclient.api.g;
import com.android.billingclient.api.h;
import com.android.billingclient.api.i;
import com.dalmebex.common.AppConfig;
import com.dalmebex.common.AppUtils;
import com.dalmebex.mymoney.MyMoneyActivity;

import java.util.List;

public class BillingManager implements i {
    private MyMoneyActivity activity;
    private b billingClient;
    private String logTag = "@HandleBilling";



    public BillingManager(MyMoneyActivity activity){
        this.activity = activity;
        try{
            // If the saved value is missing or not numeric, parseInt throws and the empty catch
            // keeps the AppConfig defaults (status 0, active true).
            AppConfig.purchaseStatus = Integer.parseInt(AppUtils.getInstance().readValue(activity, "PURCHASE_STATUS"));
            // active is true only for status 0; a saved 7 turns it off.
            AppConfig.active = (AppConfig.purchaseStatus==0);
        }catch(Exception ex){}
        try {
            billingClient = b.a(activity).a(this).a();
            billingClient.a(new d() {
                @Override
                public void a() {
                    AppUtils.getInstance().log(logTag, "-onBillingServiceDisconnected(): ");
                }

                @Override
                public void a(int responseCode) {
                    // Replaces the initial 0, so a failed setup makes launchPurchase2 refuse to
                    // start a flow.
                    BillingManager.this.responseCode = responseCode;
                    AppUtils.getInstance().log(logTag + "-onBillingSetupFinished()", responseCode + "=0");
                    // Existing purchases are queried only after a successful setup.
                    if (responseCode == 0) {
                        queryPurchases();
                    }
                }
            });
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Compared against each purchase's a() value, and also used as the product in the purchase
     * flow.
     */
    private String productId = "mymoney20180626";

    private int responseCode = 0;

    /**
     * Accepts a purchase only when its a() and d() values are non-null and a() equals productId;
     * anything else leaves the status unchanged.
     */
    private void handlePurchase2(g purchase){
        try{
            AppUtils.getInstance().log(logTag, "-handlePurchase(): " + AppConfig.purchaseStatus +"; "+purchase);
            String sku = purchase.a();
            String token = purchase.d();
            if(sku!=null && token!=null&& productId.equals(sku)){
                //successful
                AppConfig.purchaseStatus = 7;
                // Saved as text so that the constructor's parseInt restores 7 on the next start.
                AppUtils.getInstance().saveValue(activity, Context.MODE_PRIVATE, "PURCHASE_STATUS", "" + AppConfig.purchaseStatus);

                activity.setupForAdFree2();
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private void queryPurchases(){
        try{
            billingClient.a("inapp", new h() {
                @Override
                public void a(int responseCode, List<g> purchases) {
                    if (responseCode == 0 && purchases!=null) {
                        for (g p : purchases) {
                            handlePurchase2(p);
                            // The loop tests the shared status rather than this purchase, so a
                            // status already 7 from the saved value also ends it after the first
                            // item.
                            if(AppConfig.purchaseStatus==7) break;
                        }
                    }
                }
            });
        }catch(Exception ex){}
    }

    /**
     * Handles purchase results passed to this object with the same loop as queryPurchases.
     */
    @Override
    public void a(int responseCode, List<g> purchases) {
        if(responseCode==0 && purchases!=null){
            try{
                for(g p:purchases){
                    handlePurchase2(p);
                    if(AppConfig.purchaseStatus==7) break;
                }
            }catch(Exception ex){}
        }
    }

    public boolean launchPurchase2(){
        if(responseCode==0){
            try{
                e flowParams = e.h()
                        .a(productId)
                        .b("inapp")
                        .a();

                // The status is overwritten by the flow's returned code; for example a returned 0
                // is saved, and the next start then sets active to true.
                AppConfig.purchaseStatus = billingClient.a(activity, flowParams);

                AppUtils.getInstance().log(logTag+"-launchPurchase()", ""+AppConfig.purchaseStatus);
                AppUtils.getInstance().saveValue(activity, Context.MODE_PRIVATE, "PURCHASE_STATUS", "" + AppConfig.purchaseStatus);


                // Returns true whenever the call did not throw, whatever code it returned.
                return true;
            }catch(Exception ex){ex.printStackTrace();}
        }
        return false;
    }
}
