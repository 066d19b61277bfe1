/*
 * Exercises Downloader end to end against a StubAdServer on a free port that serves a per-test
 * temporary folder. Each test writes seeded random bytes, downloads them by URL and compares the
 * saved file with them. The server's 206 replies to Range requests and its pace option drive the
 * multi-part, progress and resume cases.
 */
package com.bravanex.coolad.util.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import adserver.StubAdServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DownloaderTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private StubAdServer server;
    private File served;

    @Before
    public void startServer() throws IOException {
        served = temp.newFolder("served");
        server = new StubAdServer(0, served);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private byte[] serve(String name, int size) throws IOException {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        Files.write(new File(served, name).toPath(), data);
        return data;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.port() + "/" + path;
    }

    private byte[] saved(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }

    private static void waitUntilFinished(Downloader downloader) throws Exception {
        // At most 1000 polls of 10 ms, about 10 s, which stays under each test's 20 s timeout; the
        // assert then fails a download that never finished.
        for (int i = 0; i < 1000 && !downloader.isFinish(); ++i) {
            Thread.sleep(10);
        }
        assertTrue(downloader.isFinish());
    }

    @Test(timeout = 20000)
    public void downloadsInSeveralPartsOverRange() throws Exception {
        // 10007 is prime, so no split into several parts comes out even.
        byte[] data = serve("a.bin", 10007);
        String path = temp.getRoot() + "/out/a.bin";
        Downloader downloader = new Downloader(url("a.bin"), path);
        downloader.start();
        // Checked right after start(), so start() must already have asked the server, which
        // answers a Range request with 206.
        assertTrue(downloader.isSupportRange());
        waitUntilFinished(downloader);
        assertArrayEquals(data, saved(path));
        assertFalse(new File(path + ".temp_0").exists());
        assertFalse(new File(path + ".info").exists());
        assertTrue(Downloader.isDownloaded(url("a.bin"), path));
    }

    @Test(timeout = 20000)
    public void downloadsInOneThreadUpToTheLastByte() throws Exception {
        // 1025 bytes are one full 1 KB server chunk plus a one-byte chunk, so the last byte
        // arrives on its own.
        byte[] data = serve("b.bin", 1025);
        String path = temp.getRoot() + "/b.bin";
        Downloader.downloadBySingleThreadAndWait(url("b.bin"), path);
        assertArrayEquals(data, saved(path));
    }

    @Test(timeout = 20000)
    public void theLastReportGivesTheWholeSizeAfterASmallTail() throws Exception {
        // 102410 is 100 chunks of 1024 plus a 10-byte tail; pace=2 spaces the chunks 2 ms apart.
        serve("d.bin", 102410);
        AtomicLong reported = new AtomicLong();
        Downloader downloader = Downloader.downloadBySingleThread(url("d.bin?pace=2"), temp.getRoot() + "/d.bin",
                (fileSize, downloadSize, speed) -> reported.accumulateAndGet(downloadSize, Math::max));
        waitUntilFinished(downloader);
        // The last report may come after isFinish() turns true, so this waits up to another second
        // for it.
        for (int i = 0; i < 100 && reported.get() < 102410; ++i) {
            Thread.sleep(10);
        }
        assertEquals(102410, reported.get());
    }

    @Test(timeout = 20000)
    public void stopThenStartResumesFromTheKeptParts() throws Exception {
        byte[] data = serve("c.bin", 20000);
        String path = temp.getRoot() + "/c.bin";
        List<Long> reported = new CopyOnWriteArrayList<>();
        Downloader downloader = Downloader.download(url("c.bin?pace=40"), path,
                (fileSize, downloadSize, speed) -> reported.add(downloadSize));
        // pace=40 sends 1 KB per 40 ms on each connection, so stop() lands well before all 20000
        // bytes are in.
        while (downloader.getDownloadSize() < 3000) {
            Thread.sleep(10);
        }
        downloader.stop();
        assertFalse(downloader.isRunning());
        Thread.sleep(200);
        long kept = 0;
        for (int i = 0; i < 5; ++i) {
            kept += new File(path + ".temp_" + i).length();
        }
        assertTrue(kept > 0 && kept < data.length);
        assertFalse(Downloader.isDownloaded(url("c.bin"), path));

        // Only the restart's reports count from here; a copy-on-write list is used because the
        // callback may run on other threads.
        reported.clear();
        downloader.start();
        waitUntilFinished(downloader);
        assertArrayEquals(data, saved(path));
        // the restart reports the kept size first; the new parts' bytes only add to it
        assertEquals(kept, Collections.min(reported).longValue());
    }

    @Test(timeout = 20000)
    public void aMissingFileIsReportedByStart() throws Exception {
        try {
            // The server answers 404 for a file its folder lacks, and download() is expected to
            // throw IOException rather than return.
            Downloader.download(url("missing.bin"), temp.getRoot() + "/missing.bin");
            fail("a missing file was downloaded");
        } catch (IOException expected) {
        }
        assertFalse(new File(temp.getRoot(), "missing.bin").exists());
    }
}
