/*
 * Writes each document string to its own file in one directory, named by the ID after the leading
 * "[doc]" tag. The constructor creates the directory, and writeMsg polls the listing once a second
 * until it holds fewer files than the limit.
 */
package com.cloud.format.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DocFileWriter implements MsgWriter {
    /**
     * Captures the word characters after "[doc]"; the tab before the log type ends the match.
     */
    private static final String DOC_ID_RGX = "^\\[doc\\](\\w+)";

    private File dir;
    private Pattern docIDPat;
    private int fileLimit;

    public DocFileWriter(String dir, int fileLimit) throws IOException {
        this.dir = new File(dir);
        // create the directory if it does not exist yet.
        if(!this.dir.exists() && !this.dir.mkdir()) {
            throw new IOException("Cannot create dir: " + dir);
        }
        this.fileLimit = fileLimit;
        docIDPat = Pattern.compile(DOC_ID_RGX);
    }

    @Override
    public void writeMsg(String msg) throws IOException {
        File[] fileArr = dir.listFiles();
        if (fileArr == null)
            throw new IllegalArgumentException("Illegal directory: " + dir);

        // wait until the directory holds fewer files than the limit; an interrupt is set again once the wait ends
        boolean interrupted = false;
        // With a fileLimit of zero or below this condition never turns false, so the call does not
        // return.
        while(fileArr.length >= fileLimit) {
            fileArr = dir.listFiles();
            if (fileArr == null)
                throw new IllegalArgumentException("Illegal directory: " + dir);
            System.out.println("Await... ");
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();


        Matcher mc = docIDPat.matcher(msg);
        // A message without a leading "[doc]" tag is skipped with no write and no error.
        if(mc.find()) {
            String docID = mc.group(1);
            // An existing file with the same ID is overwritten, and try-with-resources closes the
            // stream even when the write fails.
            try(BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(dir.getPath() + "/" + docID + ".log")));) {
                bw.write(msg);
                System.out.println("Wrote successfully: " + docID);
            }
        }
    }

}
