/*
 * Holds the backend base URL; ManagerApiConnection appends "/" and the method name, and posts
 * nothing while the URL is null.
 */
package com.norvanix.server.commons.rmi.data.impl;

/**
 * The REST backend of a client: the URL that its events are posted under.
 */
public class RestClientConfig {
    private String url;

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
}
