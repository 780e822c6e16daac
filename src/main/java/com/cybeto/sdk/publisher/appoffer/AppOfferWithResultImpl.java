/*
 * Keeps the AppOfferWithResult properties in plain fields, with no validation or copying. The
 * constructor sets only the offer, so every other property reads as null until its setter is
 * called.
 */
package com.cybeto.sdk.publisher.appoffer;

import android.util.Pair;

import com.cybeto.sdk.publisher.GameWallConfiguration;
import com.cybeto.sdk.publisher.Publisher;

/**
 * Basic implementation of AppOfferWithResult
 *
 */
public class AppOfferWithResultImpl implements AppOfferWithResult {

    private AppOffer appOffer;
    private Publisher.AppOfferStartOrigin clickOrigin;
    private Pair<Integer, Integer> gameWallPosition;
    /**
     * Boxed, so isVideoOffered returns null until setVideoOffered runs, and callers that unbox it
     * must allow for that.
     */
    private Boolean videoOffered;
    private GameWallConfiguration.LayoutType layoutType;
    private GameWallConfiguration.UnitType unitType;

    /**
     * The offer may be null here and can be replaced later through setAppOffer.
     */
    public AppOfferWithResultImpl(AppOffer appOffer) {
        this.appOffer = appOffer;
    }

    @Override
    public AppOffer getAppOffer() {
        return appOffer;
    }

    @Override
    public void setAppOffer(AppOffer appOffer) {
        this.appOffer = appOffer;
    }

    @Override
    public Publisher.AppOfferStartOrigin getClickOrigin() {
        return clickOrigin;
    }

    @Override
    public void setClickOrigin(Publisher.AppOfferStartOrigin clickOrigin) {
        this.clickOrigin = clickOrigin;
    }

    @Override
    public Pair<Integer, Integer> getGameWallPosition() {
        return gameWallPosition;
    }

    @Override
    public void setGameWallPosition(Pair<Integer, Integer> value) {
        this.gameWallPosition = value;
    }

    @Override
    public Boolean isVideoOffered() {
        return videoOffered;
    }

    @Override
    public void setVideoOffered(Boolean isVideoOffered) {
        this.videoOffered = isVideoOffered;
    }

    @Override
    public GameWallConfiguration.LayoutType getLayoutType() {
        return layoutType;
    }

    @Override
    public void setLayoutType(GameWallConfiguration.LayoutType layoutType) {
        this.layoutType = layoutType;
    }

    @Override
    public GameWallConfiguration.UnitType getUnitType() {
        return unitType;
    }

    @Override
    public void setUnitType(GameWallConfiguration.UnitType unitType) {
        this.unitType = unitType;
    }

}
