/*
 * Empty marker type; OkHttpClientImpl's constructor takes one without reading it.
 */
package app.net.http;

public class Marker2 {
}
