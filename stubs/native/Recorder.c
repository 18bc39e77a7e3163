/*
 * Stand-in for the native recorder library libRecorder (the natives of
 * com.android.VideoCodec.H264Decoder), which cannot be had. It writes the H.264 frames it is given
 * into an MP4 file: each frame (one access unit with start codes) becomes one sample whose NAL
 * units carry 4-byte lengths instead of start codes, all in one mdat; closeRecoder writes the moov
 * (avcC from the SPS/PPS given to setH264Header, one sample per frame at the frame rate given to
 * initRecoder, I frames as sync samples). Only the MP4 type is written; AVI is not.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define TYPE_MP4 2
#define TIMESCALE 90000

static FILE *out;
static int width, height, fps, type;
static unsigned char sps[256], pps[256];
static int sps_len, pps_len;
static long mdat_start;
static unsigned int *sizes;
static unsigned int *syncs;
static int count, sync_count, capacity;

static void be32(unsigned char *p, unsigned int v) {
    p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

static void put32(unsigned int v) {
    unsigned char b[4];
    be32(b, v);
    fwrite(b, 1, 4, out);
}

static void put16(unsigned int v) {
    fputc((v >> 8) & 0xff, out);
    fputc(v & 0xff, out);
}

static void put8(unsigned int v) { fputc(v & 0xff, out); }

static void putn(int n, int v) { while (n-- > 0) fputc(v, out); }

/* Opens a box: writes a placeholder size and the type; box_end patches the size. */
static long box_start(const char *t) {
    long at = ftell(out);
    put32(0);
    fwrite(t, 1, 4, out);
    return at;
}

static void box_end(long at) {
    long end = ftell(out);
    fseek(out, at, SEEK_SET);
    put32((unsigned int)(end - at));
    fseek(out, end, SEEK_SET);
}

static void full(const char *t, int version_flags, long *at) {
    *at = box_start(t);
    put32(version_flags);
}

/* Finds the next start code (00 00 01, or 00 00 00 01) at or after i; returns its offset or n. */
static int next_start(const unsigned char *d, int i, int n, int *code_len) {
    for (; i + 3 <= n; i++) {
        if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) { *code_len = 3; return i; }
        if (i + 4 <= n && d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 0 && d[i + 3] == 1) { *code_len = 4; return i; }
    }
    *code_len = 0;
    return n;
}

static void free_tables(void) {
    free(sizes);
    free(syncs);
    sizes = syncs = NULL;
    count = sync_count = capacity = 0;
}

JNIEXPORT jint JNICALL Java_com_android_VideoCodec_H264Decoder_setH264Header(JNIEnv *env, jclass cls,
        jbyteArray spspps, jint length, jint recType) {
    jbyte *d = (*env)->GetByteArrayElements(env, spspps, NULL);
    const unsigned char *p = (const unsigned char *)d;
    int n = length, code, i = next_start(p, 0, n, &code);
    type = recType;
    sps_len = pps_len = 0;
    while (i < n) {
        int begin = i + code, c2, end = next_start(p, begin, n, &c2), len = end - begin;
        if (len > 0 && len <= 256) {
            if ((p[begin] & 0x1f) == 7) { memcpy(sps, p + begin, len); sps_len = len; }
            else if ((p[begin] & 0x1f) == 8) { memcpy(pps, p + begin, len); pps_len = len; }
        }
        i = end;
        code = c2;
    }
    (*env)->ReleaseByteArrayElements(env, spspps, d, JNI_ABORT);
    return (type == TYPE_MP4 && sps_len >= 4 && pps_len > 0) ? 0 : -1;
}

