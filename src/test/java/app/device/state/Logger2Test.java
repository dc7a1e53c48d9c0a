package app.device.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/** File logs of Logger2: JSON lines in the LOG dir, the level rule, filtered values and rotation. */
@RunWith(RobolectricTestRunner.class)
public class Logger2Test {
    private Context context;
    private File dir;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        dir = context.getDir("LOG", Context.MODE_PRIVATE);
        Logger2.logLevel = Log.DEBUG;
        Logger2.lineCount = 0;
    }

    @After
    public void tearDown() {
        if (Logger2.logWriter != null) Logger2.logWriter.close();
        Logger2.logWriter = null;
    }

    private List<JSONObject> entries(File f) throws Exception {
        Logger2.logWriter.flush();
        List<JSONObject> out = new ArrayList<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty()) out.add(new JSONObject(line));
        }
        return out;
    }

    @Test
    public void writesLoggableCallsAsJsonLinesToTheLogFile() throws Exception {
        Logger2.createInstance(context, false);
        Logger2.info("OM.Test", "connected to ", "hotspot", 3);
        Logger2.debug("OM.Test", "debug line");
        Logger2.verbose("OM.Test", "below the level");
        Logger2.error("OM.Test", "failed: ", null);

        List<JSONObject> log = entries(Logger2.currentLogFile);
        assertEquals(3, log.size());
        assertEquals("connected to  hotspot 3 ", log.get(0).getString("l"));
        assertTrue(log.get(0).getString("c").startsWith("i ["));
        assertTrue(log.get(0).getString("c").endsWith("] OM.Test"));
        assertEquals("debug line ", log.get(1).getString("l"));
        assertEquals("failed:  <null> ", log.get(2).getString("l"));
        assertTrue(log.get(2).getString("c").startsWith("E ["));
    }

    @Test
    public void levelEightSwitchesFileLoggingOff() throws Exception {
        Logger2.createInstance(context, false);
        Logger2.logLevel = 8;
        Logger2.error("OM.Test", "not written");
        assertTrue(entries(Logger2.currentLogFile).isEmpty());
        assertFalse(Logger2.isLoggable(8));
    }

    @Test
    public void logFilteredHashesOnlyTheMarkedValues() throws Exception {
        Logger2.createInstance(context, false);
        Logger2.logFiltered(2, "OM.Loc", "Latitude:", AppUtils.addEncDelimiter("52.52"));

        JSONObject entry = entries(Logger2.currentLogFile).get(0);
        byte[] sha = MessageDigest.getInstance("SHA-256").digest("52.52".getBytes(StandardCharsets.UTF_8));
        String hashed = Base64.encodeToString(sha, Base64.NO_WRAP);
        assertEquals("Latitude: !!!" + hashed + "!!! ", entry.getString("l"));
        assertEquals("H", entry.getString("f"));
    }

    @Test
    public void rotatesToTheOtherFileOnceTheCurrentOneIsOver2MB() throws Exception {
        File log1 = new File(dir, Logger2.smartLog1Name);
        File log2 = new File(dir, Logger2.smartLog2Name);
        log2.delete();
        try (FileWriter w = new FileWriter(log1, false)) {
            char[] block = new char[1024 * 1024];
            java.util.Arrays.fill(block, 'x');
            w.write(block);
            w.write(block);
        }
        Logger2.createInstance(context, false);
        assertEquals(log1.getName(), Logger2.currentLogFile.getName());

        for (int i = 0; i < 99; i++) Logger2.info("OM.Test", "line ", i);
        assertEquals(log1.getName(), Logger2.currentLogFile.getName());
        Logger2.info("OM.Test", "line ", 99);

        assertEquals(log2.getName(), Logger2.currentLogFile.getName());
        assertEquals(log1.getName(), Logger2.otherLogFile.getName());
        Logger2.info("OM.Test", "after rotation");
        List<JSONObject> fresh = entries(Logger2.currentLogFile);
        assertEquals(1, fresh.size());
        assertEquals("after rotation ", fresh.get(0).getString("l"));
        assertTrue(log1.length() > 2000000L);
    }

    @Test
    public void tempLogFilesTakeTheCurrentLogsAndLoggingStartsAgain() throws Exception {
        Logger2.createInstance(context, false);
        Logger2.info("OM.Test", "before upload");
        Logger2.createTempLogFiles();

        File temp = new File(dir, Logger2.tempLog1Name);
        File temp2 = new File(dir, Logger2.tempLog2Name);
        String moved = (temp.exists() ? new String(Files.readAllBytes(temp.toPath()), StandardCharsets.UTF_8) : "")
                + (temp2.exists() ? new String(Files.readAllBytes(temp2.toPath()), StandardCharsets.UTF_8) : "");
        assertTrue(moved.contains("before upload"));
        assertEquals(0, Logger2.lineCount);
        Logger2.info("OM.Test", "after upload");
        List<JSONObject> log = entries(Logger2.currentLogFile);
        assertEquals(1, log.size());
        assertEquals("after upload ", log.get(0).getString("l"));
    }
}
