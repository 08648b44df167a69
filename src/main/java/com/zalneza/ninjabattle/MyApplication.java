/*
 * Starts the ad SDK holder once, when the application process is created.
 */
package com.zalneza.ninjabattle;

import android.app.Application;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        //初始化穿山甲SDK
        TTAdManagerHolder.init(this);
    }
}
