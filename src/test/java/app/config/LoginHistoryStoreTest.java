package app.config;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.events.FreshEventBus;

import java.util.List;

import net.lorbelix.dao.HistoryDao;
import net.lorbelix.dao.HistoryDaoImpl;
import net.lorbelix.model.LoginHistory;
import openmobile.session.amionhistory.AmIOnHistoryDatabase;

/** The Room database login-history.db: the login history the Am-I-On test reads. */
@RunWith(RobolectricTestRunner.class)
public class LoginHistoryStoreTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FreshEventBus.start(app);
        AmIOnHistoryDatabase.instance = null;
    }

    @Test
    public void historyIsStoredFoundBySsidAndMethodAndExpiredRowsArePruned() {
        AmIOnHistoryDatabase db = AmIOnHistoryDatabase.getInstance(app);
        HistoryDao dao = db.database.getLoginHistoryDao();
        long now = System.currentTimeMillis();
        dao.insert(new LoginHistory("Telekom", "GIS", now - 3000, now + 60000, 18100, "u0", "u1"));
        dao.insert(new LoginHistory("Telekom", "GIS", now - 2000, now - 1000, 17000, null, null));
        dao.insert(new LoginHistory("Telekom", "FHIS", now - 1000, now + 60000, 0, "a", "b"));
        // the timestamp is the key: the same one again replaces the row
        dao.insert(new LoginHistory("Other", "GIS", now - 1000, now + 60000, 5, "c", "d"));
        assertEquals(3, ((HistoryDaoImpl) dao).getAllCount());

        assertEquals(2, dao.getLoginHistory("Telekom", "GIS").size());
        dao.deleteOld(now);
        List<LoginHistory> gis = dao.getLoginHistory("Telekom", "GIS");
        assertEquals(1, gis.size());
        LoginHistory row = gis.get(0);
        assertEquals(now - 3000, row.timestamp);
        assertEquals(now + 60000, row.ttl);
        assertEquals(18100, row.errorCode);
        assertEquals("u0", row.clocHash);
        assertEquals("u1", row.klocHash);
        assertEquals(0, dao.getLoginHistory("Telekom", "FHIS").size());
        assertEquals(1, dao.getLoginHistory("Other", "GIS").size());

        // under the size limit the maintenance keeps every row
        db.performMaintenance();
        assertEquals(2, ((HistoryDaoImpl) dao).getAllCount());
    }
}
