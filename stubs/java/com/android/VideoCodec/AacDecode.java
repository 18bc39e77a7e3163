// Stand-in for the native AAC audio decoder (com.android.VideoCodec.AacDecode), which cannot be
// had. The stand-in stream carries no audio, so there is no decoder to free.
package com.android.VideoCodec;

public class AacDecode {
    public static void audioDecodeDeAlloc() {
    }
}
