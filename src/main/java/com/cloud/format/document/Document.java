package com.cloud.format.document;

import com.cloud.format.event.Event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import static com.cloud.format.event.HeaderConstant.HOSTNAME;
import static com.cloud.format.event.HeaderConstant.SOURCE;
import static com.cloud.format.event.HeaderConstant.TIMESTAMP;
import static com.cloud.format.event.HeaderConstant.TIMESTAMP_POS;

/**
 * raw document. It knows the width of event.
 */
public class Document {
    /**
     * actual holder of raw log
     */
    private Collection<Event> rawDoc;
    /**
     * estimated doc byte size (two bytes per char), initially the doc header size.
     */
    private int docByteSize;
    /**
     * doc capacity, the max number of raw log in a doc
     */
    private int docCapacity;
    /**
     * doc byte capacity, the max number of bytes of a doc's raw log.
     */
    private int docByteCapacity;
    /**
     * doc header, used for identifying different docs.
     */
    private String docHeader;

    /**
     * The header's length counts toward the byte estimate from the start.
     */
    public Document(String docHeader, int docCapacity, int docByteCapacity) {
        this.docCapacity = docCapacity;
        this.docByteCapacity = docByteCapacity;
        rawDoc = new ArrayList<Event>();
        this.docHeader = docHeader;
        // calculate the default doc header byte size(doc & timestamp & middle bit & logtype).
        // One char takes up two bytes in Java, for its UTF16 implementation.
        docByteSize = docHeader.length() << 1;
    }

    /**
     * adds an event and updates the estimated doc byte size.
     */
    public void addEvent(Event e) {
        // The event is stored before its size is read, so a null body throws only after the event
        // is already in the doc.
        rawDoc.add(e);

        // update the doc byte size
        Map<String, String> eHeaders = e.getHeaders();
        // The estimate below is (header lengths + body length + 28) << 1, because shift binds
        // looser than +. Example: host 5, timestamp 19, source 8, tspos 4 and body 100 chars give
        // (136 + 28) << 1 = 328.
        String host = eHeaders.get(HOSTNAME);
        int hostL = host == null ? 0 : host.length();
        String nanoSec = eHeaders.get(TIMESTAMP);
        int nanoSecL = nanoSec == null ? 0 : nanoSec.length();
        String source = eHeaders.get(SOURCE);
        int sourceL = source == null ? 0 : source.length();
        String tsPos = eHeaders.get(TIMESTAMP_POS);
        int tsPosL = tsPos == null ? 0 : tsPos.length();
        // tags ([header], [body], [addInfo]) & 3 tab bits & 2 newline bits
        docByteSize += hostL + nanoSecL + sourceL + tsPosL + e.getBody().length() + 28 << 1;
    }

    public boolean isFull() {
        // Reaching either limit closes the doc; hitting a limit exactly already counts as full.
        return rawDoc.size() >= docCapacity || docByteSize >= docByteCapacity;
    }

    /**
     * get doc sample returns like this:
     *
     * [doc]484876YEAX[TAB]auth_log
     * [header]host1[TAB]auth.log[TAB]208921b16282[TAB]0001
     * [body]...log line...
     * [addInfo]
     *
     * [header]host2[TAB]auth.log[TAB]208920b16283[TAB]0000
     * [body]...log line...
     * [addInfo]
     */
    @Override
    public String toString() {
        // Presizes the builder at 1024 chars per allowed event, e.g. 500 << 10 = 512,000 chars.
        StringBuilder docBuilder = new StringBuilder(docCapacity << 10);
        docBuilder.append(docHeader).append(System.lineSeparator());

        Iterator<Event> itr = rawDoc.iterator();
        while (itr.hasNext()) {
            Event e = itr.next();
            docBuilder.append(extractStrEvent(e));
            // No separator follows the last event, so the doc text has no trailing newline.
            if (itr.hasNext())
                docBuilder.append(System.lineSeparator());
        }

        return docBuilder.toString();
    }

    private String extractStrEvent(Event e) {
        Map<String, String> eHeaders = e.getHeaders();
        String host = eHeaders.get(HOSTNAME);
        String source = eHeaders.get(SOURCE);
        String timestamp = eHeaders.get(TIMESTAMP);
        String tsPos = eHeaders.get(TIMESTAMP_POS);

        StringBuilder strEBuilder = new StringBuilder();
        strEBuilder.append("[header]");
        // Missing headers leave empty fields, but the tabs are always written, so field positions
        // stay fixed.
        if (host != null)
            strEBuilder.append(host);
        strEBuilder.append('\t');
        if (source != null)
            strEBuilder.append(source);
        strEBuilder.append('\t');
        if (timestamp != null)
            strEBuilder.append(timestamp);
        strEBuilder.append('\t');
        if (tsPos != null)
            strEBuilder.append(tsPos);
        strEBuilder.append(System.lineSeparator());
        strEBuilder.append("[body]").append(e.getBody()).append(System.lineSeparator());
        strEBuilder.append("[addInfo]");

        return strEBuilder.toString();
    }
}
