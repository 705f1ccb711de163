/*
 * Builds paginated DynamoDB Query requests for the two scan shapes the client offers: every item
 * in one partition, or only the items in that partition whose sortKey starts with a prefix. Both
 * share createItemFilter, which joins the request's attribute filters and the expired-item clause
 * into one filter expression. Both also bind ':e' to the current epoch milliseconds at the moment
 * the request is built. The returned QueryIterable fetches pages lazily as the caller iterates
 * over it.
 */
package com.talsatra.kv.dynamodb;

import static com.talsatra.kv.dynamodb.DynamoDBAttributeValueUtils.attributeValue;
import static com.talsatra.kv.dynamodb.DynamoDBAttributeValueUtils.getCurrentTimeMillisAttribute;
import static com.talsatra.kv.dynamodb.DynamoDBConstants.FILTER_EXPIRED_ITEMS_EXPRESSION;

import com.talsatra.kv.model.MetadataAttributeFilter;
import com.talsatra.kv.model.PartitionScanRequest;
import com.talsatra.kv.model.RangeScanRequest;
import com.talsatra.kv.model.ScanFilter;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.QueryRequest;
import software.amazon.awssdk.services.dynamodb.model.ReturnConsumedCapacity;
import software.amazon.awssdk.services.dynamodb.paginators.QueryIterable;

final class DynamoDBQueryService {
    private final DynamoDbClient dynamoDbClient;
    private final Table table;

    DynamoDBQueryService(DynamoDBConfiguration config) {
        Objects.requireNonNull(config);
        dynamoDbClient = config.getClient();
        table = config.getTable();
    }

    /**
     * Only OMIT_IF_FOUND filters produce clauses, and all other filters are ignored. Collecting
     * into a HashSet drops repeated attribute names, and the order of the clauses is not fixed.
     * Example: a filter a=OMIT_IF_FOUND and a filter b with any other setting give
     * 'attribute_not_exists(a)' joined by AND with the expired clause, in either order.
     */
    private static String createItemFilter(Set<MetadataAttributeFilter> keyAttributeFilters) {
        final Set<String> filteredAttributes = new HashSet<>(keyAttributeFilters
            .stream()
            .filter(filter -> filter.getFilter() == ScanFilter.OMIT_IF_FOUND)
            .map(filter -> "attribute_not_exists(%s)".formatted(filter.getAttributeName()))
            .toList());
        // This clause is always added, so the expression is never empty, even when the request has
        // no attribute filters.
        filteredAttributes.add(FILTER_EXPIRED_ITEMS_EXPRESSION);
        return String.join(" AND ", filteredAttributes);
    }

    /**
     * Matches sortKey by prefix through begins_with, asks for strongly consistent reads, and
     * requests the total consumed capacity on each page.
     */
    QueryIterable executeRangeScan(RangeScanRequest rangeQuery) {
        return dynamoDbClient.queryPaginator(QueryRequest.builder()
            .tableName(table.getTableName())
            .keyConditionExpression("partitionKey = :partition_key AND begins_with(sortKey, :sort_key)")
            .filterExpression(createItemFilter(rangeQuery.getAttributeFilters()))
            .expressionAttributeValues(Map.of(":partition_key", attributeValue(rangeQuery.getPartition()),
                ":sort_key", attributeValue(rangeQuery.getRangePrefix()),
                ":e", getCurrentTimeMillisAttribute()))
            .consistentRead(Boolean.TRUE)
            .returnConsumedCapacity(ReturnConsumedCapacity.TOTAL)
            .build());
    }

    /**
     * Neither consistentRead nor returnConsumedCapacity is set here, so DynamoDB's defaults apply
     * to both.
     */
    QueryIterable executePartitionScan(PartitionScanRequest partitionQuery) {
        return dynamoDbClient.queryPaginator(QueryRequest.builder()
            .tableName(table.getTableName())
            .keyConditionExpression("partitionKey = :partition_key")
            .filterExpression(createItemFilter(partitionQuery.getAttributeFilters()))
            .expressionAttributeValues(Map.of(":partition_key", attributeValue(partitionQuery.getPartition()),
                ":e", getCurrentTimeMillisAttribute()))
            .build());
    }
}
