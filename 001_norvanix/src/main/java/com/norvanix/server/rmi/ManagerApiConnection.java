/*
 * Singleton that posts JSON to a client's backend at url + "/" + method through one pooled
 * HttpClient, whose timeouts and pool size come from Settings when the class loads.
 * getApiMethodResult posts synchronously and maps the reply back onto a Connection. notifyApiAsync
 * hands the same post to a shared daemon pool and only logs failures. Both post nothing when no
 * URL is configured. The mapper omits null fields when writing and ignores unknown fields when
 * reading, so the backend may answer with extra properties.
 */
package com.norvanix.server.rmi;

import com.norvanix.concurrent.DaemonExecutors;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.filter.RemoteFilterException;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.RestClientConfig;
import com.norvanix.server.commons.rmi.operations.exception.RestResponseException;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts a client's events as JSON to the REST backend that its REST config names, under
 * url/method. Without a backend the events go nowhere and the connection stays as given.
 */
public class ManagerApiConnection {
    private static final Logger log = LoggerFactory.getLogger(ManagerApiConnection.class);
    private static final ManagerApiConnection instance = new ManagerApiConnection();
    /**
     * Its threads are named REST-NOTIFY-n, and the cached pool adds threads as concurrent
     * notifications need them.
     */
    private static final ExecutorService executor = DaemonExecutors.newCachedThreadPool("REST-NOTIFY");

    private final ObjectMapper mapper = new ObjectMapper();
    private final CloseableHttpClient client;

    private ManagerApiConnection() {
        mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Example: the default of 5 gives 5000 ms for both the connect timeout and the socket read
        // timeout.
        int timeout = Settings.REST_REQUEST_TIMEOUT.getValue() * 1000;
        client = HttpClients.custom()
                .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build())
                .setMaxConnTotal(Settings.REST_MAX_CONNECTIONS.getValue())
                .setMaxConnPerRoute(Settings.REST_MAX_CONNECTIONS.getValue()).build();
    }

    public static ManagerApiConnection instance() {
        return instance;
    }

    private String post(RestClientConfig config, String method, Object data, boolean filter)
            throws RestResponseException, RemoteFilterException {
        HttpPost post = new HttpPost(config.getUrl() + "/" + method);
        try {
            post.setEntity(new StringEntity(mapper.writeValueAsString(data), ContentType.APPLICATION_JSON));
            HttpResponse response = client.execute(post);
            // A response without an entity counts as an empty body; the entity is read before the
            // status is checked.
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
            int status = response.getStatusLine().getStatusCode();
            // A 403 becomes RemoteFilterException only when filter is set; otherwise it reaches
            // the generic status check below.
            if (filter && status == 403) {
                throw new RemoteFilterException(method + " refused by " + config.getUrl());
            }
            // Integer division keeps only the status class: 204 / 100 = 2 passes, while 302 / 100
            // = 3 throws RestResponseException without a cause.
            if (status / 100 != 2) {
                throw new RestResponseException(method + " answered " + status, null);
            }
            return body;
        } catch (IOException e) {
            throw new RestResponseException("Can not post " + method + " to " + config.getUrl(), e);
        } finally {
            // Runs on every path, so the connection goes back to the pool even when an exception
            // escapes.
            post.releaseConnection();
        }
    }

    /**
     * Posts the connection and returns the backend's answer as a connection: the one given when
     * the answer is empty or no backend is configured. With filter, a 403 refuses it.
     */
    public Connection getApiMethodResult(RestClientConfig config, String method, Connection connection, boolean filter)
            throws RestResponseException, RemoteFilterException {
        if (config == null || config.getUrl() == null) {
            return connection;
        }
        String body = post(config, method, connection, filter);
        try {
            // A blank body keeps the caller's connection. Any other body replaces it completely,
            // so fields the backend leaves out come back null or false, and custom comes back as
            // an empty map.
            return body.isBlank() ? connection : mapper.readValue(body, Connection.class);
        } catch (IOException e) {
            throw new RestResponseException("Bad answer to " + method + ": " + body, e);
        }
    }

    /**
     * Posts the data in the background; failures are logged.
     */
    public void notifyApiAsync(RestClientConfig config, String method, Object data, boolean filter) {
        if (config == null || config.getUrl() == null) {
            return;
        }
        // The returned Future is dropped, so exceptions are caught inside the task; without that
        // catch they would never be seen.
        executor.submit(() -> {
            try {
                post(config, method, data, filter);
            } catch (Exception e) {
                // Only the message is logged, without the stack trace.
                log.warn("Failed to notify " + method + ": " + e.getMessage());
            }
        });
    }
}
