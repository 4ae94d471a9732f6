package com.ixtetro.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HostDaoTest {
    @Test
    public void hostIsDeletedOnlyWhileUnchanged() {
        AppDatabase db = AppDatabase.getInstance();
        HostDao dao = db.hostDao();
        dao.restore(new Host("nas.lan", "10.0.0.5"));
        Host stored = dao.getAll().get(0);
        Host edited = new Host("nas.lan", "10.0.0.6");
        edited.id = stored.id;
        assertFalse(dao.delete(edited));
        assertTrue(dao.delete(stored));
        assertTrue(dao.getAll().isEmpty());
        dao.restore(stored);
        assertEquals(Arrays.asList(stored), dao.getAll());
    }
}
