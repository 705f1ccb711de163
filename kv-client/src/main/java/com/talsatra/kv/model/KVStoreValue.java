/*
 * Tagged union holding at most one of six value kinds, with fieldType naming which one is set.
 * Each Builder setter clears every slot before storing its argument and tag, so the last setter
 * called wins, and a builder with no setter called yields NONE. Typed getters check the tag and
 * throw IllegalStateException on a mismatch. The has methods test the tag without throwing.
 */
package com.talsatra.kv.model;

import java.util.Arrays;
import java.util.Objects;

public final class KVStoreValue {
  private final String stringValue;
  private final byte[] byteValue;
  private final Long longValue;
  private final Double doubleValue;
  private final Boolean booleanValue;
  private final Document documentValue;
  private final FieldType fieldType;

  /**
   * NONE marks a value built with no setter called; every typed getter then throws.
   */
  public enum FieldType {
    STRING,
    BYTES,
    LONG,
    DOUBLE,
    BOOLEAN,
    DOCUMENT,
    NONE
  }

  private KVStoreValue(final Builder builder) {
    this.stringValue = builder.stringValue;
    this.byteValue = builder.byteValue;
    this.longValue = builder.longValue;
    this.doubleValue = builder.doubleValue;
    this.booleanValue = builder.booleanValue;
    this.documentValue = builder.documentValue;
    this.fieldType = builder.fieldType;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Checks the tag first, so reading a LONG value as a string throws rather than returning null.
   */
  public String getStringValue() {
    checkFieldType(FieldType.STRING);
    return stringValue;
  }

  public byte[] getByteValue() {
    checkFieldType(FieldType.BYTES);
    return byteValue;
  }

  public Long getLongValue() {
    checkFieldType(FieldType.LONG);
    return longValue;
  }

  public Double getDoubleValue() {
    checkFieldType(FieldType.DOUBLE);
    return doubleValue;
  }

  public Boolean getBooleanValue() {
    checkFieldType(FieldType.BOOLEAN);
    return booleanValue;
  }

  public Document getDocumentValue() {
    checkFieldType(FieldType.DOCUMENT);
    return documentValue;
  }

  public FieldType getFieldType() {
    return fieldType;
  }

  /**
   * The message names both types, e.g. Field is not set to STRING. Current field type: LONG.
   */
  private void checkFieldType(final FieldType expectedType) {
    if (fieldType != expectedType) {
      throw new IllegalStateException(
          "Field is not set to " + expectedType + ". Current field type: " + fieldType);
    }
  }

  /**
   * These test only the tag, so they return true even when the stored value is null.
   */
  public boolean hasStringValue() {
    return fieldType == FieldType.STRING;
  }

  public boolean hasByteValue() {
    return fieldType == FieldType.BYTES;
  }

  public boolean hasLongValue() {
    return fieldType == FieldType.LONG;
  }

  public boolean hasDoubleValue() {
    return fieldType == FieldType.DOUBLE;
  }

  public boolean hasBooleanValue() {
    return fieldType == FieldType.BOOLEAN;
  }

  public boolean hasDocumentValue() {
    return fieldType == FieldType.DOCUMENT;
  }

  /**
   * Prints only the byte array length, e.g. 3 bytes, not its contents; the label integerValue
   * shows the long slot.
   */
  @Override
  public String toString() {
    return "Value{"
        + "stringValue="
        + stringValue
        + ", byteValue="
        + (byteValue != null ? byteValue.length + " bytes" : null)
        + ", integerValue="
        + longValue
        + ", doubleValue="
        + doubleValue
        + ", booleanValue="
        + booleanValue
        + ", documentValue="
        + documentValue
        + ", fieldType="
        + fieldType
        + '}';
  }

  /**
   * deepEquals compares byte arrays element by element, whereas plain equals would compare array
   * identity.
   */
  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final KVStoreValue value = (KVStoreValue) o;
    return Objects.equals(stringValue, value.stringValue)
        && Objects.deepEquals(byteValue, value.byteValue)
        && Objects.equals(longValue, value.longValue)
        && Objects.equals(doubleValue, value.doubleValue)
        && Objects.equals(booleanValue, value.booleanValue)
        && Objects.equals(documentValue, value.documentValue)
        && fieldType == value.fieldType;
  }

  /**
   * Arrays.hashCode matches the content comparison in equals, so values with equal bytes hash
   * alike.
   */
  @Override
  public int hashCode() {
    return Objects.hash(
        stringValue,
        Arrays.hashCode(byteValue),
        longValue,
        doubleValue,
        booleanValue,
        documentValue,
        fieldType);
  }

  public static class Builder {
    private String stringValue;
    private byte[] byteValue;
    private Long longValue;
    private Double doubleValue;
    private Boolean booleanValue;
    private Document documentValue;
    /**
     * Starts at NONE, so calling build before any setter gives an untyped value.
     */
    private FieldType fieldType = FieldType.NONE;

    /**
     * A null argument still sets the STRING tag, so hasStringValue is true and the getter returns
     * null.
     */
    public Builder setStringValue(final String stringValue) {
      clearFields();
      this.stringValue = stringValue;
      this.fieldType = FieldType.STRING;
      return this;
    }

    public Builder setByteValue(final byte[] byteValue) {
      clearFields();
      this.byteValue = byteValue;
      this.fieldType = FieldType.BYTES;
      return this;
    }

    public Builder setLongValue(final Long longValue) {
      clearFields();
      this.longValue = longValue;
      this.fieldType = FieldType.LONG;
      return this;
    }

    public Builder setDoubleValue(final Double doubleValue) {
      clearFields();
      this.doubleValue = doubleValue;
      this.fieldType = FieldType.DOUBLE;
      return this;
    }

    public Builder setBooleanValue(final Boolean booleanValue) {
      clearFields();
      this.booleanValue = booleanValue;
      this.fieldType = FieldType.BOOLEAN;
      return this;
    }

    public Builder setDocumentValue(final Document documentValue) {
      clearFields();
      this.documentValue = documentValue;
      this.fieldType = FieldType.DOCUMENT;
      return this;
    }

    /**
     * Resets every slot and the tag so no earlier value survives; for example setLongValue(5L)
     * then setStringValue("a") leaves longValue null and the type STRING.
     */
    private void clearFields() {
      this.stringValue = null;
      this.byteValue = null;
      this.longValue = null;
      this.doubleValue = null;
      this.booleanValue = null;
      this.documentValue = null;
      this.fieldType = FieldType.NONE;
    }

    /**
     * Performs no validation, unlike MutationCondition, so a NONE value can be built.
     */
    public KVStoreValue build() {
      return new KVStoreValue(this);
    }
  }
}
