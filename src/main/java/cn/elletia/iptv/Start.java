/*
 * Polls a management API on two timers: one fetches pending episodes, downloads each through
 * M3U8Downloader and reports status before and after, and the other deletes local files and
 * records the API marks for removal. main fills the shared Configuration, then schedules both
 * tasks to run at once and again every timerInterval milliseconds, each on its own Timer thread.
 * The name and status helpers here are shared with M3U8Downloader, so both derive the same local
 * path, workRoot/folder/file.ts, and the same download URL.
 */
package cn.elletia.iptv;

import cn.elletia.iptv.bean.Configuration;
import cn.elletia.iptv.service.M3U8Downloader;
import cn.elletia.iptv.utils.FileUtil;
import cn.elletia.iptv.utils.YDRequest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.codec.digest.DigestUtils;

public class Start {


    public static void main(String[] args) throws Exception {

        Configuration configuration = Configuration.getInstance();
        // Both files are read into the one singleton: the bundled classpath copy first, then
        // application.json in the working directory.
        FileUtil.loadConfiguration(Start.class.getClassLoader().getResource("application.json").getFile(), configuration);
        FileUtil.loadConfiguration(System.getProperty("user.dir") + "/application.json", configuration);

        //读取工作时间
        SimpleDateFormat hourFormat = new SimpleDateFormat("HH");
        // Entries are compared with the current hour formatted as HH, so they must be two-digit,
        // for example "08,09,20"; "8" never matches. An empty workingHours splits into one empty
        // entry, so no hour matches and nothing is downloaded.
        String[] workingHours = configuration.workingHours.split(",");

        //开启删除视频任务
        deleteMovieTask(configuration);

        //开启下载任务
        TimerTask downloadTaskCheck = new TimerTask() {
            public void run() {
                try {
                    if (!Arrays.asList(workingHours).contains(hourFormat.format(new Date()))) {
                        //不是工作时间,不下载
                        return;
                    }
                    System.out.println("开始扫描需下载影片");
                    // The page size is leftDownloadNum, the count of free slots. With
                    // folderSaveAsName the album is expanded too, which getFolderName needs to
                    // find an album name.
                    JSONObject videoResponse = new YDRequest().get("/v1/manage/downloading/align?expand=file,video" + (configuration.folderSaveAsName ? ",album" : "") + "&per-page=" + configuration.leftDownloadNum);
                    JSONArray items = videoResponse.getJSONArray("items");
                    if (items != null) {
                        System.out.println("扫描到" + items.size() + "集需要下载");
                        for (int i = 0; i < items.size(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            JSONObject m3u8 = item.getJSONObject("file");
                            JSONObject video = item.getJSONObject("video");
                            if (m3u8 != null) {
                                if (m3u8.containsKey("data")) {
                                    // Takes a slot; M3U8Downloader adds it back after success or
                                    // after a final failure.
                                    configuration.leftDownloadNum -= 1;
                                    String folderName = getFolderName(item, configuration);
                                    String fileName = getFileName(video, configuration);
                                    // A leftover .ts is removed first, so the status 4 report
                                    // below carries no size or md5 from an earlier file.
                                    File existFile = new File(configuration.workRootDirName + File.separator + folderName + File.separator + fileName + ".ts");
                                    if (existFile.exists()) {
                                        existFile.delete();
                                    }
                                    //记录开始下载
                                    JSONObject data = getFileInfoObject(item, configuration, 4, true, null);
                                    new YDRequest().put("/v1/manage/downloading/status/" + item.getString("id"), data.toJSONString());

                                    System.out.println("开始下载影片:" + video.getString("name"));
                                    // run executes on this timer thread until the merge or the
                                    // final failure, so items download one at a time and the next
                                    // scan waits for this one.
                                    new M3U8Downloader(item, m3u8.getString("data"), folderName, configuration, configuration.retry).run();
                                } else {
                                    // Without data the item is reported as status 3 with no
                                    // download URL and takes no slot; the same happens below when
                                    // the file object is absent.
                                    JSONObject data = getFileInfoObject(item, configuration, 3, false, "资源不存在");
                                    new YDRequest().put("/v1/manage/downloading/status/" + item.getString("id"), data.toJSONString());
                                    System.out.println("下载影片:" + video.getString("name") + "失败，资源不存在");
                                }
                            } else {
                                System.out.println("下载失败，m3u8文件无效:" + video.getString("name"));
                                JSONObject data = getFileInfoObject(item, configuration, 3, false, "m3u8文件无效");
                                new YDRequest().put("/v1/manage/downloading/status/" + item.getString("id"), data.toJSONString());
                            }
                        }
                    } else {
                        System.out.println("扫描到0集需要下载");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Timer timer = new Timer();
        // Timer's thread is not a daemon, so it keeps the process alive after main returns.
        timer.schedule(downloadTaskCheck, 0, configuration.timerInterval);
    }


    /**
     * 删除任务
     */
    public static void deleteMovieTask(Configuration configuration) {
        TimerTask deleteTimerTask = new TimerTask() {
            public void run() {
                try {
                    System.out.println("开始扫描需要删除的视频");
                    // Each pass asks for at most 10 status=0 items; any others wait for later
                    // passes.
                    JSONObject videoResponse = new YDRequest().get("/v1/manage/downloading/align?status=0&expand=file,video" + (configuration.folderSaveAsName ? ",album" : "") + "&per-page=10");
                    JSONArray items = videoResponse.getJSONArray("items");
                    if (items != null) {
                        System.out.println("扫描到" + items.size() + "条需要删除的视频");
                        for (int i = 0; i < items.size(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            JSONObject video = item.getJSONObject("video");
                            JSONObject fileInfo = video.getJSONObject("file_info");
                            String downloadUrl = fileInfo.getString("download");
                            // With no download URL there is nothing local to remove, so only the
                            // server record is deleted.
                            if (downloadUrl == null) {
                                new YDRequest().delete("/v1/manage/downloading/" + item.getInteger("id") + "?isDelete=true");
                                continue;
                            }
                            // A URL built by getFileInfoObject starts with downloadUrl; that
                            // prefix is replaced by workRootDirName and the slashes by the
                            // platform separator to get a local path. Other values are used as
                            // paths unchanged.
                            if (downloadUrl.indexOf(configuration.downloadUrl) > -1) {
                                downloadUrl = downloadUrl.replace(configuration.downloadUrl, configuration.workRootDirName);
                                downloadUrl = downloadUrl.replace("/", File.separator);
                            }
                            System.out.println(downloadUrl);
                            File file = new File(downloadUrl);
                            System.out.println(file.exists());
                            // Only a file whose canonical path lies below the work root is
                            // deleted; the server record below is deleted either way.
                            if (file.exists() && isInsideWorkRoot(file, configuration.workRootDirName)) {
                                file.delete();
                                System.out.println("删除视频成功");
                            }
                            new YDRequest().delete("/v1/manage/downloading/" + item.getInteger("id") + "?isDelete=true");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        Timer timer = new Timer();
        timer.schedule(deleteTimerTask, 0, configuration.timerInterval);
    }

    /**
     * Both paths are made absolute and canonical, which resolves .. segments and symbolic links
     * before the check. The root itself is rejected, and Path.startsWith compares whole name
     * elements, so /data2/x.ts is not inside /data. A null root becomes the empty path, which
     * resolves to the current working directory.
     */
    private static boolean isInsideWorkRoot(File file, String workRootDirName) throws IOException {
        File base = new File(workRootDirName == null ? "" : workRootDirName).getAbsoluteFile().getCanonicalFile();
        File target = file.getAbsoluteFile().getCanonicalFile();
        return !target.equals(base) && target.toPath().startsWith(base.toPath());
    }

    /**
     * The name without the characters a file name can't hold and without spaces, or the fallback
     * when nothing is left of it.
     */
    public static String saveAsName(String name, String fallback) {
        // For example "Ep 1: Pilot?" becomes "Ep1Pilot", while "???" becomes empty and yields the
        // fallback.
        name = name.replaceAll("[/\\\\:*?<>|]", "");
        name = name.replaceAll(" ", "");
        return name.trim().length() == 0 ? fallback : name;
    }

    /**
     * The folder an episode is saved in: its album's name with folderSaveAsName, else its album_id.
     */
    public static String getFolderName(JSONObject item, Configuration configuration) {
        JSONObject video = item.getJSONObject("video");
        String folderName = video.getString("album_id");
        if (configuration.folderSaveAsName) {
            // The album object is present only when the request expanded it, which both scans do
            // only with folderSaveAsName; without it album_id stays.
            JSONObject album = item.getJSONObject("album");
            if (album != null) {
                folderName = saveAsName(album.getString("name"), folderName);
            }
        }
        return folderName;
    }

    /**
     * The name, without .ts, an episode is saved under: its name with fileSaveAsName, else its play_order.
     */
    public static String getFileName(JSONObject video, Configuration configuration) {
        // play_order is the default, and also the fallback when the cleaned episode name is empty.
        String fileName = video.getString("play_order");
        if (configuration.fileSaveAsName) {
            fileName = saveAsName(video.getString("name"), fileName);
        }
        return fileName;
    }

    /**
     * Builds the status body {status, result, message}. result holds the public download URL when
     * download is true, the playlist's definition when present, and size and md5 only if the local
     * .ts exists. A null message is left out.
     */
    public static JSONObject getFileInfoObject(JSONObject item, Configuration configuration, int status, boolean download, String message) {
        JSONObject video = item.getJSONObject("video");
        JSONObject fileInfo = new JSONObject();
        fileInfo.put("status", status);
        JSONObject result = new JSONObject();
        String fileName = getFileName(video, configuration);
        String folderName = getFolderName(item, configuration);
        if (download) {
            // The parts are joined with "/" and nothing is added after downloadUrl, so downloadUrl
            // needs its own trailing slash, as the default has.
            result.put("download", configuration.downloadUrl + folderName + "/" + fileName + ".ts");
        }
        JSONObject m3u8 = item.getJSONObject("file");
        if (m3u8 != null && m3u8.containsKey("definition")) {
            result.put("definition", m3u8.getInteger("definition"));
        }
        String path = configuration.workRootDirName + File.separator + folderName + File.separator + fileName + ".ts";
        File videoFile = new File(path);
        if (videoFile.exists()) {
            // Size is in MiB, rounded half-up to two places: 1,500,000 bytes gives 1.4305, stored
            // as 1.43.
            result.put("size", new BigDecimal(videoFile.length() / 1024.0 / 1024.0).setScale(2, RoundingMode.HALF_UP).doubleValue());
            try (FileInputStream inputStream = new FileInputStream(videoFile)) {
                // The whole file is streamed through MD5; on a read error the trace is printed and
                // md5 is left out.
                result.put("md5", DigestUtils.md5Hex(inputStream));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        fileInfo.put("result", result);
        if (message != null) {
            fileInfo.put("message", message);
        }
        return fileInfo;
    }

}
