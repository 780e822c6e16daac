package com.cybeto.sdk.publisher.appoffer;

import com.cybeto.sdk.common.NonObfuscatable;

import java.util.EventListener;

/**
 * Provide notifications of changes in the application offers associated with a publisher.
 *
 */
public interface AppOffersModelListener extends NonObfuscatable, EventListener {
    /**
     * Notify that the application offers associated with a publisher have changed.
     *
     * @param event an event descriptor containing information about
     *              the application offers that have changed.
     */
    public void onAppOffersChange(AppOffersModelEvent event);
}
