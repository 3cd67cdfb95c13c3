/*
 * Runs under Robolectric with a plain Application, plants FileLogTree and AlarmLogTree in Timber
 * over files in a temporary folder, logs through Timber and reads the files back as UTF-8 lines.
 * Timber's planted trees are global, so tearDown uproots them all to keep one test's trees from
 * writing during the next.
 */
package com.raltania.common.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import timber.log.Timber;

/** The file and alarm log trees writing their files. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogTreesTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @After
    public void tearDown() {
        Timber.uprootAll();
    }

    private static List<String> lines(File file) throws Exception {
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void fileTreeAppendsEveryLineAndAlarmTreeOnlyAlarmTags() throws Exception {
        File clientLog = new File(mFolder.getRoot(), "client.log");
        File alarmLog = new File(mFolder.getRoot(), "client.log.alarm");
        Timber.plant(new FileLogTree(clientLog));
        Timber.plant(new AlarmLogTree(alarmLog));

        // The %d argument is formatted, so the file holds "found 2 recorders"; lines are matched
        // with endsWith because each carries a prefix before the level and tag.
        Timber.tag("BongourManager").i("found %d recorders", 2);
        Timber.tag("AlarmScheduler").w("recording starts");

        List<String> client = lines(clientLog);
        assertEquals(2, client.size());
        assertTrue(client.get(0), client.get(0).endsWith(" I/BongourManager: found 2 recorders"));
        assertTrue(client.get(1), client.get(1).endsWith(" W/AlarmScheduler: recording starts"));

        List<String> alarms = lines(alarmLog);
        // The alarm file gets only the AlarmScheduler warning; the info line with the other tag is
        // not written there.
        assertEquals(1, alarms.size());
        assertTrue(alarms.get(0), alarms.get(0).endsWith(" W/AlarmScheduler: recording starts"));
    }

    @Test
    public void fileTreeRollsTheFileOnceItWouldPassTenMegabytes() throws Exception {
        File clientLog = new File(mFolder.getRoot(), "client.log");
        try (RandomAccessFile file = new RandomAccessFile(clientLog, "rw")) {
            // The file starts 10 bytes short of 10 × 1024 × 1024 = 10,485,760, so one more log
            // line pushes it over the limit.
            file.setLength(10 * 1024 * 1024 - 10);
        }
        Timber.plant(new FileLogTree(clientLog));

        Timber.tag("Test").d("after the roll");

        File backup = new File(clientLog.getPath() + ".1");
        // The backup keeps the exact old length, so the roll happens before the new line is
        // written, not after.
        assertEquals(10 * 1024 * 1024 - 10, backup.length());
        List<String> current = lines(clientLog);
        assertEquals(1, current.size());
        assertTrue(current.get(0).endsWith(" D/Test: after the roll"));
        // One roll makes one backup generation only.
        assertFalse(new File(clientLog.getPath() + ".2").exists());
    }
}
