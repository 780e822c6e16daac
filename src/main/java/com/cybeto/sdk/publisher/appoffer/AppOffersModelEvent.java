package com.cybeto.sdk.publisher.appoffer;

import com.cybeto.sdk.common.NonObfuscatable;

import java.util.EventObject;
import java.util.Set;

/**
 * Defines an event object that encapsulates the states of a collection of
 * changed of app offers.
 *
 *
 * @see AppOffersModelListener
 */
public class AppOffersModelEvent extends EventObject implements NonObfuscatable {


  private Set<AppOffer> addedAppOffers;
  private Set<AppOffer> removedAppOffers;
  private Set<AppOffer> changedAppOffers;

  /**
   * The three sets are stored as given, not copied, and null is accepted. Later changes to a
   * passed set show up through the getters.
   */
  public AppOffersModelEvent(Object source, Set<AppOffer> addedAppOffers, Set<AppOffer> removedAppOffers, Set<AppOffer> changedAppOffers) {
    super(source);

    // The getters return these same references. A listener that modifies a returned set changes it
    // for every other listener of this event.
    this.addedAppOffers = addedAppOffers;
    this.removedAppOffers = removedAppOffers;
    this.changedAppOffers = changedAppOffers;
  }

  /**
   * Gets the collection of added app offers on the app offers model.
   * @return The collection of added app offers.
   */
  public Set<AppOffer> getAddedAppOffers() {
    return this.addedAppOffers;
  }

  /**
   * Gets the collection of removed app offers on the app offers model.
   * @return The collection of removed app offers.
   */
  public Set<AppOffer> getRemovedAppOffers() {
    return this.removedAppOffers;
  }
  
  /**
   * Gets the collection of changed app offers on the app offers model.
   * @return The collection of changed app offers.
   */
  public Set<AppOffer> getChangedAppOffers() {
    return this.changedAppOffers;
  }

  @Override
  public String toString() {
    // Each set is appended through its own toString, and a null set prints as "null".
    StringBuilder builder = new StringBuilder();
    builder.append("AppOffersChangeEvent [addedAppOffers=");
    builder.append(addedAppOffers);
    builder.append(", removedAppOffers=");
    builder.append(removedAppOffers);
    builder.append(", changedAppOffers=");
    builder.append(changedAppOffers);
    builder.append("]");
    return builder.toString();
  }

  
}
