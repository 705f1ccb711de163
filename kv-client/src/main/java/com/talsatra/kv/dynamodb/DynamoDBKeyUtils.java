package com.talsatra.kv.dynamodb;

import com.talsatra.kv.model.KVStoreKey;

import java.util.HashMap;
import java.util.Map;

import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

/** Utility class for generating AWS SDK Keys from a KVStore Key */
interface DynamoDBKeyUtils {
  /**
   * Creates an AttributeValue Map used to identify the primary key within a DynamoDB table. Both
   * range and partition keys are included.
   *
   * @return Map of the keys which is able to be utilized within the AWS DynamoDB SDK.
   */
  static Map<String, AttributeValue> makePrimaryKey(final KVStoreKey key) {
    // Wrapped in a HashMap so callers get a mutable copy; Map.of throws if either key part is
    // null.
    return new HashMap<>(Map.of(DynamoDBConstants.PARTITION_KEY, DynamoDBAttributeValueUtils.attributeValue(key.getPartition()),
        DynamoDBConstants.RANGE_KEY, DynamoDBAttributeValueUtils.attributeValue(key.getRange())));
  }

  /**
   * A partition key counts as valid only when present and stored as a string.
   */
  static boolean hasValidPartitionKey(final Map<String, AttributeValue> item) {
    return item.containsKey(DynamoDBConstants.PARTITION_KEY)
        && item.get(DynamoDBConstants.PARTITION_KEY).type() == AttributeValue.Type.S;
  }

  static boolean hasValidRangeKey(final Map<String, AttributeValue> item) {
    return item.containsKey(DynamoDBConstants.RANGE_KEY)
        && item.get(DynamoDBConstants.RANGE_KEY).type() == AttributeValue.Type.S;
  }
}
