package com.cyvabex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import global.juscall.android.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StatisticsFlagsTest {

    @Test
    public void flagIsStoredInTheStatisticsFileOfTheAppBuiltByAapt() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("JusCall", context.getString(R.string.app_name));

        StatisticsFlags.markFlagIfUnset(context, "user_activate");

        assertTrue(context.getSharedPreferences("statistics", Context.MODE_PRIVATE)
                .getBoolean("user_activate", false));
    }
}
