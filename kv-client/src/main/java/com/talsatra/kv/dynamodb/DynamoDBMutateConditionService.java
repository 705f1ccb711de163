/*
 * Renders mutation conditions as one DynamoDB condition expression string. Top-level conditions
 * are combined with AND, and compound conditions are expanded recursively with their own operator.
 */
package com.talsatra.kv.dynamodb;

import com.talsatra.kv.model.CompoundMutateCondition;
import com.talsatra.kv.model.MutationCondition;

import java.util.stream.Collectors;

/**
 * Provides DynamoDB-specific functionality for generating conditional put/delete expressions
 */
record DynamoDBMutateConditionService() {
  private static final String AND = " AND ";

  /**
   * Generates a conditional dynamodb expression based on a set of MutationCondition objects.
   *
   * <p>These conditions should evaluate to true for the mutation to be successfully applied.
   *
   * @param mutationConditions Set of conditions
   * @return A string representation of a dynamodb expression
   */
  String generateCondition(final MutationCondition[] mutationConditions) {
    // A null array, or one whose entries are all null, yields null rather than an empty
    // expression.
    if (mutationConditions == null) {
      return null;
    }
    final StringBuilder expressionBuilder = new StringBuilder();
    for (final MutationCondition condition : mutationConditions) {
      if (condition != null) {
        if (!expressionBuilder.isEmpty()) {
          expressionBuilder.append(AND);
        }
        // For a key-exists condition followed by an attribute-not-exists condition on x, the
        // result is attribute_exists(partitionKey) AND attribute_not_exists(x).
        expressionBuilder.append(DynamoDBMutateConditionService.processCondition(condition));
      }
    }
    return !expressionBuilder.isEmpty() ? expressionBuilder.toString() : null;
  }

  private static String processCondition(final MutationCondition condition) {
    final StringBuilder expression = new StringBuilder();
    // Only the first set field is rendered, checked in this order; a condition with none of them
    // renders as an empty string.
    if (condition.hasKeyAttributeExists()) {
      expression.append(DynamoDBConstants.ATTRIBUTE_EXISTS_FORMAT.formatted(condition.getKeyAttributeExists()));
    } else if (condition.hasKeyAttributeNotExists()) {
      expression.append(DynamoDBConstants.ATTRIBUTE_NOT_EXISTS_FORMAT.formatted(condition.getKeyAttributeNotExists()));
    } else if (condition.hasKeyExists()) {
      final String format = Boolean.TRUE.equals(condition.getKeyExists()) ? DynamoDBConstants.PARTITION_KEY_EXISTS
          : DynamoDBConstants.PARTITION_KEY_NOT_EXISTS;
      expression.append(format);
    } else if (condition.hasCompoundCondition()) {
      final CompoundMutateCondition compound = condition.getCompoundCondition();
      // The operator constant's name is padded with spaces and placed between nested results, and
      // the whole is wrapped in parentheses unless the joined text is empty.
      final String operator = " %s ".formatted(compound.getOperator().name());
      final String compoundExpression = compound
          .getConditions()
          .stream()
          .map(DynamoDBMutateConditionService::processCondition)
          .collect(Collectors.joining(operator));
      if (!compoundExpression.isEmpty()) {
        expression.append("(").append(compoundExpression).append(")");
      }
    }
    return expression.toString();
  }
}
