/*
 * Holds the settings as public mutable fields with defaults, shared through one static instance.
 * leftDownloadNum also changes at runtime as the count of free download slots, and timerInterval
 * is in milliseconds.
 */
package cn.elletia.iptv.bean;

public class Configuration {

    private static Configuration instance = new Configuration();

    public Configuration() {
    }

    public static Configuration getInstance() {
        return instance;
    }

    public String name = "Media-Downloader";

    public int downloadThreadNum = 5;

    public String downloadUrl = "http://downloads.example/";

    public int leftDownloadNum = 5;

    public int timerInterval = 300000;

    public boolean folderSaveAsName = false;

    public boolean fileSaveAsName = false;

    public int appKey;

    public String appSecret;

    public String apiUrl; //服务器

    public String workRootDirName;

    public String ffmmepgPath = "";

    public int retry = 3;

    public String workingHours = "";
}
