/*
 * Reports a finished recording by POSTing its RecordReport as JSON to a fixed URL, using a pooled
 * HTTP client built once per instance from the REST settings.
 */
package com.norvanix.tools.offlinemixer;

import com.norvanix.media.output.ffmpeg.IRecordCallback;
import com.norvanix.media.output.ffmpeg.RecordReport;
import com.norvanix.sdk.setting.Settings;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfflineMixerCallback implements IRecordCallback {
    private static Logger log = LoggerFactory.getLogger("OfflineMixerCallback");

    private final String callbackPath;
    private final CloseableHttpClient client;
    /**
     * Shared by all instances; the static block makes it leave null fields out of the posted JSON.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    static {
        objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    }

    public OfflineMixerCallback(String callbackPath) {
        this.callbackPath = callbackPath;

        // The setting is taken as seconds: each timeout is multiplied by 1000, so a value of 10
        // gives 10000 ms for connecting, for leasing a pooled connection and for socket reads.
        int timeout = Settings.REST_REQUEST_TIMEOUT.getValue();
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(timeout * 1000)
                .setConnectionRequestTimeout(timeout * 1000)
                .setSocketTimeout(timeout * 1000)
                .build();

        PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
        // Per-route and total limits use the same value, so requests to the single callback URL
        // may use the whole pool.
        connManager.setDefaultMaxPerRoute(Settings.REST_MAX_CONNECTIONS.getValue());
        connManager.setMaxTotal(Settings.REST_MAX_CONNECTIONS.getValue());

        this.client = HttpClients.custom().setDefaultRequestConfig(config).setConnectionManager(connManager).build();
    }


    @Override
    public void onRecordComplete(RecordReport record) {
        String json = null;
        try {
            HttpPost post = new HttpPost(callbackPath);

            json = objectMapper.writeValueAsString(record);
            post.setEntity(new StringEntity(json, "UTF-8"));
            post.setHeader("Content-Type", "application/json");
            // The response is closed at once, without reading its body.
            client.execute(post).close();
        } catch (Exception e) {
            // Exceptions are only logged, never passed on to the mixer; json is still null here if
            // serialization itself failed.
            log.warn("Error while sending POST callback, when offlineMixer closed. Message: " + json + "; URL: " + this.callbackPath, e);
        }
    }
}
