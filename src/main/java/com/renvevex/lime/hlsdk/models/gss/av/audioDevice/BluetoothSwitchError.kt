/*
 * Empty EventBus event posted when a requested Bluetooth route did not take effect.
 */
package com.renvevex.lime.hlsdk.models.gss.av.audioDevice

class BluetoothSwitchError
