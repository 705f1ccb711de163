/*
 * Classifies DynamoDB calls as reads, writes or neither, either from an SDK request object or from
 * an operation name string. requestType tests request classes in a fixed order: ignored requests
 * first, then known read requests, and every remaining request counts as a write. operationType
 * resolves a string to the enhanced client's OperationName, by label or by constant name, then
 * maps a fixed set of operations to READ or WRITE and leaves the rest NONE.
 */
package com.talsatra.kv.dynamodb;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import software.amazon.awssdk.core.SdkRequest;
import software.amazon.awssdk.enhanced.dynamodb.internal.operations.OperationName;
import software.amazon.awssdk.services.dynamodb.model.BatchGetItemRequest;
import software.amazon.awssdk.services.dynamodb.model.DescribeContinuousBackupsRequest;
import software.amazon.awssdk.services.dynamodb.model.DescribeGlobalTableRequest;
import software.amazon.awssdk.services.dynamodb.model.DescribeGlobalTableSettingsRequest;
import software.amazon.awssdk.services.dynamodb.model.DescribeLimitsRequest;
import software.amazon.awssdk.services.dynamodb.model.DescribeTableRequest;
import software.amazon.awssdk.services.dynamodb.model.DescribeTimeToLiveRequest;
import software.amazon.awssdk.services.dynamodb.model.DynamoDbRequest;
import software.amazon.awssdk.services.dynamodb.model.GetItemRequest;
import software.amazon.awssdk.services.dynamodb.model.ListBackupsRequest;
import software.amazon.awssdk.services.dynamodb.model.ListGlobalTablesRequest;
import software.amazon.awssdk.services.dynamodb.model.ListTablesRequest;
import software.amazon.awssdk.services.dynamodb.model.ListTagsOfResourceRequest;
import software.amazon.awssdk.services.dynamodb.model.QueryRequest;
import software.amazon.awssdk.services.dynamodb.model.ScanRequest;

/**
 * The type of dynamodb operation: Read, Write, or None.
 * None covers operations that are ignored.
 */
public enum DynamoDBOperationType {
  READ, WRITE, NONE;

  /** Maps each operation label to its OperationName */
  private static final Map<String, OperationName> LABEL_TO_OPERATION_NAME = Stream.of(OperationName.values())
      .collect(Collectors.toMap(OperationName::label, v -> v));

  /** Determines the operation type of a request */
  public static DynamoDBOperationType requestType(final SdkRequest request) {
    // Ignored checks run first, so any request outside the DynamoDB service is NONE. Any
    // DynamoDbRequest not listed as ignored or read, such as PutItemRequest, falls through to
    // WRITE.
    if (isIgnoredRequest(request)) {
      return NONE;
    } else if (isReadRequest(request)) {
      return READ;
    } else {
      return WRITE;
    }
  }

  private static boolean isReadRequest(final SdkRequest request) {
    return isGet(request)
        || isList(request)
        || request instanceof QueryRequest
        || request instanceof ScanRequest
        || isDescribeRequest(request);
  }

  private static boolean isList(final SdkRequest request) {
    return request instanceof ListGlobalTablesRequest || request instanceof ListTablesRequest;
  }

  private static boolean isGet(final SdkRequest request) {
    return request instanceof BatchGetItemRequest || request instanceof GetItemRequest;
  }

  private static boolean isDescribeRequest(final SdkRequest request) {
    return isDescribeTable(request)
        || request instanceof DescribeLimitsRequest
        || request instanceof DescribeTimeToLiveRequest;
  }

  private static boolean isDescribeTable(final SdkRequest request) {
    return request instanceof DescribeGlobalTableRequest || request instanceof DescribeGlobalTableSettingsRequest
        || request instanceof DescribeTableRequest;
  }

  private static boolean isIgnoredRequest(final SdkRequest request) {
    // Backup and tag listings are excluded here even though they only read, so they never count as
    // reads.
    return !(request instanceof DynamoDbRequest)
        || request instanceof DescribeContinuousBackupsRequest
        || request instanceof ListBackupsRequest
        || request instanceof ListTagsOfResourceRequest;
  }

  /** Determines the operation type for an operation name, given as label or enum name */
  public static DynamoDBOperationType operationType(final String operationName) {
    if (operationName == null) {
      return NONE;
    }
    // Label lookup comes first, and on a miss the string is tried as a constant name. For example,
    // "PUT_ITEM" resolves through valueOf to WRITE, and an unknown string such as "Foo" falls back
    // to OperationName.NONE.
    OperationName opName = LABEL_TO_OPERATION_NAME.get(operationName);
    if (opName == null) {
      try {
        opName = OperationName.valueOf(operationName);
      } catch (IllegalArgumentException e) {
        opName = OperationName.NONE;
      }
    }
    final DynamoDBOperationType type;
    switch (opName) {
      case SCAN:
      case QUERY:
      case GET_ITEM:
      case BATCH_GET_ITEM:
      case DESCRIBE_TABLE:
      case TRANSACT_GET_ITEMS:
        type = READ;
        break;
      case CREATE_TABLE:
      case DELETE_TABLE:
      case BATCH_WRITE_ITEM:
      case DELETE_ITEM:
      case PUT_ITEM:
      case UPDATE_ITEM:
      case TRANSACT_WRITE_ITEMS:
        type = WRITE;
        break;
      // Covers OperationName.NONE and every operation not listed above.
      default:
        type = NONE;
        break;
    }

    return type;
  }
}
