/*
 * Checks how DynamoDBOperationType sorts SDK requests and operation names into READ, WRITE or
 * NONE.
 */
package com.talsatra.kv.dynamodb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import software.amazon.awssdk.services.dynamodb.model.DescribeTableRequest;
import software.amazon.awssdk.services.dynamodb.model.GetItemRequest;
import software.amazon.awssdk.services.dynamodb.model.ListBackupsRequest;
import software.amazon.awssdk.services.dynamodb.model.PutItemRequest;
import software.amazon.awssdk.services.dynamodb.model.QueryRequest;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class DynamoDBOperationTypeTest {
    @Test
    void requestsAreReadsWritesOrIgnored() {
        // DescribeTable counts as a READ, while ListBackups falls to NONE.
        assertEquals(List.of(DynamoDBOperationType.READ, DynamoDBOperationType.READ, DynamoDBOperationType.READ,
                DynamoDBOperationType.WRITE, DynamoDBOperationType.NONE),
            Stream.of(GetItemRequest.builder().build(), QueryRequest.builder().build(), DescribeTableRequest.builder().build(),
                    PutItemRequest.builder().build(), ListBackupsRequest.builder().build())
                .map(DynamoDBOperationType::requestType).toList());
    }

    @Test
    void operationNamesAreMatchedByLabelOrConstantName() {
        // A name matches either the operation label, as GetItem, or the constant form, as
        // PUT_ITEM; an unlisted name such as DescribeLimits gives NONE, and so does null.
        assertEquals(List.of(DynamoDBOperationType.READ, DynamoDBOperationType.WRITE, DynamoDBOperationType.WRITE,
                DynamoDBOperationType.NONE),
            Stream.of("GetItem", "BatchWriteItem", "PUT_ITEM", "DescribeLimits").map(DynamoDBOperationType::operationType).toList());
        assertEquals(DynamoDBOperationType.NONE, DynamoDBOperationType.operationType(null));
    }
}
