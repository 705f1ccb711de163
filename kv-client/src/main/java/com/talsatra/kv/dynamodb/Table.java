package com.talsatra.kv.dynamodb;

/**
 * Interface for a DynamoDB table.
 */
public interface Table {
    /**
     * Returns the table name of this table.
     * @return the table name
     */
    String getTableName();
}
