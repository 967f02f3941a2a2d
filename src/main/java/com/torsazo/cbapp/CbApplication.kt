/*
 * Application subclass whose onCreate only calls the superclass, adding no startup work.
 */
package com.torsazo.cbapp

import android.app.Application

class CbApplication : Application() {
    override fun onCreate() {
        super.onCreate()
    }
}
