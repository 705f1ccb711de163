/*
 * Lists scan filter options; its only constant is OMIT_IF_FOUND.
 */
package com.talsatra.kv.model;

public enum ScanFilter {
    OMIT_IF_FOUND
}
