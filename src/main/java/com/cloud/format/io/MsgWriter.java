package com.cloud.format.io;

import java.io.IOException;

/**
 * It accepts a document, then fires it.
 */
public interface MsgWriter {

    /**
     * DocProducer calls this while synchronized on the writer, and flush calls it while holding
     * the producer's lock. A blocking write therefore holds up pushes.
     */
    public void writeMsg(String msg) throws IOException;
}
