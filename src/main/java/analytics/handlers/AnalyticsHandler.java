package analytics.handlers;

/**
 * Interface class for specific analytics event handlers.
 *
 */

public interface AnalyticsHandler {

}
