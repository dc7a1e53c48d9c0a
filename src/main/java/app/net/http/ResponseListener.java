/*
 * Declares a callback with one method that receives an HttpResponse2.
 */
package app.net.http;

public interface ResponseListener {
    void onResponse(HttpResponse2 response);
}
