/*
 * Holds a fixed set of attribute names the client keeps for its own storage fields and answers
 * whether a given name, or a MetadataAttribute's name, is one of them.
 */
package com.talsatra.kv.attributes;

import com.talsatra.kv.model.MetadataAttribute;
import com.google.common.annotations.VisibleForTesting;

import java.util.Collections;
import java.util.Set;

/**
 * Registry for attribute names that are reserved by the client and should not be used as key attributes.
 */
public final class ReservedMetadataAttributeRegistry {
    /**
     * The set comes from Set.of, so its four names never change and a lookup is an exact,
     * case-sensitive match.
     */
    private static final Set<String> reservedAttributes = Collections.synchronizedSet(Set.of("partitionKey", "sortKey", "expireAt", "storedValue"));
    public static final ReservedMetadataAttributeRegistry ATTRIBUTE_REGISTRY = new ReservedMetadataAttributeRegistry();

    private ReservedMetadataAttributeRegistry(){}

    public boolean isRegistered(MetadataAttribute keyAttribute) {
        return isRegistered(keyAttribute.getName());
    }

    public boolean isRegistered(final String name) {
        return reservedAttributes.contains(name);
    }

    @VisibleForTesting
    Set<String> getReservedAttributes() {
        return reservedAttributes;
    }
}
