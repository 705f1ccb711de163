/*
 * Checks how DynamoDBProperties reads its settings: six retry and backoff numbers, the table name,
 * the endpoint and the credentials profile, each taking a default when its key is absent or its
 * number does not parse.
 */
package com.talsatra.kv.dynamodb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Optional;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class DynamoDBPropertiesTest {
    /**
     * Gathers the six numbers in a fixed order so one assertEquals covers them; the list holds
     * five Integers then a Double, so expected lists must box to the same types.
     */
    private static List<Object> numbers(final DynamoDBProperties properties) {
        return List.of(properties.getMaxRetries(), properties.getMinBackoffMills(), properties.getMaxBackoffMills(),
            properties.getMinBatchMutateBackoffMills(), properties.getMaxBatchMutateRetries(),
            properties.getBatchMutateBackoffInterval());
    }

    @Test
    void unsetValuesTakeTheirDefaultsAndTheTableTheClientId() {
        final DynamoDBProperties properties = new DynamoDBProperties(new Properties(), "client-id");

        // With nothing set: 30 retries, 500 to 20000 ms backoff, 10 ms batch backoff, 10 batch
        // retries and a 1.7 interval; the table takes the client id, and endpoint and profile stay
        // empty.
        assertEquals(List.of(30, 500, 20000, 10, 10, 1.7), numbers(properties));
        assertEquals("client-id", properties.getTableName());
        assertEquals(Optional.empty(), properties.getEndpoint());
        assertEquals(Optional.empty(), properties.getCredentialsProfile());
    }

    @Test
    void eachSettingIsReadAndAMalformedNumberFallsBackToItsDefault() {
        final Properties settings = new Properties();
        settings.setProperty("conf.kvStore.tableName", "table");
        settings.setProperty("conf.kvStore.credentialsProfileName", "profile");
        settings.setProperty("conf.kvStore.dynamodb.maxRetries", "1");
        settings.setProperty("conf.kvStore.dynamodb.minBackoffMills", "2");
        settings.setProperty("conf.kvStore.dynamodb.maxBackoffMills", "3");
        // This key feeds getMinBatchMutateBackoffMills, the fourth number.
        settings.setProperty("conf.kvStore.dynamodb.baseBatchMutateRetryBackoffMillis", "4");
        settings.setProperty("conf.kvStore.dynamodb.maxBatchMutateRetries", "5");
        settings.setProperty("conf.kvStore.dynamodb.batchMutateBackoffInterval", "2.5");

        final DynamoDBProperties properties = new DynamoDBProperties(settings, "client-id");
        assertEquals(List.of(1, 2, 3, 4, 5, 2.5), numbers(properties));
        assertEquals("table", properties.getTableName());
        assertEquals(Optional.of("profile"), properties.getCredentialsProfile());

        // many is no number and 1,5 uses a comma as decimal mark, so these two fall back to 30 and
        // 1.7 while the rest keep their parsed values.
        settings.setProperty("conf.kvStore.dynamodb.maxRetries", "many");
        settings.setProperty("conf.kvStore.dynamodb.batchMutateBackoffInterval", "1,5");
        assertEquals(List.of(30, 2, 3, 4, 5, 1.7), numbers(new DynamoDBProperties(settings, "client-id")));
    }
}
