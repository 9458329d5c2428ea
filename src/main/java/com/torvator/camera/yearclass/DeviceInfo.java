package com.torvator.camera.yearclass;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * Reads the CPU figures of this device from sysfs: the number of cores and their highest clock.
 */
public class DeviceInfo {

    public static final int DEVICEINFO_UNKNOWN = -1;

    private static final String CPU_DIR = "/sys/devices/system/cpu/";

    /**
     * Number of CPU cores, from the kernel's "possible" list, else the cpuN folders, else what the VM sees.
     */
    public static int getNumberOfCPUCores() {
        int cores = coresFromRange(readLine(CPU_DIR + "possible"));
        if (cores > 0) {
            return cores;
        }
        File[] cpus = new File(CPU_DIR).listFiles((dir, name) -> name.matches("cpu[0-9]+"));
        if (cpus != null && cpus.length > 0) {
            return cpus.length;
        }
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Highest max clock of any core in KHz, or {@link #DEVICEINFO_UNKNOWN}.
     */
    public static int getCPUMaxFreqKHz() {
        int maxFreq = DEVICEINFO_UNKNOWN;
        for (int i = 0; i < getNumberOfCPUCores(); i++) {
            String line = readLine(CPU_DIR + "cpu" + i + "/cpufreq/cpuinfo_max_freq");
            if (line == null) {
                continue;
            }
            try {
                maxFreq = Math.max(maxFreq, Integer.parseInt(line.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return maxFreq;
    }

    public static String getCPUMaxFreqGHzString() {
        int freq = getCPUMaxFreqKHz();
        return freq == DEVICEINFO_UNKNOWN ? "unknown" : String.format(Locale.US, "%.2f GHz", freq / 1_000_000f);
    }

    /**
     * Counts the cores of a kernel CPU list such as "0-7" or "0-3,6".
     */
    static int coresFromRange(String range) {
        if (range == null || range.trim().isEmpty()) {
            return DEVICEINFO_UNKNOWN;
        }
        int count = 0;
        try {
            for (String part : range.trim().split(",")) {
                String[] bounds = part.split("-");
                int first = Integer.parseInt(bounds[0].trim());
                count += bounds.length == 1 ? 1 : Integer.parseInt(bounds[1].trim()) - first + 1;
            }
        } catch (NumberFormatException e) {
            return DEVICEINFO_UNKNOWN;
        }
        return count;
    }

    private static String readLine(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            return reader.readLine();
        } catch (IOException e) {
            return null;
        }
    }
}
