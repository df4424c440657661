/*
 * Runs the whole program once against a local HTTP server, ManageServer, that holds a queue of
 * twelve records and serves playlist segments from stubs/media. The tests then check the status
 * reports the server receives and the files left in a temporary work folder. startServerAndProgram
 * builds the queue, writes application.json and calls Start.main; each test polls with awaitReport
 * or await, because results arrive after setup has returned. Three tests run M3U8Downloader
 * themselves through download on records that start at status 4. All tests share the server, the
 * work folder and Configuration.getInstance(), so each one looks only at its own record ids.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.elletia.iptv.Start;
import cn.elletia.iptv.bean.Configuration;
import cn.elletia.iptv.service.M3U8Downloader;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The program's jobs, started by Start.main against the management API stand-in in stubs/.
 */
public class DownloaderJobsTest {

    /**
     * A class rule, so one folder holds the work folder, application.json and outside.ts for all
     * tests and is removed only after the last one.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static ManageServer server;
    private static String media;
    private static File work;

    @BeforeClass
    public static void startServerAndProgram() throws Exception {
        // A port with nothing listening when the socket closes; it stays free only until something
        // else binds it.
        int port = freePort();
        // Segment URLs resolve under the server's /media/ context, which serves a file of
        // stubs/media by its file name alone or answers 404.
        media = "http://127.0.0.1:" + port + "/media/";
        // The name holds a space, so the jobs and downloads are run with a path containing one.
        work = folder.newFolder("work dir");
        // Target of record 5's delete: its download URL after the downloads.example prefix is
        // 9/1.ts.
        new File(work, "9").mkdir();
        Files.write(new File(work, "9/1.ts").toPath(), new byte[]{1});
        new File(work, "7").mkdir();
        // an earlier output of record 1, which its download replaces
        Files.write(new File(work, "7/Ep1.ts").toPath(), new byte[]{1});
        // Sits in the folder above work, where record 6's ../outside.ts would land, and must
        // survive the delete job.
        Files.write(folder.newFile("outside.ts").toPath(), new byte[]{1});
        JSONArray queue = new JSONArray();
        // Record 1 has two served segments. Records 2 and 3 have an empty file object and none at
        // all. Record 4 points at a segment the server answers with 404.
        queue.add(record(1, 1, playlist("seg0.ts", "seg1.ts"), 1, null));
        queue.add(record(2, 1, new JSONObject(), 2, null));
        queue.add(record(3, 1, null, 3, null));
        queue.add(record(4, 1, playlist("seg0.ts", "missing.ts"), 4, null));
        // Records 5 to 7 have status 0: one URL inside work, one climbing out of it with .., and
        // one with no URL.
        queue.add(record(5, 0, null, 5, "http://downloads.example/9/1.ts"));
        queue.add(record(6, 0, null, 6, "http://downloads.example/../outside.ts"));
        queue.add(record(7, 0, null, 7, null));
        // Records 8, 11 and 12 start at status 4 and are run by the tests through download.
        queue.add(record(8, 4, playlist("seg0.ts", "seg1.ts"), 8, null));
        JSONObject crlf = playlist("seg0.ts", "seg1.ts");
        // Turns each newline into CRLF followed by a blank CRLF line, giving the playlist parser
        // both cases at once.
        crlf.put("data", crlf.getString("data").replace("\n", "\r\n\r\n"));
        queue.add(record(9, 1, crlf, 9, null));
        JSONObject refused = new JSONObject();
        // A second free port with no server on it, so fetching this segment fails with a refused
        // connection.
        refused.put("data", "#EXTM3U\nhttp://127.0.0.1:" + freePort() + "/seg0.ts\n");
        queue.add(record(10, 1, refused, 10, null));
        JSONObject noAlbum = record(11, 4, playlist("seg0.ts"), 11, null);
        noAlbum.remove("album");
        // Cleaning leaves nothing of "? *"; with no album either, the output is named from play
        // order 11.
        noAlbum.getJSONObject("video").put("name", "? *");
        queue.add(noAlbum);
        queue.add(record(12, 4, playlist("seg0.ts"), 12, null));
        // appKey "7" and the secret must match application.json, or the server answers every API
        // call with 401.
        server = new ManageServer(port, "7", "test-secret", queue, new File("stubs/media"));

        // Same port, key and secret as the server, a timerInterval of 1000 and workRootDirName
        // ending in a slash, as settings also builds it.
        Files.write(new File(folder.getRoot(), "application.json").toPath(), ("{\"apiUrl\":\"http://127.0.0.1:" + port
                + "\",\"fileSaveAsName\":true,\"appKey\":7,\"appSecret\":\"test-secret\",\"timerInterval\":1000,\"workRootDirName\":\""
                + work.getPath() + "/\"}").getBytes(StandardCharsets.UTF_8));
        // Points the working folder at the temporary root holding application.json before the
        // program starts.
        System.setProperty("user.dir", folder.getRoot().getPath());
        Start.main(new String[0]);
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Builds a file object whose data is an M3U8 text with one 1-second entry per segment under
     * media and an end-list tag.
     */
    private static JSONObject playlist(String... segments) {
        StringBuilder data = new StringBuilder("#EXTM3U\n");
        for (String segment : segments) {
            data.append("#EXTINF:1.0,\n").append(media).append(segment).append("\n");
        }
        JSONObject file = new JSONObject();
        file.put("data", data.append("#EXT-X-ENDLIST\n").toString());
        return file;
    }

