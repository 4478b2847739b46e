/*
 * checks DocFileWriter as a producer's sink and on its own. Each doc goes to a file named by its
 * doc ID plus .log, in a folder the writer creates. A folder path that cannot be made is refused
 * when the writer is built. A write blocks while the folder holds its file limit, keeps waiting
 * through an interrupt, and finishes once a file is removed.
 */
package com.cloud.format.io;

import com.cloud.format.DocProducer;
import com.cloud.format.event.HeaderConstant;
import com.cloud.format.event.SimpleEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DocFileWriterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static SimpleEvent event(String logType, String body) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(HeaderConstant.TIMESTAMP, "1700000005200000123");
        headers.put(HeaderConstant.LOG_TYPE, logType);
        return new SimpleEvent(headers, body);
    }

    @Test
    public void producerDocsAreWrittenToTheirOwnFiles() throws Exception {
        File dir = new File(tmp.getRoot(), "docs");
        DocProducer producer = new DocProducer(new DocFileWriter(dir.getPath(), 10));
        producer.push(event("auth", "a1"));
        producer.push(event("kern", "k1"));
        producer.flush();

        File[] files = dir.listFiles();
        assertEquals(2, files.length);
        for (File file : files) {
            String docID = file.getName().replaceFirst("\\.log$", "");
            // the timestamp 1700000005200000123 floors to block 1700000005000, so the name is that
            // block, 4 random letters and .log.
            assertTrue(docID.matches("1700000005000[A-Za-z]{4}"));
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            assertTrue(text.startsWith("[doc]" + docID + "\t"));
            // exactly one of the two bodies in each file, so the two log types were not merged.
            assertTrue(text.contains("[body]a1") != text.contains("[body]k1"));
        }
    }

    @Test
    public void folderThatCannotBeMadeIsRefused() throws Exception {
        File plain = tmp.newFile("plain");
        try {
            // the parent is a plain file, so the folder cannot be created.
            new DocFileWriter(new File(plain, "docs").getPath(), 10);
            fail();
        }
        catch (IOException e) {
            assertTrue(e.getMessage().startsWith("Cannot create dir"));
        }
    }

    @Test
    public void waitsWhileFolderIsFull() throws Exception {
        File dir = tmp.newFolder("full");
        File old = new File(dir, "old.log");
        assertTrue(old.createNewFile());
        // with a limit of 1 the folder is already full because of old.log, so writeMsg must wait.
        final DocFileWriter writer = new DocFileWriter(dir.getPath(), 1);
        final AtomicBoolean interruptKept = new AtomicBoolean();
        Thread thread = new Thread(() -> {
            try {
                writer.writeMsg("[doc]1700000005000ABCD\tauth");
                interruptKept.set(Thread.currentThread().isInterrupted());
            }
            catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            thread.start();
            Thread.sleep(200);
            // an interrupt during the wait must neither spin nor drop the doc
            thread.interrupt();
            Thread.sleep(1500);
        }
        finally {
            System.setOut(stdout);
        }
        File doc = new File(dir, "1700000005000ABCD.log");
        assertFalse(doc.exists());
        // the waiting writer prints Await to stdout; fewer than 10 of them in 1.7 s shows it did
        // not spin after the interrupt.
        assertTrue(out.toString().split("Await").length < 10);
        // freeing a slot lets the waiting write finish, and the interrupt flag is still set when
        // writeMsg returns.
        assertTrue(old.delete());
        thread.join(10000);
        assertTrue(doc.exists());
        assertTrue(interruptKept.get());
    }
}
