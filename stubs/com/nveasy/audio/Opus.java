// Stand-in for the NvEasy recorder SDK's Opus decoder (com.nveasy.audio), which no registry here
// serves. It hands each frame on to concentus, one mono decoder a sample rate, so that the frames
// of a recording decode in sequence.
package com.nveasy.audio;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Opus {
    private static final Map<Integer, OpusDecoder> decoders = new HashMap<>();

    /** One Opus packet to 16-bit little-endian mono PCM at sampleRate; null when it does not decode. */
    public static synchronized byte[] decode(byte[] packet, int sampleRate) {
        try {
            OpusDecoder decoder = decoders.get(sampleRate);
            if (decoder == null) {
                decoder = new OpusDecoder(sampleRate, 1);
                decoders.put(sampleRate, decoder);
            }
            int maxSamples = sampleRate * 120 / 1000;
            byte[] pcm = new byte[maxSamples * 2];
            int samples = decoder.decode(packet, 0, packet.length, pcm, 0, maxSamples, false);
            return Arrays.copyOf(pcm, samples * 2);
        } catch (OpusException e) {
            return null;
        }
    }
}
