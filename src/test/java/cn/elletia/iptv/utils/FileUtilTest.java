/*
 * Checks that loadConfiguration, applied to two JSON files in turn, lets the later file's keys
 * win, keeps earlier values for keys the later file lacks, and ignores keys with no matching
 * field. A missing file must leave all settings unchanged.
 */
package cn.elletia.iptv.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.elletia.iptv.bean.Configuration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void workingFolderSettingsOverlayPackagedOnesAndMissingFileChangesNothing() throws Exception {
        File packaged = folder.newFile("packaged.json");
        Files.write(packaged.toPath(), "{\"apiUrl\":\"http://127.0.0.1:8090\",\"appKey\":10001,\"timerInterval\":15000}".getBytes(StandardCharsets.UTF_8));
        File working = folder.newFile("application.json");
        // "unknown" names no field of Configuration, so it must be skipped without an error.
        Files.write(working.toPath(), "{\"appKey\":42,\"folderSaveAsName\":true,\"unknown\":1}".getBytes(StandardCharsets.UTF_8));
        Configuration configuration = new Configuration();

        FileUtil.loadConfiguration(packaged.getPath(), configuration);
        FileUtil.loadConfiguration(working.getPath(), configuration);
        FileUtil.loadConfiguration(new File(folder.getRoot(), "missing.json").getPath(), configuration);

        assertEquals(42, configuration.appKey);
        assertTrue(configuration.folderSaveAsName);
        assertEquals("http://127.0.0.1:8090", configuration.apiUrl);
        assertEquals(15000, configuration.timerInterval);
        // Neither file sets these two, so they keep the values a new Configuration starts with.
        assertEquals(5, configuration.downloadThreadNum);
        assertEquals("http://downloads.example/", configuration.downloadUrl);
    }
}
