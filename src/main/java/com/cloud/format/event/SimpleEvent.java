package com.cloud.format.event;

import java.util.Map;

/**
 * It knows no width.
 * because it holds a normal key-value pair collection
 */
public class SimpleEvent implements Event {

    private final Map<String, String> headers;
    private final String body;

    public SimpleEvent(Map<String, String> headers, String body) {
        // The map is kept as passed, so headers added by DocProducer also appear in the caller's
        // map.
        this.headers = headers;
        this.body = body;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String getBody() {
        return body;
    }
}
