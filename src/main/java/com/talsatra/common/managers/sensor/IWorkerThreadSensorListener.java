/*
 * Supplies the Handler whose thread should receive a sensor manager's callbacks.
 */
package com.talsatra.common.managers.sensor;

import android.os.Handler;

public interface IWorkerThreadSensorListener {

    Handler getHandler();

}
