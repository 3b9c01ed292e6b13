package com.alvalio.scanitallpro.control.ui.dialog;

import android.os.Build;

import com.alvalio.scanitallpro.control.logging.DebugLog;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Reports the number of CPU cores, mapped to one of three bucket values.
 */
public class CpuUtils {

    /**
     * Gets core count, mapped to 2, 4 or 8.
     *
     * @return the core count
     */
    public static int getCoreCount() {
        int n;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            n = Runtime.getRuntime().availableProcessors();
        } else {
            n = countCpuCores();
        }
        // Mapping: 0 to 2 becomes 2, 3 and 4 become 4, and 5 or more becomes 8; for example 6
        // cores gives 8.
        if (n <= 2 || n > 4) {
            if (n > 4) {
                n = 8;
            } else {
                n = 2;
            }
        } else {
            n = 4;
        }
        DebugLog.log("Number of core = " + n);
        return n;
    }

    private static int countCpuCores() {
        // If listing the directory fails, 1 is returned, which the mapping then turns into 2.
        try {
            // Matches the per-core directories cpu0, cpu1, ...
            class CpuDirFilter implements FileFilter {
                @Override
                public boolean accept(File file) {
                    return Pattern.matches("cpu[0-9]+", file.getName());
                }
            }
            FileFilter fileFilter = new CpuDirFilter();
            File file = new File("/sys/devices/system/cpu/");
            File[] listFiles = file.listFiles(fileFilter);
            return listFiles.length;
        } catch (Exception e) {
            return 1;
        }
    }
}
