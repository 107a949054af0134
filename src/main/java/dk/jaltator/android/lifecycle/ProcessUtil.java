package dk.jaltator.android.lifecycle;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.util.List;

/** Package-private helper for detecting whether the code runs in the app's main process. */
final class ProcessUtil {
    private ProcessUtil() {}

    /** Test-only override hook: when non-null, getCurrentProcessName returns this
     *  value instead of querying Application.getProcessName / ActivityManager. */
    private static volatile String processNameOverrideForTests = null;

    /** Package-private setter for tests. Pass null to clear. */
    static void setProcessNameOverrideForTests(String name) {
        processNameOverrideForTests = name;
    }

    /**
     * The main process runs under the package name itself; a process declared with android:process
     * gets a different name, such as "<package>:worker".
     */
    static boolean isMainProcess(Context context) {
        String current = getCurrentProcessName(context);
        if (current == null) return true; // can't determine — treat as main, fail safe
        return context.getPackageName().equals(current);
    }

    private static String getCurrentProcessName(Context context) {
        // The override is checked before the API branch, so tests get a fixed name on every SDK
        // level.
        if (processNameOverrideForTests != null) return processNameOverrideForTests;
        // Application.getProcessName exists only from API 28; older releases scan the running
        // processes for this pid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Every null return means "unknown", which isMainProcess treats as main.
        if (am == null) return null;
        List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
        if (procs == null) return null;
        for (ActivityManager.RunningAppProcessInfo info : procs) {
            if (info.pid == pid) return info.processName;
        }
        return null;
    }
}
