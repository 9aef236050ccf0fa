package com.nokia.mid.sound;

/**
 * Stand-in for Nokia's UI API Sound, which no registry serves. A tone player is a device: this one
 * keeps the tone it was given and counts the plays, and makes no sound.
 */
public class Sound {
   private byte[] toneData;
   private int frequency;
   private long duration;
   private int gain;
   private int plays;

   public Sound(int frequency, long duration) {
      init(frequency, duration);
   }

   public void init(byte[] data, int type) {
      toneData = data;
      frequency = 0;
   }

   public void init(int frequency, long duration) {
      this.frequency = frequency;
      this.duration = duration;
      toneData = null;
   }

   /**
    * Only counts; Nokia's Sound plays the tone.
    */
   public void play(int loop) {
      plays++;
   }

   public void setGain(int gain) {
      this.gain = gain;
   }
}
