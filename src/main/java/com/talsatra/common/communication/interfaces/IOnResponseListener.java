/*
 * Callback that receives either a request's typed result or its RequestError.
 */
package com.talsatra.common.communication.interfaces;

import com.talsatra.common.communication.errors.RequestError;

public interface IOnResponseListener<T> {

    void onRequestSucceed(T data);

    void onRequestFailed(RequestError error);
}
