/*
 * Reports whether the device is moving by reading ActivityDetectionUtil's static isMoving flag.
 */
package com.fendatro.smartconnect.location;

import app.device.state.ActivityDetectionUtil;

public class SMCMotionManager {

    public static boolean isMoving() {
        return ActivityDetectionUtil.isMoving;
    }
}
