/*
 * Callbacks for an offer becoming connected, disconnected or clicked while connected, each
 * receiving the offer's click data.
 */
package com.cybeto.sdk.publisher;

import com.cybeto.sdk.common.NonObfuscatable;

public interface OnOfferListener extends NonObfuscatable {

    public void onOfferConnected(String clickData);


    public void onOfferDisconnected(String clickData);


    public void onConnectedOfferClick(String clickData);

}
