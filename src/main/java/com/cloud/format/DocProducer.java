package com.cloud.format;

import com.cloud.collection.DelayCache;
import com.cloud.format.document.DocSlot;
import com.cloud.format.document.Document;
import com.cloud.format.event.Event;
import com.cloud.format.event.HeaderConstant;
import com.cloud.format.io.MsgWriter;
import com.cloud.util.LoggerExceptionHandler;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * thread-safe
 * the param of DocProducer
 * 1. doc capacity
 * 2. doc byte capacity
 * 3. doc lifespan in millis(avoid accumulating too much docs)
 * 4. doc time range
 *
 * TODO(msgWriter should not be lock by synchronized.)
 */
public class DocProducer {
    private final static Logger LOGGER = LoggerFactory.getLogger(DocProducer.class);

    /**
     * default doc capacity, the max number of raw log in a doc.
     */
    public static final int DFT_DOC_CAPACITY = 500;
    /**
     * default doc byte capacity, the max number of bytes of a doc's raw log.
     */
    public static final int DFT_DOC_BYTE_CAPACITY = 20 << 20;

    /**
     * default doc time range, the max time range for a doc.
     */
    public static final long DFT_DOC_TIME_RANGE = 1000;

    /**
     * default doc lifespan, the max standby time for a doc.
     */
    public static final long DFT_DOC_LIFESPAN = 2000;

    /**
     * doc capacity, initialized by default doc capacity and user-defined doc capacity
     */
    private int docCapacity;
    /**
     * doc byte capacity, initialized by default doc byte capacity and user-defined doc byte capacity
     */
    private int docByteCapacity;
    /**
     * time range in millis covered by one doc slot
     */
    private long docTimeRange;
    /**
     * log sink, each doc written into this sink eventually.
     */
    private final MsgWriter msgWriter;
    /**
     * open docs, one per doc slot, expiring after the doc lifespan.
     */
    private final DelayCache<DocSlot, Document> docCache;
    /**
     * a worker that writes out docs once they expire in the cache.
     * also called sweeper thread.
     */
    private Thread worker;
    /**
     * protects docCache and the available condition
     */
    private Lock lock;
    // a helper condition.
    private Condition available;

    /**
     * Uses the defaults: 500 events, 20 << 20 = 20,971,520 estimated bytes, 1000 ms slots and a
     * 2000 ms lifespan.
     */
    public DocProducer(MsgWriter msgWriter) {
        this(DFT_DOC_CAPACITY, DFT_DOC_BYTE_CAPACITY, DFT_DOC_TIME_RANGE, DFT_DOC_LIFESPAN, msgWriter);
    }

