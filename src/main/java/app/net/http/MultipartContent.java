package app.net.http;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

// Stands in for the multipart/form-data body HttpClient2 posts when files are attached.
public class MultipartContent {
    public final String boundary = "----OMBoundary" + Long.toHexString(System.nanoTime());
    public final Map<String, String> fields;
    public final Map<String, File> files;

    public MultipartContent(Map<String, String> fields, Map<String, File> files) {
        this.fields = fields;
        this.files = files;
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    public InputStream getContent() throws IOException {
        List<InputStream> parts = new ArrayList<InputStream>();
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            sb.append("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(field.getKey()).append("\"\r\n\r\n")
                    .append(field.getValue()).append("\r\n");
        }
        parts.add(text(sb.toString()));
        for (Map.Entry<String, File> file : files.entrySet()) {
            parts.add(text("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                    + "\"; filename=\"" + file.getValue().getName()
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n"));
            parts.add(new FileInputStream(file.getValue()));
            parts.add(text("\r\n"));
        }
        parts.add(text("--" + boundary + "--\r\n"));
        return new SequenceInputStream(Collections.enumeration(parts));
    }

    private static InputStream text(String s) {
        return new ByteArrayInputStream(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
