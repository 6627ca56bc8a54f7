/*
 * Callback with one success method that receives an untyped result.
 */
package com.talmemex.corrosion.listener;

public interface OnNetCallBackListener {
    void onSuccess(Object data);
}
