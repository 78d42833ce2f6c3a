/*
 * Retries a Runnable up to a set number of attempts and reports how many remained.
 */
package com.ibm.form.nitro.util;

import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;

public class FunctionUtils {

    private static Log sLog = LogFactory.getLog(FunctionUtils.class);

    private FunctionUtils() {}

    /**
     * Returns the unused attempts after success (3 attempts, success on the second, gives 1), -1
     * if all fail, or the input itself if it is not positive; every Throwable is caught.
     */
    public static int tryRunning(Runnable pFunc, int pNoOfAttempts, String pTaskName) {
        int count = pNoOfAttempts;
        while (count > 0) {
            count--;
            try {
                pFunc.run();
                break;
            } catch (Throwable th) {
                sLog.trace(String.format("%1$s task failed at the attempt # :%2$s", pTaskName, (pNoOfAttempts - count)));
                if (count == 0) {
                    // This makes total failure return -1, unlike success on the last try, which
                    // returns 0.
                    count--;
                    sLog.error(String.format("%1$s task failed in all attempts:%2$s", pTaskName, th.getMessage()), th);
                }
            }
        }
        return count;
    }

}
