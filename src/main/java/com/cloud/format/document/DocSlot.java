/*
 * Keys an open document by its time-block string and log type, so equal pairs share one cache
 * entry, and builds the header line that opens each document for the slot.
 */
package com.cloud.format.document;

import java.util.Objects;

/**
 * slot for creating a doc
 */
public class DocSlot {
    private static final char[] rsElements = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();

    private String docTimeStamp;
    private String docType;

    public DocSlot(String docTimeStamp, String docType) {
        this.docTimeStamp = docTimeStamp;
        this.docType = docType;
    }

    /**
     * return a doc header with a random 4 char padding after the timestamp for the doc ID.
     */
    public String randomHeader() {
        char[] rCharArray = new char[4];
        for(int i = 0; i < 4; i++) {
            // Math.random() stays below 1, so the index runs from 0 to 51 and stays inside the 52
            // letters.
            rCharArray[i] = rsElements[(int)(Math.random() * rsElements.length)];
        }

        // With time block "5000" and type "auth" this gives "[doc]5000QxTb\tauth"; the random
        // letters let documents from one slot get different headers.
        return "[doc]" + docTimeStamp + new String(rCharArray) + "\t" + docType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DocSlot docSlot = (DocSlot) o;
        return Objects.equals(docTimeStamp, docSlot.docTimeStamp) &&
                Objects.equals(docType, docSlot.docType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(docTimeStamp, docType);
    }

    @Override
    public String toString() {
        return "DocSlot{" +
                "docTimeStamp='" + docTimeStamp + '\'' +
                ", docType='" + docType + '\'' +
                '}';
    }
}
