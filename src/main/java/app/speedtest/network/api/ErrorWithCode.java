/*
 * An Error, not an Exception, carrying a numeric code alongside its message.
 */
package app.speedtest.network.api;

public class ErrorWithCode extends Error {

    public int code;

    public ErrorWithCode(String message, int code) {
        super(message);
        this.code = code;
    }
}