    /**
     * Every record has album_id 7, album name "My Show" and video name "Ep: " plus the play order;
     * the jobs turn the name into files such as Ep1.ts.
     */
    private static JSONObject record(int id, int status, JSONObject file, int playOrder, String download) {
        JSONObject fileInfo = new JSONObject();
        fileInfo.put("download", download);
        JSONObject video = new JSONObject();
        video.put("name", "Ep: " + playOrder);
        video.put("play_order", playOrder);
        video.put("album_id", 7);
        video.put("file_info", fileInfo);
        JSONObject album = new JSONObject();
        album.put("name", "My Show");
        JSONObject record = new JSONObject();
        record.put("id", id);
        record.put("status", status);
        record.put("file", file);
        record.put("video", video);
        record.put("album", album);
        return record;
    }

    /**
     * The server stores id as a string, and getIntValue converts it back for the comparison.
     */
    private static List<JSONObject> reports(int id) {
        return server.received.stream().filter(r -> r.getIntValue("id") == id).collect(Collectors.toList());
    }

    /**
     * Polls every 100 ms up to 600 times, about 60 seconds, and fails listing the reports that did
     * arrive.
     */
    private static JSONObject awaitReport(int id, int status) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            for (JSONObject report : reports(id)) {
                if (report.getIntValue("status") == status) {
                    return report;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("record " + id + " got no status " + status + ": " + reports(id));
    }

    /**
     * Same 60-second budget, but it returns silently on timeout, so the assertions after it report
     * the failure.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * Runs the download on the calling thread with the record's playlist text, so files exist when
     * it returns.
     */
    private static void download(int id, String folderName, Configuration configuration) {
        JSONObject item = server.records.stream().filter(r -> r.getIntValue("id") == id).findFirst().get();
        new M3U8Downloader(item, item.getJSONObject("file").getString("data"), folderName, configuration, 0).run();
    }

    private static Configuration settings(String ffmpeg) {
        Configuration configuration = new Configuration();
        configuration.workRootDirName = work.getPath() + "/";
        // The transcoder command; test 12 passes "false", a command that exits with an error code.
        configuration.ffmmepgPath = ffmpeg;
        configuration.folderSaveAsName = true;
        configuration.fileSaveAsName = true;
        return configuration;
    }

    private static String md5(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            return DigestUtils.md5Hex(in);
        }
    }

