/*
 * Holds the data for one request: its URL, a numeric method code, priority, a sync flag and a
 * payload given either as a file or as a string, plus the creation time and an attempt counter.
 */
package app.http;

import java.io.File;

public class RequestData {
    public File file = null;
    public String url = null;
    public int requestMethod = 4;
    public int priority = 0;
    public String postData = null;
    public long timestamp;
    public int attempts;
    public boolean sync = false;

    /**
     * File-payload form: postData stays null, the timestamp is taken at construction and attempts
     * starts at zero.
     */
    public RequestData(int rt, String u, int rm, File f, int prio, boolean sync) {
        this.url = u;
        this.requestMethod = rm;
        this.file = f;
        this.priority = prio;
        this.timestamp = System.currentTimeMillis();
        this.attempts = 0;
        this.sync = sync;
    }

    /**
     * String-payload form: file stays null, so each constructor fills only one of the two payload
     * fields.
     */
    public RequestData(int rt, String u, int rm, String data, int prio, boolean sync) {
        this.url = u;
        this.requestMethod = rm;
        this.postData = data;
        this.priority = prio;
        this.timestamp = System.currentTimeMillis();
        this.attempts = 0;
        this.sync = sync;
    }

    public File getFile() {
        return file;
    }

    public String getPostData() {
        return postData;
    }

    public int getRequestMethod() {
        return requestMethod;
    }

    public String getRequestUrl() {
        return url;
    }

    public boolean getSync() {
        return sync;
    }

    public long getTS() {
        return timestamp;
    }
}
