/*
 * Overrides nothing, so every callback keeps BluetoothGattCallback's empty default behaviour.
 */
package com.torsazo.ticdevice.adapter

import android.bluetooth.BluetoothGattCallback

class TempGattCallback : BluetoothGattCallback()
