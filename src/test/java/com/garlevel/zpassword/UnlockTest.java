package com.garlevel.zpassword;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class UnlockTest {
    @Test
    public void rightPasswordOpensMainActivity() {
        MainActivity main = AppSession.start("secret1");
        assertNotNull(main);
    }

    @Test
    public void secondTestStartsFresh() {
        MainActivity main = AppSession.start("other22");
        assertNotNull(main);
    }
}
