/*
 * Starts the launcher and checks its title and that the vendor login field and button are shown.
 * Turning on the mode switch must start the supervisor login screen and finish the launcher.
 */
package com.lorvalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Switch;

import org.junit.Test;

import monitor.LoginActivityMon;

public class LauncherTest extends StandInTest {
    @Test
    public void launcherShowsLoginAndModoOpensSupervisorLogin() {
        MainActivity main = start(MainActivity.class, new Intent());
        assertEquals(" ::V12:.", main.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.username).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btlogin).getVisibility());

        ((Switch) main.findViewById(R.id.modo)).setChecked(true);
        assertEquals(LoginActivityMon.class.getName(), started(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
