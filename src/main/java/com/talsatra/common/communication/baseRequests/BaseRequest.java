/*
 * Empty Serializable base type with no fields or behaviour of its own.
 */
package com.talsatra.common.communication.baseRequests;

import java.io.Serializable;

public class BaseRequest implements Serializable {

}
