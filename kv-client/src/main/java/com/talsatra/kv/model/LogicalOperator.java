/*
 * Operator joining the conditions held by a CompoundMutateCondition.
 */
package com.talsatra.kv.model;

public enum LogicalOperator {
  AND,
  OR
}