    @Test
    public void downloadJobRemuxesTheSegmentsAndReportsDone() throws Exception {
        JSONObject result = awaitReport(1, 2).getJSONObject("result");
        File ts = new File(work, "7/Ep1.ts");

        // Exactly two reports, status 4 and then 2; a repeated or failed report would break the
        // list.
        assertEquals(List.of(4, 2), reports(1).stream().map(r -> r.getIntValue("status")).collect(Collectors.toList()));
        assertEquals("http://downloads.example/7/Ep1.ts", result.getString("download"));
        assertEquals(md5(ts), result.getString("md5"));
        // Size is in MiB rounded to two places: a file of 2,000,000 bytes gives 1.9073 MiB, then
        // 190.73, rounded to 191, which is 1.91. Delta 0 demands the same rounding.
        assertEquals(Math.round(ts.length() / 1024.0 / 1024.0 * 100) / 100.0, result.getDoubleValue("size"), 0);
        // Neither the segment folder nor the intermediate .tmp file may remain after success.
        assertFalse(new File(work, "7/tmp_1").exists());
        assertFalse(new File(work, "7/Ep1.tmp").exists());
        // CRLF line ends and blank lines
        result = awaitReport(9, 2).getJSONObject("result");
        assertEquals(md5(new File(work, "7/Ep9.ts")), result.getString("md5"));
    }

    @Test
    public void recordsWithoutPlaylistAreReportedFailed() throws Exception {
        assertEquals("资源不存在", awaitReport(2, 3).getString("message"));
        assertEquals("m3u8文件无效", awaitReport(3, 3).getString("message"));
    }

    @Test
    public void missingSegmentIsReportedFailedAndLeavesNothing() throws Exception {
        // Records 4 and 10 fail at different stages, one on a 404 segment and one on a refused
        // connection.
        awaitReport(4, 3);
        awaitReport(10, 3);
        await(() -> !new File(work, "7/tmp_4").exists());
        // All download slots must be free again after the failures; 5 is the default
        // downloadThreadNum.
        await(() -> Configuration.getInstance().leftDownloadNum == 5);

        assertFalse(new File(work, "7/tmp_4").exists());
        assertFalse(new File(work, "7/Ep4.ts").exists());
        assertTrue(reports(4).stream().noneMatch(r -> r.getIntValue("status") == 2));
        assertEquals(5, Configuration.getInstance().leftDownloadNum);
    }

    @Test
    public void deleteJobDeletesOnlyInsideTheWorkFolderAndRemovesTheRecords() throws Exception {
        // Waits for record 5's file to go and for every status-0 record to be removed from the
        // server.
        await(() -> !new File(work, "9/1.ts").exists());
        await(() -> server.records.stream().noneMatch(r -> r.getIntValue("status") == 0));

        assertFalse(new File(work, "9/1.ts").exists());
        // Record 6's URL climbs out of work, and the file it names must still exist.
        assertTrue(new File(folder.getRoot(), "outside.ts").exists());
        assertTrue(server.records.stream().noneMatch(r -> r.getIntValue("status") == 0));
    }

    @Test
    public void savedAsNamesTheFolderTakesTheAlbumAndTheFileTheEpisode() throws Exception {
        // The caller's folder name MyShow, without the album's space, is what the download URL
        // must carry.
        download(8, "MyShow", settings("ffmpeg"));
        // no album, and a name with nothing left after cleaning: the caller's folder, the play order
        download(11, "7", settings("ffmpeg"));

        File ts = new File(work, "MyShow/Ep8.ts");
        assertTrue(ts.exists());
        JSONObject result = awaitReport(8, 2).getJSONObject("result");
        assertEquals(md5(ts), result.getString("md5"));
        assertEquals("http://downloads.example/MyShow/Ep8.ts", result.getString("download"));
        result = awaitReport(11, 2).getJSONObject("result");
        assertEquals(md5(new File(work, "7/11.ts")), result.getString("md5"));
        assertEquals("http://downloads.example/7/11.ts", result.getString("download"));
    }

    @Test
    public void transcoderErrorIsReportedFailed() throws Exception {
        // With the transcoder failing, the record must get status 3 only, with no status 4 before
        // it.
        download(12, "7", settings("false"));

        assertEquals(List.of(3), reports(12).stream().map(r -> r.getIntValue("status")).collect(Collectors.toList()));
    }
}
