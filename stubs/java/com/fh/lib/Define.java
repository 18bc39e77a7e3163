// Stand-in for the FH camera SDK's Define (com.fh.lib.Define), which cannot be had: the SDK's
// value holders the app creates.
package com.fh.lib;

public class Define {
    public class VideoEncode {
    }

    /** Start and stop of the recording being played, in microseconds. */
    public class PBRecTime {
        public long pbStartTime;
        public long pbStopTime;
    }
}
