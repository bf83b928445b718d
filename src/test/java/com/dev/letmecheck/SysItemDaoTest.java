/*
 * Tests SysItemDao against a SQLite file opened through DbUtils, and GetSysItemThread against a
 * local McssServer. save puts rows in order. query reads them back with generated ids. delete
 * removes one row by id, and a null entity is passed without an exception. The thread test waits
 * for the main-looper handler to receive the server's reply.
 */
package com.dev.letmecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dev.letmecheck.common.BaseDao;
import com.dev.letmecheck.dao.SysItemDao;
import com.dev.letmecheck.entity.SysItem;
import com.dev.letmecheck.thread.GetSysItemThread;
import com.dev.mcss.McssServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Local system items, saved, read and deleted in the app's SQLite database through DbUtils. */
@RunWith(RobolectricTestRunner.class)
public class SysItemDaoTest {

    private static final String DB = "letmecheck.db";

    @Before
    public void forgetOldDatabase() throws Exception {
        // BaseDao keeps its DbUtils in a static field, which would still point at an earlier test's database.
        Field db = BaseDao.class.getDeclaredField("db");
        db.setAccessible(true);
        // The field is static, so the instance argument is null.
        db.set(null, null);
    }

    @Test
    public void saveQueryAndDeleteRows() {
        Context context = RuntimeEnvironment.getApplication();
        SysItemDao dao = new SysItemDao();
        SysItem kept = new SysItem();
        SysItem dropped = new SysItem();
        // kept is saved without setting a flag and reads back "0", so "0" is the stored default.
        dropped.setDelFlag("1");
        dao.save(context, DB, kept);
        dao.save(context, DB, dropped);

        List<SysItem> rows = new SysItemDao().query(context, DB);
        assertEquals(2, rows.size());
        // The ids follow save order, 1 then 2, because each test starts with a new database file.
        assertEquals(Long.valueOf(1), rows.get(0).getId());
        assertEquals("0", rows.get(0).getDelFlag());
        assertEquals(Long.valueOf(2), rows.get(1).getId());
        assertEquals("1", rows.get(1).getDelFlag());
        // Saving wrote the generated id back into the saved object itself.
        assertEquals(rows.get(1).getId(), dropped.getId());
        assertTrue(context.getDatabasePath(DB).exists());

        dao.delete(context, DB, rows.get(1));
        // A null entity must not throw. The later query shows that the row left behind is
        // untouched.
        dao.delete(context, DB, null);
        rows = dao.query(context, DB);
        assertEquals(1, rows.size());
        assertEquals(Long.valueOf(1), rows.get(0).getId());
        assertTrue(ShadowLog.getLogsForTag("DAO").stream()
                .anyMatch(l -> l.type == Log.ERROR && l.msg.equals(DB + "数据库无数据")));
    }

    @Test
    public void sysItemThreadHandsTheReplyOn() throws Exception {
        McssServer server = new McssServer(0);
        server.start();
        // An array lets the anonymous handler hand its result out. Message.obtain copies the
        // message because Android recycles the original once handleMessage returns.
        Message[] got = new Message[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got[0] = Message.obtain(msg);
            }
        };
        // The URL is built from server.url(), so no fixed address is assumed.
        String url = server.url() + "/queryAdvertisement";
        new GetSysItemThread(handler, url, new ArrayList<NameValuePair>()).start();
        AppTestBase.waitFor(() -> got[0] != null);
        server.stop();
        // The thread reports success as what = 1, with the raw reply text in obj.
        assertEquals(1, got[0].what);
        assertTrue(((String) got[0].obj).contains("adImgInfo"));
    }
}
