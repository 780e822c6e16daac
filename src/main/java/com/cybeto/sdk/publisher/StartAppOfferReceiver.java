/*
 * Activity that starts an app offer described by its launching URI and then finishes. It reads the
 * appOfferData query parameter, decodes it from Base64, parses it as JSON and starts the current
 * offer with that id from the publisher's model.
 */
package com.cybeto.sdk.publisher;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.cybeto.sdk.common.NonObfuscatable;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;

import org.json.JSONObject;

public class StartAppOfferReceiver extends Activity implements NonObfuscatable {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri intentURI = null;

        if (getIntent() != null) {
            intentURI = getIntent().getData();
        }

        // Without URI data there is nothing to start, so the activity finishes and returns before
        // the publisher lookup.
        if (intentURI == null) {
            Logger.error("StartAppOfferReceiver", "Failed to start AppOffer from Ad GW: No AppOffer data");
            finish();
            return;
        }

        DefaultPublisher pub = DefaultPublisher.getInstance();

        if (pub != null && pub.isEnabled()) {
            try {

                String appOfferData = intentURI.getQueryParameter("appOfferData");

                if (Utils.hasText(appOfferData)) {
                    String decodedData = Utils.decodeFromBase64(appOfferData);
                    // Any failure in decoding, JSON parsing, the id lookup or the start call is
                    // caught below and only logged. No feedback object is passed.
                    pub.startAppOffer(pub.getAppOffersModel().getCurrentAppOffer(new JSONObject(decodedData).getString("id")), null);
                } else {
                    Logger.error("StartAppOfferReceiver", "Failed to start AppOffer from Ad GW: No AppOffer id");
                }
            } catch (Exception e) {
                Logger.error("StartAppOfferReceiver", e, "Failed to start app");
            }
        } else {
            Logger.error("StartAppOfferReceiver", "Failed to start AppOffer from Ad GW: Publisher not initialized");
        }

        // Finishes on every path except the missing-URI return, which finishes on its own, so the
        // activity never stays open.
        finish();
    }

}
