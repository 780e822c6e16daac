/*
 * Declares a mutable holder that pairs an AppOffer with how it was presented and started: the
 * click origin, a game wall position as a pair of integers, whether a video was offered, and the
 * layout and unit type. Each property has a getter and a setter, and the video flag is a boxed
 * Boolean.
 */
package com.cybeto.sdk.publisher.appoffer;

import android.util.Pair;

import com.cybeto.sdk.common.NonObfuscatable;
import com.cybeto.sdk.publisher.GameWallConfiguration;
import com.cybeto.sdk.publisher.Publisher;

/**
 * Holds result of AppOffer processing
 *
 *
 */
public interface AppOfferWithResult extends NonObfuscatable {

    AppOffer getAppOffer();

    void setAppOffer(AppOffer appOffer);

    Publisher.AppOfferStartOrigin getClickOrigin();

    void setClickOrigin(Publisher.AppOfferStartOrigin clickOrigin);

    Pair<Integer, Integer> getGameWallPosition();

    void setGameWallPosition(Pair<Integer, Integer> gameWallPosition);

    Boolean isVideoOffered();

    void setVideoOffered(Boolean isVideoOffered);

    GameWallConfiguration.LayoutType getLayoutType();

    void setLayoutType(GameWallConfiguration.LayoutType layoutType);

    GameWallConfiguration.UnitType getUnitType();

    void setUnitType(GameWallConfiguration.UnitType unitType);
}
