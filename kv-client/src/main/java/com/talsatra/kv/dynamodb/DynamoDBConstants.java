package com.talsatra.kv.dynamodb;

/**
 * Constants used in DynamoDB expressions.
 */
final class DynamoDBConstants {
  //column names of the partition and range keys
  static final String PARTITION_KEY = "partitionKey";
  /**
   * The range key column is stored as "sortKey"; expressions below must use this constant rather
   * than the word "range".
   */
  static final String RANGE_KEY = "sortKey";

  //Represents the expiration time for the
  //partition and range pair.
  static final String TIME_TO_LIVE = "expireAt";

  /* represents the stored value column */
  static final String VALUE = "storedValue";

  /** The colon ":" character*/
  static final String COLON = ":";

  /** The pound "#" character*/
  static final String POUND = "#";

  /** represents the set command in the DynamoDB update expression*/
  static final String SET = "set ";

  /** The set command trimmed */
  static final String SET_TRIMMED = SET.trim();

  /** Constant used in update expression */
  static final String INCR_PARAM = COLON + "incr";

  /** Constant used in update expression */
  static final String TTL_PARAM = COLON + "e";

  /** Pre-formatted " = " String, commonly used within expressions */
  static final String EQUALS = " = ";

  /** Max number of items that can be written or deleted from the DB within a single batch request */
  static final int MAX_ITEMS_PER_BATCH_WRITE = 25;

  /** Suffix used to create a String param identifier for DDB Expressions */
  static final String VALUE_PARAM_IDENTIFIER = "ParamValue";

  /** Suffix used to identify Expression Names */
  static final String MAPPED_EXPRESSION_NAME_IDENTIFIER = "Mapped";

  /** Key substitution for the partition key. */
  static final String PK_STRING_SUBSTITUTION = ":partition_key";

  /** Key substitution for the range key. */
  static final String RK_STRING_SUBSTITUTION = ":sort_key";

  /** Formats an expression to check for attribute existence */
  static final String ATTRIBUTE_EXISTS_FORMAT = "attribute_exists(%s)";

  /** Formats and expression to check for attribute non-existence */
  static final String ATTRIBUTE_NOT_EXISTS_FORMAT = "attribute_not_exists(%s)";

  /** Expression to check for hash key equality. */
  static final String PARTITION_KEY_EQUALS_EXPRESSION = PARTITION_KEY + " = " + PK_STRING_SUBSTITUTION;

  /** Key condition expression to look up values for a given prefix */
  static final String PREFIX_QUERY_KEY_CONDITION_EXPRESSION = PARTITION_KEY_EQUALS_EXPRESSION + " AND begins_with(" + RANGE_KEY + ", " + RK_STRING_SUBSTITUTION + ")";

  /** Ensures a key is a document type i.e not a basic type */
  static final String IS_DOCUMENT = String.format(ATTRIBUTE_NOT_EXISTS_FORMAT, VALUE);

  /** Ensures that a key does not exists within the db */
  static final String PARTITION_KEY_NOT_EXISTS = String.format(ATTRIBUTE_NOT_EXISTS_FORMAT, PARTITION_KEY);

  /**
   * Checking the partition key is enough to test item existence, since every stored item carries
   * it.
   */
  static final String PARTITION_KEY_EXISTS = String.format(ATTRIBUTE_EXISTS_FORMAT, PARTITION_KEY);

  /** Expression used for atomic mutation of the time to live attribute  */
  static final String SET_TIME_TO_LIVE_EXPRESSION = SET + TIME_TO_LIVE + EQUALS + TTL_PARAM;

  /** Expression used for setting the atomic increment attribute */
  static final String ATOMIC_INCREMENT_EXPRESSION = SET + VALUE + EQUALS + VALUE + " + " + INCR_PARAM;

  /** Expression utilized to check item expiration */
  static final String FILTER_EXPIRED_ITEMS_EXPRESSION = String.format("(%s or %s > %s)", String.format(ATTRIBUTE_NOT_EXISTS_FORMAT, TIME_TO_LIVE), TIME_TO_LIVE, TTL_PARAM);

  /**
   * Holder of constants only; not meant to be instantiated.
   */
  private DynamoDBConstants() {}
}
