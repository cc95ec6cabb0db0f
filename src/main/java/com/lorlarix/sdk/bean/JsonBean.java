package com.lorlarix.sdk.bean;

/**
 * Parsed JSON result handed to a JsonResultCallback.
 */
public class JsonBean {
}
