package com.midedex.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Home screen jobs (GUIDE 17-20). */
public class HomeTest extends AppCase {
    @Test public void statusShowsComputerAndSettingsOpens() throws Exception {
        pair();
        start();
        see("电脑：127.0.0.1:" + pc.port() + " · 项目：收件箱", 3000);
        tap("btn_settings");
        assertTrue(host.top() instanceof SettingsActivity);
    }
}
