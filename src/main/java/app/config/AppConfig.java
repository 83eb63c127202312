/*
 * Keeps app-wide settings as mutable statics; filePath is joined from AppConstants.tempDir and
 * fileName once at class load, so reassigning fileName later leaves filePath unchanged.
 */
package app.config;

import app.dialogutils.AppConstants;

public class AppConfig {
    public static int maxCacheDays = 30;
    public static int threadCount = 4;
    public static int schemaVersion = 1;
    public static int pageSize = 4;
    public static String fileName = "audioVideoManager.txt";
    public static String filePath = AppConstants.tempDir + fileName;

}
