/*
 * Checks the Prometheus counters the DynamoDB client feeds in the default registry: consumed read
 * and write capacity labelled by client id, and throttle events labelled warn or error. The
 * registry is shared by the whole JVM and counters only grow, so the throttle test reads a
 * baseline for each series first and asserts on the difference. That test points the client at a
 * local HTTP server that answers DescribeTable and throttles every other request.
 */
package com.talsatra.kv.dynamodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.talsatra.kv.KVStoreClient;
import com.talsatra.kv.KeyValueStoreClientBuilder;
import com.talsatra.kv.StandIn;
import com.talsatra.kv.exceptions.KVStoreClientRuntimeException;
import com.talsatra.kv.model.KVStoreKey;
import com.talsatra.kv.model.KVStoreValue;

import io.prometheus.client.CollectorRegistry;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class DynamoDBMetricsTest {
    /**
     * A sample name is this prefix, the metric name and the _total suffix Prometheus counters
     * carry.
     */
    private static final String PREFIX = "talsatra_dynamodb_key_value_store_";
    private static final KVStoreKey KEY = KVStoreKey.newBuilder().setPartition("metrics").setRange("r").build();
    private static final KVStoreValue VALUE = KVStoreValue.newBuilder().setStringValue("v").build();

    /**
     * getSampleValue gives null for a series never incremented; mapping that to 0.0 lets a
     * baseline be read before the first event.
     */
    private static double sample(final String name, final String label, final String value) {
        return Optional.ofNullable(CollectorRegistry.defaultRegistry
            .getSampleValue(PREFIX + name + "_total", new String[] {label}, new String[] {value})).orElse(0.0);
    }

    @Test
    void consumedCapacityIsCountedPerClientId() {
        // A client id used by no other test makes this label value its own, so only these two
        // calls can make the counts positive.
        final KVStoreClient client = StandIn.client("metrics-capacity");

        client.put(KEY, VALUE, null);
        client.get(KEY);

        assertTrue(sample("consumed_wcu_count", "clientId", "metrics-capacity") > 0);
        assertTrue(sample("consumed_rcu_count", "clientId", "metrics-capacity") > 0);
    }

    /** An endpoint that knows the table but throttles every other request. */
    private static HttpServer throttlingEndpoint() throws IOException {
        // Port 0 asks the system for a free port, which the test reads back through getAddress.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The SDK names the operation in the X-Amz-Target header; only DescribeTable succeeds,
            // while every other request gets a 400 carrying
            // ProvisionedThroughputExceededException, which the SDK treats as throttling.
            final boolean describe = exchange.getRequestHeaders().getFirst("X-Amz-Target").endsWith(".DescribeTable");
            final byte[] body = (describe ? "{\"Table\":{\"TableName\":\"kv-store\"}}"
                : "{\"__type\":\"com.amazonaws.dynamodb.v20120810#ProvisionedThroughputExceededException\",\"message\":\"slow down\"}")
                .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.0");
            // Sending the body length up front gives a fixed-length response rather than a chunked
            // one.
            exchange.sendResponseHeaders(describe ? 200 : 400, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    void throttledRetriesAndFailuresAreCounted() throws IOException {
        final HttpServer server = throttlingEndpoint();
        try {
            final Properties settings = StandIn.settings();
            settings.setProperty("conf.kvStore.endpointUri", "http://127.0.0.1:" + server.getAddress().getPort());
            // With maxRetries 2 the asserts expect two warn events for the throttled retries and
            // one error event for the final failure; the 1 and 2 ms backoffs keep the test fast.
            settings.setProperty("conf.kvStore.dynamodb.maxRetries", "2");
            settings.setProperty("conf.kvStore.dynamodb.minBackoffMills", "1");
            settings.setProperty("conf.kvStore.dynamodb.maxBackoffMills", "2");
            final KVStoreClient client = new KeyValueStoreClientBuilder(settings, "metrics-throttle").build();
            // Baselines are taken before any call, because other tests may already have moved
            // these shared counters.
            final double readWarn = sample("read_throttle_event_count", "type", "warn");
            final double readError = sample("read_throttle_event_count", "type", "error");
            final double mutateWarn = sample("mutate_throttle_event_count", "type", "warn");
            final double mutateError = sample("mutate_throttle_event_count", "type", "error");

            // The throttled read ends in the client's own KVStoreClientRuntimeException.
            assertThrows(KVStoreClientRuntimeException.class, () -> client.get(KEY));
            assertEquals(readWarn + 2, sample("read_throttle_event_count", "type", "warn"));
            assertEquals(readError + 1, sample("read_throttle_event_count", "type", "error"));

            // Writes are counted under the mutate series, separately from reads.
            assertThrows(KVStoreClientRuntimeException.class, () -> client.put(KEY, VALUE, null));
            assertEquals(mutateWarn + 2, sample("mutate_throttle_event_count", "type", "warn"));
            assertEquals(mutateError + 1, sample("mutate_throttle_event_count", "type", "error"));
        } finally {
            // stop(0) shuts the server down without waiting, and the finally block does it even
            // when an assertion fails.
            server.stop(0);
        }
    }
}
