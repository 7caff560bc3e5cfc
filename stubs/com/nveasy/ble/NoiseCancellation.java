// Stand-in for the NvEasy recorder SDK's noise cancellation (com.nveasy.ble), which no registry here
// serves. The SDK filters the audio it decodes between processBegin and processEnd; its algorithm
// is not to be had, so the stand-in marks the session and filters nothing.
package com.nveasy.ble;

public class NoiseCancellation {

    public static void processBegin() {
    }

    public static void processEnd() {
    }
}
