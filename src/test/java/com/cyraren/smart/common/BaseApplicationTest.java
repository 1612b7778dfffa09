package com.cyraren.smart.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    @Test
    public void preferenceHelpersSaveAndLoad() {
        assertEquals("none", BaseApplication.loadString("name", "none"));
        BaseApplication.saveString("name", "alice");
        BaseApplication.saveBoolean("flag", true);
        BaseApplication.saveLong("when", 42L);
        assertEquals("alice", BaseApplication.loadString("name", "none"));
        assertTrue(BaseApplication.loadBoolean("flag", false));
        assertEquals(42L, BaseApplication.getPrefs("joy_pref").getLong("when", 0));
    }
}
