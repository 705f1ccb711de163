/*
 * Turns a key and a document into one conditional DynamoDB UpdateItem that sets each field, and
 * optionally an expiry, on the stored item. appendToDocument fills three instance maps through
 * addFieldUpdate: expression names to placeholders, placeholders to attribute values, and
 * expression names to real attribute names. createExpression then renders the first map as a set
 * clause. The maps live on the service and are emptied after every call, whether it succeeds or
 * throws, and failures are rewrapped as the store's own exceptions.
 */
package com.talsatra.kv.dynamodb;

import com.talsatra.kv.exceptions.KVStoreClientConditionalMutateException;
import com.talsatra.kv.exceptions.KVStoreClientRuntimeException;
import com.talsatra.kv.model.Document;
import com.talsatra.kv.model.KVStoreKey;
import com.talsatra.kv.model.KVStoreValue;
import com.google.common.collect.Maps;

import java.time.Instant;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.ConditionalCheckFailedException;
import software.amazon.awssdk.services.dynamodb.model.ReturnConsumedCapacity;
import software.amazon.awssdk.services.dynamodb.model.UpdateItemResponse;

/**
 * Provides DynamoDB-specific functionality for modifying documents within a DynamoDB table
 */
final class DynamoDBDocumentService {
  /**
   * Matches any character outside ASCII letters and digits, so names and placeholders built from a
   * field keep only those characters.
   */
  private static final Pattern ALPHA_NUMERIC_PATTERN = Pattern.compile("[^a-zA-Z0-9]");

  /**
   * Maps expression name to value placeholder in insertion order; it also holds the TTL attribute
   * under its literal name.
   */
  private final Map<String, String> expressionMapping;
  private final HashMap<String, AttributeValue> attributeValueMap;
  private final HashMap<String, String> attributeNameMap;

  private final DynamoDbClient client;
  private final Table table;
  private final DynamoDBCapacityRecorder capacityRecorder;

  DynamoDBDocumentService(
      final DynamoDBConfiguration configuration,
      final DynamoDBCapacityRecorder capacityRecorder) {
    Objects.requireNonNull(configuration);
    this.capacityRecorder = Objects.requireNonNull(capacityRecorder);
    this.client = configuration.getClient();
    this.table = configuration.getTable();
    // A LinkedHashMap is used for the expressionMapping to ensure that the order of insertion is correctly preserved and that the expression generated is ordered properly
    this.expressionMapping = Maps.newLinkedHashMap();
    this.attributeValueMap = new HashMap<>();
    this.attributeNameMap = new HashMap<>();
  }

  /**
   * Appends to an existing document stored with a given key.  This operation is
   * performed atomically.
   *
   * @param key  The key that represents the document
   * @param doc The document to append
   * @param expiration An optional expiration time
   */
  void appendToDocument(final KVStoreKey key, final Document doc, @Nullable final Instant expiration) {
    try {
      // Key attributes are added before the document fields. A field whose stripped name equals an
      // earlier one replaces that placeholder's entries but keeps the earlier position in the set
      // clause.
      key.getAttributes().forEach(attribute -> addFieldUpdate(attribute.getName(), attribute.getValue()));
      doc.getContent().forEach(this::addFieldUpdate);
      if (expiration != null) {
        // Expiry is stored as epoch milliseconds, and the TTL attribute appears by its literal
        // name rather than through a # placeholder, so it needs no entry in attributeNameMap.
        attributeValueMap.put(DynamoDBConstants.TTL_PARAM, DynamoDBAttributeValueUtils.attributeValue(expiration.toEpochMilli()));
        expressionMapping.put(DynamoDBConstants.TIME_TO_LIVE, DynamoDBConstants.TTL_PARAM);
      }
      // The condition attribute_not_exists(storedValue) makes the update fail when the item holds
      // a plain stored value, while a missing item or an existing document passes.
      final UpdateItemResponse response = this.client.updateItem(request -> request.tableName(table.getTableName())
          .key(DynamoDBKeyUtils.makePrimaryKey(key))
          .updateExpression(createExpression())
          .expressionAttributeNames(attributeNameMap)
          .conditionExpression(DynamoDBConstants.IS_DOCUMENT)
          .expressionAttributeValues(attributeValueMap)
          .returnConsumedCapacity(ReturnConsumedCapacity.TOTAL));
      capacityRecorder.recordConsumeCapacity(response.consumedCapacity(), false);
    } catch (final ConditionalCheckFailedException e) {
      // This exception is thrown from inside a catch clause, so the broader catch below does not
      // rewrap it.
      throw new KVStoreClientConditionalMutateException("Cannot append to a non-Document value");
    } catch (final Exception e) {
      throw new KVStoreClientRuntimeException("Could not append to document", e);
    } finally {
      // The maps are shared between calls, so always clear them
      expressionMapping.clear();
      attributeValueMap.clear();
      attributeNameMap.clear();
    }
  }

  private void addFieldUpdate(final String key, final KVStoreValue value) {
    // For key "user-id" the stripped name is "userid", which gives expression name "#useridMapped"
    // and placeholder ":useridParamValue"; the original key stays the real attribute name.
    final String alphaNumericMapKey = ALPHA_NUMERIC_PATTERN.matcher(key).replaceAll("");
    final String expressionName = mapToExpressionName(alphaNumericMapKey);
    final String paramIdentifier = makeParamIdentifier(alphaNumericMapKey);
    expressionMapping.put(expressionName, paramIdentifier);
    attributeNameMap.put(expressionName, key);
    attributeValueMap.put(paramIdentifier, DynamoDBAttributeValueUtils.attributeValue(value));
  }

  private static String mapToExpressionName(final String name) {
    return DynamoDBConstants.POUND + name + DynamoDBConstants.MAPPED_EXPRESSION_NAME_IDENTIFIER;
  }

  private static String makeParamIdentifier(final String name) {
    return DynamoDBConstants.COLON + name + DynamoDBConstants.VALUE_PARAM_IDENTIFIER;
  }

  private String createExpression() {
    // For mappings #aMapped to :aParamValue and expireAt to :e this yields "set #aMapped =
    // :aParamValue, expireAt = :e", since a comma follows every pair except the last.
    final StringJoiner expression = new StringJoiner(" ").add(DynamoDBConstants.SET_TRIMMED);
    final Iterator<Map.Entry<String, String>> entrySet = expressionMapping.entrySet().iterator();
    while (entrySet.hasNext()) {
      final Map.Entry<String, String> entry = entrySet.next();
      expression.add(String.format("%s = %s%s", entry.getKey(), entry.getValue(), (entrySet.hasNext()) ? "," : ""));
    }
    return expression.toString();
  }
}
