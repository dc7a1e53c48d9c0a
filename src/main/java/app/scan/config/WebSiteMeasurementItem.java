package app.scan.config;

/**
 * A web site as the speed test settings list it (JSON keys url and name).
 */
public class WebSiteMeasurementItem extends WebSiteItem {
}
