/*
 * Checks how DynamoDBMutateConditionService turns an array of MutationCondition into one DynamoDB
 * condition expression string.
 */
package com.talsatra.kv.dynamodb;

import static com.talsatra.kv.dynamodb.KVStoreDynamoDBClientTest.compound;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatra.kv.model.LogicalOperator;
import com.talsatra.kv.model.MutationCondition;

import java.util.Set;

import org.junit.jupiter.api.Test;

class DynamoDBMutateConditionServiceTest {
    private final DynamoDBMutateConditionService service = new DynamoDBMutateConditionService();

    @Test
    void nestedCompoundsAreBracketedAndTopLevelConditionsJoinedWithAnd() {
        // An OR of an attribute check and a one-member AND, showing that a compound is bracketed
        // even when it holds a single condition.
        final MutationCondition nested = compound(LogicalOperator.OR,
            MutationCondition.newBuilder().setKeyAttributeExists("a").build(),
            compound(LogicalOperator.AND, MutationCondition.newBuilder().setKeyAttributeNotExists("b").build()));

        // The null entry is skipped, keyExists true becomes attribute_exists(partitionKey), and
        // the remaining top-level entries are joined by AND.
        final String expression = service.generateCondition(
            new MutationCondition[] {MutationCondition.newBuilder().setKeyExists(true).build(), null, nested});

        // A compound's conditions are a set, so either order may come out.
        assertTrue(Set.of(
            "attribute_exists(partitionKey) AND (attribute_exists(a) OR (attribute_not_exists(b)))",
            "attribute_exists(partitionKey) AND ((attribute_not_exists(b)) OR attribute_exists(a))").contains(expression),
            expression);
    }

    @Test
    void noConditionsGiveNoExpression() {
        // Both a null array and an array holding only null give null rather than an empty string.
        assertNull(service.generateCondition(null));
        assertNull(service.generateCondition(new MutationCondition[] {null}));
    }
}
