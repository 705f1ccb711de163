/*
 * Caches key-value store clients per service and client id, building each client on its first
 * request and returning the same instance afterwards. Clients are built from the config path given
 * to the package-private constructor. When that path is null, they are built from the shared
 * KVStoreConfiguration properties. The site id serves as the default client id.
 */
package com.talsatra.kv;

import java.io.IOException;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class KeyValueStoreClientManager {

  private final Map<KVStoreClientService, Map<String, KVStoreClient>> serviceClientMap;
  private final Path kvStoreConfigPath;
  private final String siteId;

  public KeyValueStoreClientManager(final String siteId) {
    // Passing a null path makes every build use the properties from KVStoreConfiguration.
    this(null, siteId);
  }

  KeyValueStoreClientManager(final Path kvStoreConfigPath, final String siteId) {
    this.siteId = Objects.requireNonNull(siteId);
    this.kvStoreConfigPath = kvStoreConfigPath;
    this.serviceClientMap = new EnumMap<>(KVStoreClientService.class);
  }

  public KVStoreClient getClient(final KVStoreClientService key) {
    return this.getClient(key, this.siteId);
  }

  public KVStoreClient getClient(final KVStoreClientService key, final String clientId) {
    // Requesting (EPEX, "a") twice builds one client and then returns it from the cache. The build
    // uses only the client id, so the service key just separates the caches.
    return this.serviceClientMap.computeIfAbsent(key, k -> new HashMap<>())
        .computeIfAbsent(clientId, this::buildClient);
  }

  private KVStoreClient buildClient(final String clientId) {
    if (this.kvStoreConfigPath != null) {
      try {
        return new KeyValueStoreClientBuilder(this.kvStoreConfigPath, clientId).build();
      } catch (IOException e) {
        // Because this exception escapes computeIfAbsent, no entry is stored, and the next request
        // for that id tries again.
        throw new IllegalStateException("Could not find config at path %s".formatted(this.kvStoreConfigPath), e);
      }
    }
    return new KeyValueStoreClientBuilder(KVStoreConfiguration.getOrLoadProperties(), clientId).build();
  }

}
