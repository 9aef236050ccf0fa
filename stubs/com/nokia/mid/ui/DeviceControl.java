package com.nokia.mid.ui;

/**
 * Stand-in for Nokia's UI API DeviceControl, which no registry serves. The vibrator is a device:
 * this one is always available and only keeps the last request.
 */
public class DeviceControl {
   private static int vibraFrequency;
   private static long vibraDuration;

   /**
    * Only records; Nokia's vibrates the device.
    */
   public static void startVibra(int frequency, long duration) {
      vibraFrequency = frequency;
      vibraDuration = duration;
   }
}