    /**
     * docTimeRange must not be zero, since selectSlot takes the timestamp modulo it. The worker is
     * created here but runs only after start().
     */
    public DocProducer(int docCapacity, int docByteCapacity, long docTimeRange, long docLifespan, MsgWriter msgWriter) {
        this.docCapacity = docCapacity;
        this.docByteCapacity = docByteCapacity;
        this.docTimeRange = docTimeRange;

        this.msgWriter = msgWriter;

        lock = new ReentrantLock();
        available = lock.newCondition();

        docCache = new DelayCache<DocSlot, Document>(docLifespan);
        worker = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // The worker acts like DelayQueue.take(). It sleeps while the cache is
                        // empty, waits out the head's remaining delay, then takes the expired doc.
                        // Every wakeup loops back to a fresh check, so an early signal is
                        // harmless.
                        while(!Thread.interrupted()) {
                            Document preWrite = null;
                            try {
                                lock.lock();     // similar to the DelayQueue's take()
                                try {
                                    // take() method of DelayQueue
                                    if (docCache.size() == 0) {
                                        // wait for the "available" condition to signal
                                        available.await();
                                    }
                                    else {
                                        long expire = docCache.expire();
                                        // check whether the head node was expired or not
                                        if (expire > 0) {
                                            available.await(expire, TimeUnit.MILLISECONDS);
                                        }
                                        else {
                                            preWrite = docCache.force().getValue();
                                        }
                                    }
                                }
                                finally {
                                    lock.unlock();
                                }
                            }
                            catch (InterruptedException e) {
                                // An interrupt during a wait ends the thread; stop() relies on
                                // this and then writes the remaining docs itself.
                                return;
                            }

                            // The write happens after unlocking, so push is not blocked by a slow
                            // writer.
                            if (preWrite != null)
                                writeDoc(preWrite);
                        }
                    }
                },
                "DocProducer - worker");
        worker.setUncaughtExceptionHandler(LoggerExceptionHandler.getInstance());
    }

    public void start() {
        worker.start();
    }

    public void stop() throws IOException, InterruptedException {
        // Interrupt first, then flush. A doc the worker already took is still written by the
        // worker before it sees the interrupt.
        worker.interrupt();
        flush();
    }

    /**
     * push a event for the consumer's consumption
     */
    public void push(Event e) {
        // Slot selection runs outside the lock and may add default timestamp and log type headers
        // to the event.
        DocSlot docSlot = selectSlot(e);
        Document preWrite = null;
        lock.lock();
        try {
            Document doc = docCache.get(docSlot);
            if (doc == null) {
                doc = createEmptyDoc(docSlot); // the new created Document may be removed if it is full.(Because of the capacity limit.)
            }

            // The event is added before the fullness check. So every doc holds at least one event,
            // even one whose own size exceeds the byte capacity.
            doc.addEvent(e);


            // if the doc is full, pop the doc and write it down.
            if (doc.isFull()) {
                preWrite = doc;
                // A new empty doc under the same slot replaces the full one in the cache. Later
                // events go to the new doc, and the full one is written after unlocking.
                createEmptyDoc(docSlot);
            }
        }
        finally {
            lock.unlock();
        }

        if (preWrite != null)
            writeDoc(preWrite);
    }

    /**
     * public interface, dealing with the unexpected ending.
     */
    public void flush() throws InterruptedException, IOException {
        lock.lock();
        try {
            // Each entry is removed before it is written. The lock is held throughout, so push and
            // the worker wait until every doc is written.
            for (Iterator<Map.Entry<DocSlot, Document>> iterator = docCache.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<DocSlot, Document> entry = iterator.next();
                iterator.remove();
                writeDoc(entry.getValue());
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * writes a document to the sink; writes are serialized on the writer.
     * @param document the document to write.
     */
    private void writeDoc(Document document) {
        try {
            // Writes from the worker, push and flush are serialized on the writer object.
            synchronized (msgWriter) {
                msgWriter.writeMsg(document.toString());
            }
        }
        catch (IOException e) {
            // A failed write is logged and the doc is dropped; it is not put back into the cache.
            LOGGER.error("Unable to write doc, exception follows. ", e);
        }
    }

    public int[] getMetrics() {
        // Returns [open doc count, 1 if the worker is alive else 0].
        return new int[]{docCache.size(), worker.isAlive() ? 1 : 0};
    }

    /**
     * offer a emptyDoc for the coming events.
     */
    private Document createEmptyDoc(DocSlot docSlot) {
        Document doc = new Document(docSlot.randomHeader(), docCapacity, docByteCapacity);
        docCache.put(docSlot, doc);
        // Wakes a worker that waits on an empty cache or a delay, so the new entry is seen.
        // Callers must hold the lock, since Condition.signal requires it.
        available.signal();
        return doc;
    }

    private DocSlot selectSlot(Event e) {
        Map<String, String> eHeaders = e.getHeaders();
        String timestamp = eHeaders.get(HeaderConstant.TIMESTAMP);
        String logType = eHeaders.get(HeaderConstant.LOG_TYPE);

        if (timestamp == null) {
            // Falls back to the current millis with six zeros appended, giving the expected
            // nanosecond form with 13 leading millisecond digits.
            timestamp = System.currentTimeMillis() + "000000";
            eHeaders.put(HeaderConstant.TIMESTAMP, timestamp);
            LOGGER.warn("No timestamp found in event headers, use current time instead.");
        }

        if (logType == null) {
            logType = "unknown-logtype";
            eHeaders.put(HeaderConstant.LOG_TYPE, logType);
            LOGGER.warn("No logtype found in event headers, use unknown instead.");
        }

        // The first 13 characters must be digits. A shorter timestamp throws
        // StringIndexOutOfBoundsException and a non-numeric one throws NumberFormatException.
        // Example: "1234567891234000000" gives 1234567891234, which a 1000 ms range rounds down to
        // 1234567891000.
        long milliSec = Long.parseLong(timestamp.substring(0, 13));
        String milliSecBlock = String.valueOf(milliSec - milliSec % docTimeRange);

        // Events with the same rounded millis and log type share a slot, and so share a doc.
        return new DocSlot(milliSecBlock, logType);
    }

}
