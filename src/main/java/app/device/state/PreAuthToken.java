package app.device.state;

// Stands in for the PreAuth element's token (id, delimiter, version) read by PreAuthParser.
public class PreAuthToken {
    public final String id;
    public final String delimiter;
    public final String version;

    public PreAuthToken(String id, String delimiter, String version) {
        this.id = id;
        this.delimiter = delimiter;
        this.version = version;
    }

    public String getString() {
        return id + delimiter + version;
    }
}
