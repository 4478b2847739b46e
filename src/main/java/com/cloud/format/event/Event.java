package com.cloud.format.event;

import java.util.Map;

/**
 * Event interface defined here defines as its header and body.
 */
public interface Event {

    /**
     * DocProducer may put default timestamp and log type entries into this map, so the map must be
     * mutable.
     */
    public Map<String, String> getHeaders();

    public String getBody();
}
