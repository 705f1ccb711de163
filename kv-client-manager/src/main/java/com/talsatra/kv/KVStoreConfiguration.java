/*
 * Lazily loads key-value store settings from a classpath resource and exposes the table name and
 * endpoint URI as Optionals. The resource name comes from the KV_STORE_PROPERTIES_PATH environment
 * variable when it is set, and from the default otherwise. A missing or unreadable resource is
 * logged rather than thrown, so the getters return empty Optionals instead of failing.
 */
package com.talsatra.kv;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class KVStoreConfiguration {

  private static final Logger LOG = LoggerFactory.getLogger(KVStoreConfiguration.class);

  private static final String SLASH_KV_STORE_PROPERTIES =
      "/kv-store.properties";
  private static final String FILE_NOT_FOUND = "Could not find {}";

  private static final String TABLE_NAME_KEY = KVStoreClientConfigurationKeys.TABLE_NAME.getConfig();

  private static final String ENDPOINT_URI_KEY = KVStoreClientConfigurationKeys.ENDPOINT_URI.getConfig();


  private static final String KV_STORE_PROPERTIES_PATH_OVERRIDE = "KV_STORE_PROPERTIES_PATH";

  /**
   * This is null until the first getOrLoadProperties call, then shared by every caller. A failed
   * load is cached as an empty set and is not retried.
   */
  private static Properties properties;


  private KVStoreConfiguration() {
  }

  public static Optional<String> getTableName() {
    return Optional.ofNullable(getOrLoadProperties().getProperty(TABLE_NAME_KEY));
  }

  public static Optional<String> getEndpointUri() {
    return Optional.ofNullable(getOrLoadProperties().getProperty(ENDPOINT_URI_KEY));
  }

  /**
   * It is package-private so that the client manager can hand the whole property set to its
   * builder.
   */
  static Properties getOrLoadProperties() {
    if (properties == null) {
      properties = loadKVStoreProperties();
    }

    return properties;
  }

  @SuppressFBWarnings(
      value = {
          "NP_LOAD_OF_KNOWN_NULL_VALUE",
          "RCN_REDUNDANT_NULLCHECK_OF_NULL_VALUE",
      },
      justification = "InputStream MAY be null, not KNOWN to be null. Seems to be a false positive")
  private static Properties loadKVStoreProperties() {
    Properties kvProperties = new Properties();
    String path = getKvStorePropertiesPathOverride().orElse(SLASH_KV_STORE_PROPERTIES);
    // Class.getResourceAsStream resolves a leading "/" from the classpath root, and any other name
    // relative to this package. The override is therefore also a resource name, not a file-system
    // path.
    try (InputStream propertiesStream = KVStoreConfiguration.class.getResourceAsStream(path)) {
      // A null stream means the resource does not exist, and the result is an empty Properties.
      if (propertiesStream == null) {
        LOG.warn(FILE_NOT_FOUND, path);
        return kvProperties;
      }
      kvProperties.load(propertiesStream);
    } catch (IOException e) {
      // This catches failures from both load and the stream's close.
      LOG.warn(
          FILE_NOT_FOUND, path, e);
    }
    return kvProperties;
  }

  private static Optional<String> getKvStorePropertiesPathOverride() {
    return Optional.ofNullable(System.getenv(KV_STORE_PROPERTIES_PATH_OVERRIDE));
  }
}
