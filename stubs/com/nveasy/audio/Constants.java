// Stand-in for the NvEasy recorder SDK's audio constants (com.nveasy.audio), which no registry here
// serves.
package com.nveasy.audio;

public class Constants {

    public enum Channels {
        mono(1),
        stereo(2);

        public final int value;

        Channels(int value) {
            this.value = value;
        }
    }
}
