/*
 * drives DocProducer into a Collector sink and checks how events become docs. Events are grouped
 * by log type and by the 1000 ms block their timestamp falls in. A doc is written at once when it
 * reaches its event or byte cap, the worker started by start() writes a doc when its lifespan
 * ends, and flush() and stop() write what is open. getMetrics() is read as open docs, then running
 * workers.
 */
package com.cloud.format;

import com.cloud.format.event.Event;
import com.cloud.format.event.HeaderConstant;
import com.cloud.format.event.SimpleEvent;
import com.cloud.format.io.MsgWriter;
import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DocProducerTest {
    private static final String NL = System.lineSeparator();
    private static final long T = 1700000005000L;

    private final PrintStream stdErr = System.err;

    /**
     * collects each doc it is given, with the time it was given.
     */
    private static class Collector implements MsgWriter {
        /**
         * copy-on-write lists because the worker thread adds docs while the test thread polls and
         * reads them.
         */
        final List<String> docs = new CopyOnWriteArrayList<String>();
        final List<Long> times = new CopyOnWriteArrayList<Long>();

        @Override
        public void writeMsg(String msg) {
            times.add(System.currentTimeMillis());
            docs.add(msg);
        }

        /**
         * the docs sorted, each without the 4 random letters of its ID.
         */
        List<String> sorted() {
            List<String> result = new ArrayList<String>();
            for (String doc : docs) {
                // the 4 letters are random, so stripping them and sorting makes docs comparable:
                // block T's auth and kern docs sort before block T + 1000.
                result.add(doc.replaceFirst("^(\\[doc\\]\\d+)[A-Za-z]{4}", "$1"));
            }
            Collections.sort(result);
            return result;
        }
    }

    private static Event event(long millis, String logType, String body) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(HeaderConstant.HOSTNAME, "h1");
        headers.put(HeaderConstant.SOURCE, "s.log");
        // 13 digits of millis then 6 more digits; the doc IDs in these tests come from the first
        // 13.
        headers.put(HeaderConstant.TIMESTAMP, millis + "000123");
        headers.put(HeaderConstant.TIMESTAMP_POS, "0001");
        headers.put(HeaderConstant.LOG_TYPE, logType);
        return new SimpleEvent(headers, body);
    }

    private static String text(long millis, String body) {
        // expected text of one event from event(): a tab-separated header line, the body line and
        // an empty addInfo line; events in a doc are joined by line separators.
        return "[header]h1\ts.log\t" + millis + "000123\t0001" + NL + "[body]" + body + NL + "[addInfo]";
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    private ByteArrayOutputStream captureErr() {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        return err;
    }

    @After
    public void restoreErr() {
        System.setErr(stdErr);
    }

    @Test
    public void flushWritesOneDocPerTimeBlockAndLogType() throws Exception {
        Collector out = new Collector();
        // the tests read the arguments as an event cap of 10, a 1 MiB byte cap, 1000 ms blocks and
        // a 60 s lifespan; no worker runs, so nothing is written before flush.
        DocProducer producer = new DocProducer(10, 1 << 20, 1000, 60000, out);
        producer.push(event(T + 200, "auth", "a1"));
        producer.push(event(T + 900, "auth", "a2"));
        producer.push(event(T + 1100, "auth", "a3"));
        producer.push(event(T + 300, "kern", "k1"));
        assertEquals(0, out.docs.size());

        producer.flush();
        // flush leaves no open doc behind, so the first metric drops to 0.
        assertEquals(0, producer.getMetrics()[0]);
        assertEquals(3, out.docs.size());
        assertTrue(out.docs.get(0).matches("^\\[doc\\]\\d{13}[A-Za-z]{4}\t[a-z]+" + NL + "(?s).*"));
        List<String> docs = out.sorted();
        // T is a multiple of 1000, so T + 200 and T + 900 share block T, T + 1100 falls in block T
        // + 1000, and kern gets its own doc.
        assertEquals("[doc]" + T + "\tauth" + NL + text(T + 200, "a1") + NL + text(T + 900, "a2"), docs.get(0));
        assertEquals("[doc]" + T + "\tkern" + NL + text(T + 300, "k1"), docs.get(1));
        assertEquals("[doc]" + (T + 1000) + "\tauth" + NL + text(T + 1100, "a3"), docs.get(2));
    }

    @Test
    public void fullDocIsWrittenAtOnce() throws Exception {
        Collector out = new Collector();
        DocProducer byCount = new DocProducer(2, 1 << 20, 1000, 60000, out);
        byCount.push(event(T, "auth", "a1"));
        assertEquals(0, out.docs.size());
        byCount.push(event(T, "auth", "a2"));
        // the event cap is 2, so the second push fills the doc and it is written at once, holding
        // a2.
        assertEquals(1, out.docs.size());
        assertTrue(out.docs.get(0).contains("[body]a2"));

        // the header takes 54 bytes and each of these events 120
        DocProducer byBytes = new DocProducer(10, 200, 1000, 60000, out);
        byBytes.push(event(T, "auth", "b1"));
        assertEquals(1, out.docs.size());
        // with b1 the doc holds 54 + 120 = 174 bytes, under the 200 cap; b2 would bring it to 294,
        // and the doc is written with b2 in it.
        byBytes.push(event(T, "auth", "b2"));
        assertEquals(2, out.docs.size());
        assertTrue(out.docs.get(1).contains("[body]b2"));
    }

    @Test
    public void workerWritesEachDocWhenItsLifespanEnds() throws Exception {
        Collector out = new Collector();
        DocProducer producer = new DocProducer(2, 1 << 20, 1000, 500, out);
        producer.start();
        long first = System.currentTimeMillis();
        producer.push(event(T, "auth", "a1"));
        producer.push(event(T, "kern", "k1"));
        Thread.sleep(250);
        long second = System.currentTimeMillis();
        // fills the auth doc, which is written at once and replaced by an empty one
        producer.push(event(T, "auth", "a2"));

        await(() -> out.docs.size() == 3);
        assertTrue(out.docs.get(0).contains("[body]a2"));
        assertTrue(out.docs.get(1).contains("[body]k1"));
        // the kern doc was made by the first push and is written no sooner than 500 ms later.
        assertTrue(out.times.get(1) >= first + 500);
        assertTrue(out.docs.get(2).endsWith("\tauth" + NL));
        // the empty auth doc made at second carries a fresh lifespan, so it is written no sooner
        // than second + 500.
        assertTrue(out.times.get(2) >= second + 500);
        producer.stop();
    }

    @Test
    public void stopWritesOpenDocsAndEndsWorker() throws Exception {
        Collector out = new Collector();
        final DocProducer producer = new DocProducer(10, 1 << 20, 1000, 60000, out);
        producer.start();
        producer.push(event(T, "auth", "a1"));
        producer.push(event(T, "kern", "k1"));
        producer.stop();
        // stop writes the open docs before it returns, since the count is checked without waiting;
        // the worker may end a little later, hence the await.
        assertEquals(2, out.docs.size());
        await(() -> producer.getMetrics()[1] == 0);
    }

    @Test
    public void eventWithoutTimestampOrLogTypeGetsDefaults() throws Exception {
        Collector out = new Collector();
        DocProducer producer = new DocProducer(10, 1 << 20, 1000, 60000, out);
        Map<String, String> headers = new HashMap<String, String>();
        long before = System.currentTimeMillis();
        producer.push(new SimpleEvent(headers, "x"));
        long after = System.currentTimeMillis();
        producer.flush();

        assertEquals("unknown-logtype", headers.get(HeaderConstant.LOG_TYPE));
        long millis = Long.parseLong(headers.get(HeaderConstant.TIMESTAMP).substring(0, 13));
        assertTrue(before <= millis && millis <= after);
        // the doc ID is the millis floored to the 1000 ms block, for example 1700000005200 gives
        // 1700000005000.
        assertTrue(out.sorted().get(0).startsWith("[doc]" + (millis - millis % 1000) + "\tunknown-logtype" + NL));
    }

    @Test
    public void metricsCountOpenDocsAndRunningWorker() throws Exception {
        DocProducer producer = new DocProducer(10, 1 << 20, 1000, 60000, new Collector());
        producer.push(event(T, "auth", "a1"));
        producer.push(event(T + 100, "auth", "a2"));
        producer.push(event(T, "kern", "k1"));
        // a1 and a2 share block T and log type auth, so three events make two open docs, and no
        // worker runs yet.
        assertArrayEquals(new int[]{2, 0}, producer.getMetrics());
        producer.start();
        assertArrayEquals(new int[]{2, 1}, producer.getMetrics());
        producer.stop();
    }

    @Test
    public void writeErrorIsLoggedAndProducerGoesOn() throws Exception {
        final AtomicInteger calls = new AtomicInteger();
        DocProducer producer = new DocProducer(1, 1 << 20, 1000, 60000, new MsgWriter() {
            @Override
            public void writeMsg(String msg) throws IOException {
                calls.incrementAndGet();
                // every write fails, so each doc is tried once and the failure only goes to
                // stderr; push and flush still return normally.
                throw new IOException("disk full");
            }
        });
        ByteArrayOutputStream err = captureErr();
        producer.push(event(T, "auth", "a1"));
        producer.push(event(T, "kern", "k1"));
        producer.flush();

        // two full docs, then their two empty successors
        assertEquals(4, calls.get());
        assertTrue(err.toString().contains("Unable to write doc"));
        assertTrue(err.toString().contains("java.io.IOException: disk full"));
    }

    @Test
    public void workerDeathIsLoggedWithThreadName() throws Exception {
        // a 50 ms lifespan makes the worker write soon; the unchecked exception ends its thread,
        // which drops the worker count to 0.
        final DocProducer producer = new DocProducer(10, 1 << 20, 1000, 50, new MsgWriter() {
            @Override
            public void writeMsg(String msg) {
                throw new IllegalStateException("broken sink");
            }
        });
        ByteArrayOutputStream err = captureErr();
        producer.start();
        producer.push(event(T, "auth", "a1"));
        await(() -> producer.getMetrics()[1] == 0);

        String log = err.toString();
        // the uncaught exception handler logs the failure, naming the worker thread, to the
        // captured stderr.
        assertTrue(log.contains("ERROR com.cloud.util.LoggerExceptionHandler"));
        assertTrue(log.contains("DocProducer - worker"));
        assertTrue(log.contains("java.lang.IllegalStateException: broken sink"));
    }
}
