/*
 * Converts client values into DynamoDB AttributeValue objects: a KVStoreValue is dispatched on its
 * field type to an overload for strings, bytes, numbers, booleans or documents, and a document
 * becomes a map attribute. Numbers are sent as decimal text in the number field, so int, long and
 * double all end up as n values.
 */
package com.talsatra.kv.dynamodb;

import com.talsatra.kv.exceptions.KVStoreClientIllegalArgumentsException;
import com.talsatra.kv.model.Document;
import com.talsatra.kv.model.KVStoreValue;

import java.util.HashMap;
import java.util.Map;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

interface DynamoDBAttributeValueUtils {
    static AttributeValue attributeValue(KVStoreValue value) {
        // The switch covers every field type; NONE means no value was set and cannot be stored, so
        // it throws instead of writing an empty attribute.
        return switch (value.getFieldType()) {
            case STRING -> attributeValue(value.getStringValue());
            case BYTES -> attributeValue(value.getByteValue());
            case LONG -> attributeValue(value.getLongValue());
            case DOUBLE -> attributeValue(value.getDoubleValue());
            case BOOLEAN -> attributeValue(value.getBooleanValue());
            case DOCUMENT -> attributeValue(value.getDocumentValue());
            case NONE -> throw new KVStoreClientIllegalArgumentsException("Cannot create storage value with empty KVStoreValue");
        };
    }

    static AttributeValue attributeValue(Document value) {
        Map<String, AttributeValue> attributeValueMap = new HashMap<>();
        // Each content entry keeps its name, and its value goes through the attributeValue
        // overload picked for its type; the result is a new map.
        value.getContent().forEach((k, v) -> attributeValueMap.put(k, attributeValue(v)));
        return attributeValue(attributeValueMap);
    }

    static AttributeValue getCurrentTimeMillisAttribute() {
        // Current epoch milliseconds as a number attribute; a clock reading of 1234 becomes
        // n("1234").
        return attributeValue(System.currentTimeMillis());
    }

    static AttributeValue attributeValue(Map<String, AttributeValue> attributeValueMap) {
        return AttributeValue.builder().m(attributeValueMap).build();
    }

    static AttributeValue attributeValue(String value) {
        return AttributeValue.builder().s(value).build();
    }

    static AttributeValue attributeValue(byte[] value) {
        return AttributeValue.builder().b(SdkBytes.fromByteArray(value)).build();
    }

    static AttributeValue attributeValue(Boolean value) {
        return AttributeValue.builder().bool(value).build();
    }

    static AttributeValue attributeValue(int value) {
        return AttributeValue.builder().n(Integer.toString(value)).build();
    }

    static AttributeValue attributeValue(long value) {
        return AttributeValue.builder().n(Long.toString(value)).build();
    }

    static AttributeValue attributeValue(double value) {
        // Text comes from Double.toString, so 2.5 is sent as "2.5", while the long overload sends
        // 42L as "42".
        return AttributeValue.builder().n(Double.toString(value)).build();
    }
}
