/*
 * Carries a user's rating of a named network: the numeric rating, its text and a NetworkTransport
 * category, all public and set together in the constructor.
 */
package com.sollevel.events;

import app.wlan.types.NetworkTransport;

/**
 * OM event carrying a user rating of a network
 */
public class UserRatingEvent extends OMEvent
{
    public String networkName;
    public String ratingText;
    public int rating;
    public NetworkTransport ratingCategory;

    public UserRatingEvent(String network, String ratingText, int rating, NetworkTransport category)
    {
        this.networkName = network;
        this.ratingText = ratingText;
        this.rating = rating;
        ratingCategory = category;
    }
}
