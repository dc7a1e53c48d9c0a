/*
 * Categories an analytics hit can be filed under; the constants carry no data beyond their name
 * and order.
 */
package app.analytics;

public enum HitCategory {
    APP_LAUNCH,
    CONNECTION,
    UI_ACTION,
    PROFILE,
    ACCOUNT,
    HOTSPOT_FINDER,
    ACTIVATION,
    SPEED_TEST,
    USER_CREDENTIALS,
    USAGE_LIMIT,
    MANUAL_NETWORK,
    TRAVEL_PREFERENCE,
    WEARABLE,
    FAVORITE_NETWORKS,
    ACA,
    DEMETER,
    DEMETER_PERCEPTRON,
    THEMIS
}
