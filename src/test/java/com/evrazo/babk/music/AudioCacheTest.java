package com.evrazo.babk.music;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    @Test
    public void probe() throws Exception {
        System.out.println("PROBE state=" + Environment.getExternalStorageState() + " dir=" + Environment.getExternalStorageDirectory());
        long a = System.currentTimeMillis();
        Thread.sleep(20);
        System.out.println("PROBE clock " + a + " " + System.currentTimeMillis() + " conn=" + ConnectivityUtil.isConnected());
        System.out.println("PROBE ext " + new AudioCacheMap(1, null).generatePath("http://x/a/b.mp3?x=1"));
    }
}