JNIEXPORT jboolean JNICALL Java_com_android_VideoCodec_H264Decoder_initRecoder(JNIEnv *env, jclass cls,
        jstring filename, jint w, jint h, jint rate) {
    const char *name;
    if (out) { fclose(out); out = NULL; }
    free_tables();
    if (type != TYPE_MP4 || rate <= 0)
        return JNI_FALSE;
    name = (*env)->GetStringUTFChars(env, filename, NULL);
    out = fopen(name, "wb+");
    (*env)->ReleaseStringUTFChars(env, filename, name);
    if (!out)
        return JNI_FALSE;
    width = w; height = h; fps = rate;
    {
        long ftyp = box_start("ftyp");
        fwrite("isom", 1, 4, out);
        put32(512);
        fwrite("isomiso2avc1mp41", 1, 16, out);
        box_end(ftyp);
    }
    mdat_start = box_start("mdat");
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_android_VideoCodec_H264Decoder_recordVideo(JNIEnv *env, jclass cls,
        jbyteArray data, jint length, jint iflag, jint frameCount) {
    jbyte *d;
    const unsigned char *p;
    int code, i, written = 0;
    if (!out || length <= 0)
        return;
    d = (*env)->GetByteArrayElements(env, data, NULL);
    p = (const unsigned char *)d;
    i = next_start(p, 0, length, &code);
    while (i < length) {
        int begin = i + code, c2, end = next_start(p, begin, length, &c2);
        if (end > begin) {
            put32((unsigned int)(end - begin));
            fwrite(p + begin, 1, end - begin, out);
            written += 4 + end - begin;
        }
        i = end;
        code = c2;
    }
    (*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
    if (written == 0)
        return;
    if (count == capacity) {
        capacity = capacity ? capacity * 2 : 256;
        sizes = realloc(sizes, capacity * sizeof *sizes);
        syncs = realloc(syncs, capacity * sizeof *syncs);
    }
    sizes[count++] = written;
    if (iflag)
        syncs[sync_count++] = count;
}

/* Ends the mdat and writes the moov. */
JNIEXPORT jboolean JNICALL Java_com_android_VideoCodec_H264Decoder_closeRecoder(JNIEnv *env, jclass cls) {
    unsigned int delta, duration_ms, i;
    long moov, trak, mdia, minf, stbl, b, b2, b3;
    static const unsigned int matrix[9] = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
    if (!out)
        return JNI_FALSE;
    box_end(mdat_start);
    delta = TIMESCALE / fps;
    duration_ms = (unsigned int)((unsigned long long)count * 1000 / fps);

    moov = box_start("moov");
    full("mvhd", 0, &b);
    put32(0); put32(0); put32(1000); put32(duration_ms);
    put32(0x10000); put16(0x100); putn(10, 0);
    for (i = 0; i < 9; i++) put32(matrix[i]);
    putn(24, 0); put32(2);
    box_end(b);

    trak = box_start("trak");
    full("tkhd", 3, &b);
    put32(0); put32(0); put32(1); put32(0); put32(duration_ms);
    putn(8, 0); put16(0); put16(0); put16(0); put16(0);
    for (i = 0; i < 9; i++) put32(matrix[i]);
    put32(width << 16); put32(height << 16);
    box_end(b);

    mdia = box_start("mdia");
    full("mdhd", 0, &b);
    put32(0); put32(0); put32(TIMESCALE); put32(count * delta);
    put16(0x55c4); put16(0);
    box_end(b);
    full("hdlr", 0, &b);
    put32(0); fwrite("vide", 1, 4, out); putn(12, 0); fwrite("VideoHandler", 1, 13, out);
    box_end(b);

    minf = box_start("minf");
    full("vmhd", 1, &b);
    putn(8, 0);
    box_end(b);
    b = box_start("dinf");
    full("dref", 0, &b2);
    put32(1);
    full("url ", 1, &b3);
    box_end(b3);
    box_end(b2);
    box_end(b);

    stbl = box_start("stbl");
    full("stsd", 0, &b);
    put32(1);
    b2 = box_start("avc1");
    putn(6, 0); put16(1); putn(16, 0);
    put16(width); put16(height);
    put32(0x480000); put32(0x480000); put32(0); put16(1);
    putn(32, 0); put16(0x18); put16(0xffff);
    b3 = box_start("avcC");
    put8(1);
    put8(sps_len > 3 ? sps[1] : 0); put8(sps_len > 3 ? sps[2] : 0); put8(sps_len > 3 ? sps[3] : 0);
    put8(0xff); put8(0xe1);
    put16(sps_len); fwrite(sps, 1, sps_len, out);
    put8(1); put16(pps_len); fwrite(pps, 1, pps_len, out);
    box_end(b3);
    box_end(b2);
    box_end(b);

    full("stts", 0, &b);
    put32(1); put32(count); put32(delta);
    box_end(b);
    full("stss", 0, &b);
    put32(sync_count);
    for (i = 0; i < (unsigned int)sync_count; i++) put32(syncs[i]);
    box_end(b);
    full("stsc", 0, &b);
    put32(1); put32(1); put32(count); put32(1);
    box_end(b);
    full("stsz", 0, &b);
    put32(0); put32(count);
    for (i = 0; i < (unsigned int)count; i++) put32(sizes[i]);
    box_end(b);
    full("stco", 0, &b);
    put32(1); put32((unsigned int)(mdat_start + 8));
    box_end(b);

    box_end(stbl);
    box_end(minf);
    box_end(mdia);
    box_end(trak);
    box_end(moov);
    fclose(out);
    out = NULL;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_android_VideoCodec_H264Decoder_closeVideoRecorder(JNIEnv *env, jclass cls) {
    if (out) { fclose(out); out = NULL; }
    free_tables();
    return JNI_TRUE;
}
