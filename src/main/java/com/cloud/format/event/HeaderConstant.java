/*
 * Header map keys read from each event when choosing its slot and rendering its lines.
 */
package com.cloud.format.event;

public class HeaderConstant {

    public static final String HOSTNAME = "hostname";
    public static final String TIMESTAMP = "timestamp";
    public static final String SOURCE = "source";
    public static final String TIMESTAMP_POS = "tspos";
    public static final String LOG_TYPE = "logtype";
}
