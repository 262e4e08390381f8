/*
 * Checks that the default uncaught-exception handler is a CrashHandler that shows a toast, writes
 * the stack trace to RoundCorner_Crash.log on external storage, kills the process and exits with
 * status 1. NoExit turns the System.exit into a SecurityException that carries the status, so the
 * test survives the call and can check it. The current thread is interrupted first so the
 * handler's wait ends at once.
 */
package com.c4x.roundcorner.util;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;
import android.os.Process;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {
    /** Stands between the handler's System.exit and the test JVM. */
    private static class NoExit extends SecurityManager {
        /**
         * Every other permission is allowed, so only exiting is blocked.
         */
        @Override public void checkPermission(Permission perm) {}
        @Override public void checkExit(int status) {
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void uncaughtExceptionToastsWritesTheLogAndEndsTheProcess() throws Exception {
        // The log is written to external storage, so it must look mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashHandler);

        RuntimeException crash = new RuntimeException("boom", new IllegalStateException("cause"));
        // Installed only around the handler call and removed in finally, so the rest of the JVM
        // can exit normally.
        System.setSecurityManager(new NoExit());
        try {
            // the handler's 5 s wait ends at once for an interrupted thread
            Thread.currentThread().interrupt();
            handler.uncaughtException(Thread.currentThread(), crash);
            fail("the process should end");
        } catch (SecurityException expected) {
            assertTrue(expected.getMessage().equals("exit 1"));
        } finally {
            System.setSecurityManager(null);
        }
        // Robolectric's ShadowProcess records the kill of this pid instead of ending the JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        File log = new File(Environment.getExternalStorageDirectory(), "RoundCorner_Crash.log");
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(text.contains("java.lang.RuntimeException: boom"));
        assertTrue(text.contains("java.lang.IllegalStateException: cause"));
        // The trace names this method because the exception was created here.
        assertTrue(text.contains("CrashTest.uncaughtExceptionToastsWritesTheLogAndEndsTheProcess"));

        // The toast may be posted later, so this polls every 20 ms for up to 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("小圆角出现异常,即将退出"));
    }
}
