/*
 * Runs the system ping command once against a host and turns its text output into a PingSample
 * holding start time, end time, round-trip milliseconds and packet size. On any failure it returns
 * the shared failure sample instead. getPingAverage then averages only the non-failed samples.
 * startTime and lastPing are static and overwritten by every getPing call.
 */
package app.ping;

import android.util.Log;

import app.scan.PingSample;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingTester {
    public static final String TAG = "a";
    /**
     * Shared sample returned for every failed ping; its -1 value is what getPingAverage filters
     * out.
     */
    public static final PingSample failure = new PingSample(0, 0, -1, -1);
    public static long startTime;
    public static long lastPing;

    public static int getPingAverage(List<PingSample> pingSamples, int maxPings) {
        List<PingSample> successful = new ArrayList<>();
        for (PingSample p : pingSamples) {
            if (p.value != -1) {
                successful.add(p);
            }
        }

        // Too few successes gives -1: with maxPings 3, two good samples out of three return -1.
        if (successful.size() < maxPings) {
            return -1;
        } else {
            int sum = 0;
            for (PingSample ps : successful) {
                sum += ps.value;
            }
            // Rounded mean: values 10 and 11 give 10.5, which rounds to 11.
            return Math.round( ((float) sum * 1.0f) / successful.size());
        }

    }

    public static PingSample getPing(String ip, int timeoutSeconds) {
        ip = ip.replaceAll("http://", "");
        ip = ip.replaceAll("https://", "");
        if(ip.indexOf('/')>-1) {
            ip = ip.substring(0, ip.indexOf('/'));
        }
        Process p;
        try {
            // Taken before exec, so the stored times include process start-up.
            startTime = System.currentTimeMillis();
            // the host is passed as a single argument so it cannot add further options
            p = Runtime.getRuntime().exec(
                new String[]{"ping", "-c", "1", "-W", String.valueOf(timeoutSeconds), ip});
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return failure;
        }
        BufferedReader buf = new BufferedReader(new InputStreamReader(p.getInputStream()));
        int returnVal = 1;

        String input;
        StringBuilder stringBuilder = new StringBuilder();
        try {
            while ((input = buf.readLine()) != null) {
                stringBuilder.append(input);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            try {
                buf.close();
            } catch (IOException e1) {
                Log.e(TAG, e1.getMessage(), e1);
            }
            return failure;
        }

        try {
            buf.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        String output = stringBuilder.toString();
        Log.v(TAG, output);
        // Output reporting all packets lost ends here, before any parsing.
        if (output.contains("100% packet loss")) {
            return failure;
        }
        Pattern pattern = Pattern.compile("time=[0-9.]*\\sms", Pattern.CASE_INSENSITIVE);
        Pattern sizePattern = Pattern.compile("[0-9]+\\sbytes", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(output);
        Matcher sizeMatcher = sizePattern.matcher(output);

        try {
            // Blocks until ping exits; a success needs exit code 0 as well as both matches.
            returnVal = p.waitFor();
            boolean reachable = (returnVal == 0);
            if (matcher.find() && sizeMatcher.find() && reachable) {
                String graphic = matcher.group();
                String sizeGraphic = sizeMatcher.group();
                // Cuts "time=" and " ms" from the match: "time=12.6 ms" gives 12.6, rounded to 13.
                int value = Math
                        .round(Float.valueOf(graphic.substring(5, graphic.length() - 3)));
                lastPing = value + startTime;
                // Drops the six characters of " bytes": "64 bytes" gives 64.
                return new PingSample(startTime, lastPing, value, Integer.valueOf(sizeGraphic.substring(0, sizeGraphic.length()-6)));
            } else {
                return failure;
            }
        } catch (InterruptedException e) {
            return failure;
        }
    }

}
