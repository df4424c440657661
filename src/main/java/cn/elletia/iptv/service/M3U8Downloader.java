/*
 * Downloads one episode from the text of an HLS playlist. Segment URLs are spread round-robin over
 * downloadThreadNum TsFileDownload workers, and the calling thread waits on a shared latch. The
 * numbered segment files are then joined in playlist order and remuxed by ffmpeg into
 * workRoot/folder/name.ts. The workers get this object; markAsFail(true) only raises hasFail,
 * which run reads after the latch to choose between a retry and a final failure report.
 */
package cn.elletia.iptv.service;

import cn.elletia.iptv.Start;
import cn.elletia.iptv.bean.Configuration;
import cn.elletia.iptv.thread.TsFileDownload;
import cn.elletia.iptv.utils.FileUtil;
import cn.elletia.iptv.utils.YDRequest;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class M3U8Downloader {


    private JSONObject item;
    private JSONObject video;
    private String m3u8;
    private String folderName;
    private Configuration configuration;
    private String tmpFolderPath;
    private List<TsFileDownload> tsFileDownloads;

    /**
     * Set only through markAsFail(true) and read once, after the latch opens.
     */
    private boolean hasFail = false;

    private int retry = 3;

    public M3U8Downloader(JSONObject item, String m3u8, String folderName, Configuration configuration, int retry) {
        this.item = item;
        this.video = item.getJSONObject("video");
        this.m3u8 = m3u8;
        this.folderName = folderName;
        this.configuration = configuration;
        this.retry = retry;
    }

    /**
     * 下载ts文件
     */
    public void run() {
        try {
            File folder = new File(configuration.workRootDirName + File.separator + folderName);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            String playOrder = video.getString("play_order");
            // Segments go to workRoot/folder/tmp_<play_order>/, and the raw playlist is kept there
            // as index.m3u8.
            this.tmpFolderPath = getTmpFolder(playOrder);

            FileUtil.writeToFile(tmpFolderPath + "index.m3u8", m3u8, "UTF-8");
            List<String> tsFileUrls = new ArrayList<String>();
            // Splitting on a single \r or \n turns CRLF into an extra empty line, which the length
            // check drops along with # tag lines; each remaining line is used unchanged as a
            // segment URL.
            String[] lines = m3u8.split("[\\r\\n]");
            for (String line : lines) {
                if (!line.startsWith("#") && line.trim().length() > 0) {
                    tsFileUrls.add(line.replace("\r", "").replaceAll("\n", ""));
                }
            }

            // One count per segment; with no segment lines the latch starts at zero and await
            // returns at once.
            final CountDownLatch countDownLatch = new CountDownLatch(tsFileUrls.size());
            this.tsFileDownloads = new ArrayList<TsFileDownload>();
            for (int i = 0; i < configuration.downloadThreadNum; i++) {
                TsFileDownload tsFileDownload = new TsFileDownload(i, countDownLatch, this);
                tsFileDownloads.add(tsFileDownload);
            }
            List<File> tsFiles = new ArrayList<File>();
            for (int i = 0; i < tsFileUrls.size(); i++) {
                String tsFileUrl = tsFileUrls.get(i);
                String fsFileFullName = tmpFolderPath + i + ".ts";
                File tsFile = new File(fsFileFullName);
                // Round-robin: with 5 workers, segment 7 goes to worker 2. downloadThreadNum must
                // be at least 1 here, since it is the divisor. Each temp file is named by its
                // segment index, so tsFiles keeps playlist order for the merge.
                int serialNo = i % configuration.downloadThreadNum;
                TsFileDownload tsFileDownload = tsFileDownloads.get(serialNo);
                tsFileDownload.addTsFileUrl(fsFileFullName, tsFileUrl);
                tsFileDownload.interrupt();
                tsFiles.add(tsFile);
            }
            // Workers start only after every segment has been queued.
            for (TsFileDownload tsFileDownload : new ArrayList<TsFileDownload>(tsFileDownloads)) {
                tsFileDownload.start();
            }
            System.out.println("[" + video.getString("name") + "-" + playOrder + "]开始下载");
            countDownLatch.await();
            System.out.println("[" + video.getString("name") + "-" + playOrder + "]下载结束");
            if (hasFail) {
                System.out.println("下载[" + video.getString("name") + "-" + playOrder + "]下载失败，重新下载");
                // Each retry builds a fresh downloader with one attempt fewer, over the same temp
                // folder; with the default of 3 that makes at most four attempts.
                if (retry > 0) {
                    new M3U8Downloader(item, m3u8, folderName, configuration, retry - 1).run();
                } else {
                    // substring drops the trailing separator that getTmpFolder appended.
                    FileUtil.delFolder(this.tmpFolderPath.substring(0, this.tmpFolderPath.length() - 1));
                    markAsFail(false);
                }
            } else {
                System.out.println("开始合并ts文件为一个mp4文件");
                // Same name as Start.getFileName gives, so the result lands where Start and
                // getFileInfoObject look for it.
                String destFile = Start.getFileName(video, configuration);
                mergeTsFile(folder + File.separator + destFile, tsFiles);

                System.out.println("下载[" + video.getString("name") + "-" + playOrder + "]结束");

                // Status 2 is sent after the merged file exists, so the body includes its size and
                // md5.
                JSONObject data = Start.getFileInfoObject(item, configuration, 2, true, null);
                new YDRequest().put("/v1/manage/downloading/status/" + item.getString("id"), data.toJSONString());
                configuration.leftDownloadNum += 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a non-zero ffmpeg exit thrown by mergeTsFile, ends in a
            // final failure with no retry.
            markAsFail(false);
        }
    }

    /**
     * mkdir creates only the last level and relies on run having created workRoot/folder first;
     * the returned path ends with a separator, e.g. /data/12/tmp_3/.
     */
    private String getTmpFolder(final String playOrder) {
        String tmpFolderPath = configuration.workRootDirName + File.separator + folderName + File.separator + "tmp_" + playOrder;
        File tmpFolder = new File(tmpFolderPath);
        if (!tmpFolder.exists()) {
            tmpFolder.mkdir();
        }
        return tmpFolderPath + File.separator;
    }

    /**
     * 合并ts文件并用ffmpeg转码
     */
    private void mergeTsFile(final String fileName, final List<File> tsFiles) throws Exception {
        // Concatenates the segments into <name>.tmp, deletes the temp folder, then has ffmpeg copy
        // the streams into <name>.ts. The .tmp is deleted whatever the exit code, and a non-zero
        // code is thrown as an IOException.
        File tsFile = new File(fileName + ".tmp");
        if (!tsFile.exists()) {
            tsFile.createNewFile();
        }
        //结果文件流
        try (FileOutputStream fileOutputStream = new FileOutputStream(tsFile)) {
            //合并文件流必须按顺序
            if (tsFiles != null) {
                for (File tmpFile : tsFiles) {
                    try (FileInputStream fileInputStream = new FileInputStream(tmpFile)) {
                        int len = 0, size = 1024 * 1024;
                        byte[] bytes = new byte[size];
                        // read may fill the buffer only partly, so only len bytes are written.
                        while ((len = fileInputStream.read(bytes)) != -1) {
                            fileOutputStream.write(bytes, 0, len);
                        }
                    }
                }
            }
            fileOutputStream.flush();
        }
        FileUtil.delFolder(this.tmpFolderPath.substring(0, this.tmpFolderPath.length() - 1));

        System.out.println("执行转码命令：" + configuration.ffmmepgPath + " -i " + fileName + ".tmp -c copy " + fileName + ".ts");
        // The arguments are passed as an array, so paths with spaces stay single arguments. The
        // two threads below read stdout and stderr to the end, so ffmpeg does not stall on a full
        // pipe before waitFor returns.
        final Process process = Runtime.getRuntime().exec(new String[]{configuration.ffmmepgPath, "-i", fileName + ".tmp", "-c", "copy", fileName + ".ts"});
        /**
         * 启动线程,实时读取流
         */
        new Thread() {
            @Override
            public void run() {
                BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line = null;
                try {
                    while ((line = in.readLine()) != null) {
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
        /**
         * 启动线程,打印错误流.
         */
        new Thread() {
            @Override
            public void run() {
                BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                String line = null;
                try {
                    while ((line = err.readLine()) != null) {
                        System.out.println("err: " + line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        err.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
        int exitCode = process.waitFor();
        tsFile.delete();
        if (exitCode != 0) {
            throw new IOException("转码失败,退出码:" + exitCode);
        }
    }


    /**
     * 标识为失败
     */
    public void markAsFail(boolean reTry) {
        // true only flags this attempt for a retry. false is the final failure: workers are
        // interrupted and dropped, status 3 is sent without a download URL, a failed report is
        // only printed, and the slot is returned.
        if (reTry) {
            hasFail = true;
        } else {
            System.out.println("下载[" + video.getString("name") + "-" + video.getString("play_order") + "]失败");
            if (tsFileDownloads != null) {
                for (int i = 0; i < tsFileDownloads.size(); i++) {
                    tsFileDownloads.get(i).interrupt();
                }
                tsFileDownloads.clear();
            }
            JSONObject data = Start.getFileInfoObject(item, configuration, 3, false, "下载发生错误,部分请求不可用");
            try {
                new YDRequest().put("/v1/manage/downloading/status/" + item.getString("id"), data.toJSONString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            configuration.leftDownloadNum += 1;
        }
    }
}
