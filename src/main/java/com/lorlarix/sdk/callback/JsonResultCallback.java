package com.lorlarix.sdk.callback;

import com.lorlarix.sdk.bean.JsonBean;

/**
 * Receives a parsed JsonBean result in place of a raw string.
 */
public interface JsonResultCallback {
    void getResult(JsonBean bean);
}
