/*
 * Stand-in for the native player library libPlayer (the natives of
 * com.android.player.PlayerActivity), which cannot be had. It opens an MP4 recording (one H.264
 * video track, as libRecorder writes them), reports its width, height, frame rate and length from
 * the file's sample tables, and steps through it one sample at a time, handing each frame to the
 * static Java callback PlayerActivity.onReceiveVideoData(byte[]) as stored (NAL units with 4-byte
 * lengths). Seeking goes to the sync sample at or before the second asked for; stopping ends
 * stepping until the next seek or open.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *in;
static int width, height, fps;
static double duration;
static unsigned int timescale, media_duration, delta;
static int count, cur, stopped;
static long long *offsets;
static unsigned int *sizes;
static unsigned char *is_sync;

/* Tables as found in the moov, resolved into per-sample offsets and sync flags after parsing. */
static unsigned char *stsc, *stco, *stss;
static unsigned int stsc_n, stco_n, stss_n;
static int co64;

static unsigned int rd32(const unsigned char *p) {
    return ((unsigned int)p[0] << 24) | ((unsigned int)p[1] << 16) | ((unsigned int)p[2] << 8) | p[3];
}

static unsigned long long rd64(const unsigned char *p) {
    return ((unsigned long long)rd32(p) << 32) | rd32(p + 4);
}

static void reset(void) {
    if (in) fclose(in);
    in = NULL;
    free(offsets); free(sizes); free(is_sync);
    offsets = NULL; sizes = NULL; is_sync = NULL;
    stsc = stco = stss = NULL;
    stsc_n = stco_n = stss_n = 0;
    co64 = 0;
    width = height = fps = 0;
    duration = 0;
    timescale = media_duration = delta = 0;
    count = cur = stopped = 0;
}

/* Walks the boxes in [p, p+n); descends into containers, reads the tables it needs. */
static int parse(unsigned char *p, unsigned int n) {
    unsigned int i = 0;
    while (i + 8 <= n) {
        unsigned int size = rd32(p + i), body;
        const char *t = (const char *)p + i + 4;
        unsigned char *b = p + i + 8;
        if (size < 8 || size > n - i)
            return -1;
        body = size - 8;
        if (!memcmp(t, "moov", 4) || !memcmp(t, "trak", 4) || !memcmp(t, "mdia", 4)
                || !memcmp(t, "minf", 4) || !memcmp(t, "stbl", 4)) {
            if (parse(b, body)) return -1;
        } else if (!memcmp(t, "mdhd", 4) && body >= 24) {
            if (b[0] == 1 && body >= 36) { timescale = rd32(b + 20); media_duration = (unsigned int)rd64(b + 24); }
            else { timescale = rd32(b + 12); media_duration = rd32(b + 16); }
        } else if (!memcmp(t, "stsd", 4) && body >= 8 + 36) {
            width = (b[8 + 32] << 8) | b[8 + 33];
            height = (b[8 + 34] << 8) | b[8 + 35];
        } else if (!memcmp(t, "stts", 4) && body >= 16) {
            delta = rd32(b + 12);
        } else if (!memcmp(t, "stsz", 4) && body >= 12) {
            unsigned int fixed = rd32(b + 4), k;
            count = rd32(b + 8);
            if (fixed == 0 && body < 12 + 4ULL * count) return -1;
            sizes = calloc(count ? count : 1, sizeof *sizes);
            for (k = 0; k < (unsigned int)count; k++)
                sizes[k] = fixed ? fixed : rd32(b + 12 + 4 * k);
        } else if (!memcmp(t, "stss", 4) && body >= 8) {
            stss_n = rd32(b + 4);
            if (body < 8 + 4ULL * stss_n) return -1;
            stss = b + 8;
        } else if (!memcmp(t, "stsc", 4) && body >= 8) {
            stsc_n = rd32(b + 4);
            if (body < 8 + 12ULL * stsc_n) return -1;
            stsc = b + 8;
        } else if ((!memcmp(t, "stco", 4) || !memcmp(t, "co64", 4)) && body >= 8) {
            co64 = !memcmp(t, "co64", 4);
            stco_n = rd32(b + 4);
            if (body < 8 + (co64 ? 8ULL : 4ULL) * stco_n) return -1;
            stco = b + 8;
        }
        i += size;
    }
    return 0;
}

/* Turns the chunk tables into an offset per sample and the sync table into a flag per sample. */
static int resolve(void) {
    unsigned int chunk, e = 0, s = 0, k;
    if (!count || !stsc_n || !stco_n || !timescale || !delta)
        return -1;
    offsets = calloc(count, sizeof *offsets);
    for (chunk = 0; chunk < stco_n && s < (unsigned int)count; chunk++) {
        unsigned int per;
        long long off = co64 ? (long long)rd64(stco + 8 * chunk) : rd32(stco + 4 * chunk);
        while (e + 1 < stsc_n && rd32(stsc + 12 * (e + 1)) <= chunk + 1)
            e++;
        per = rd32(stsc + 12 * e + 4);
        for (k = 0; k < per && s < (unsigned int)count; k++, s++) {
            offsets[s] = off;
            off += sizes[s];
        }
    }
    if (s < (unsigned int)count)
        return -1;
    is_sync = calloc(count, 1);
    if (stss) {
        for (k = 0; k < stss_n; k++) {
            unsigned int idx = rd32(stss + 4 * k);
            if (idx >= 1 && idx <= (unsigned int)count) is_sync[idx - 1] = 1;
        }
    } else {
        memset(is_sync, 1, count); /* no sync table: every sample is a sync sample */
    }
    fps = (int)((timescale + delta / 2) / delta);
    duration = (double)media_duration / timescale;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_android_player_PlayerActivity_decodeinit4(JNIEnv *env, jclass cls,
        jstring path, jint fileType) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    unsigned char head[16], *moov = NULL;
    unsigned long long pos = 0, size;
    int result = -1;
    pthread_mutex_lock(&lock);
    reset();
    in = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    /* top-level boxes: skip to the moov and read it whole */
    while (in && fseek(in, (long)pos, SEEK_SET) == 0 && fread(head, 1, 8, in) == 8) {
        size = rd32(head);
        if (size == 1 && fread(head + 8, 1, 8, in) == 8)
            size = rd64(head + 8);
        if (size < 8)
            break;
        if (!memcmp(head + 4, "moov", 4)) {
            if (size < (64u << 20) && fseek(in, (long)pos, SEEK_SET) == 0) {
                moov = malloc(size);
                if (fread(moov, 1, size, in) == size && parse(moov, (unsigned int)size) == 0 && resolve() == 0)
                    result = 0;
            }
            break;
        }
        pos += size;
    }
    free(moov);
    stsc = stco = stss = NULL;
    if (result != 0)
        reset();
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jint JNICALL Java_com_android_player_PlayerActivity_getWidth4(JNIEnv *env, jclass cls) { return width; }

JNIEXPORT jint JNICALL Java_com_android_player_PlayerActivity_getHeigth4(JNIEnv *env, jclass cls) { return height; }

JNIEXPORT jint JNICALL Java_com_android_player_PlayerActivity_getFrameRate(JNIEnv *env, jclass cls) { return fps; }

JNIEXPORT jdouble JNICALL Java_com_android_player_PlayerActivity_duration4(JNIEnv *env, jclass cls) { return duration; }

JNIEXPORT jint JNICALL Java_com_android_player_PlayerActivity_currentTime4(JNIEnv *env, jclass cls) {
    int t;
    pthread_mutex_lock(&lock);
    t = fps ? cur / fps : 0;
    pthread_mutex_unlock(&lock);
    return t;
}

JNIEXPORT void JNICALL Java_com_android_player_PlayerActivity_seekTime4(JNIEnv *env, jclass cls, jint second) {
    int target;
    pthread_mutex_lock(&lock);
    if (in) {
        target = second < 0 ? 0 : second * fps;
        if (target > count) target = count;
        while (target > 0 && target < count && !is_sync[target])
            target--;
        cur = target;
        stopped = 0;
    }
    pthread_mutex_unlock(&lock);
}

/* Hands the next frame to onReceiveVideoData; returns 0 when there is none (end, stopped, closed). */
JNIEXPORT jint JNICALL Java_com_android_player_PlayerActivity_stepFrame4(JNIEnv *env, jclass cls) {
    unsigned char *buf = NULL;
    unsigned int size = 0;
    jbyteArray frame;
    jmethodID cb;
    pthread_mutex_lock(&lock);
    if (in && !stopped && cur < count) {
        size = sizes[cur];
        buf = malloc(size ? size : 1);
        if (fseek(in, (long)offsets[cur], SEEK_SET) == 0 && fread(buf, 1, size, in) == size) {
            cur++;
        } else {
            free(buf);
            buf = NULL;
        }
    }
    pthread_mutex_unlock(&lock);
    if (!buf)
        return 0;
    frame = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, frame, 0, size, (const jbyte *)buf);
    free(buf);
    cb = (*env)->GetStaticMethodID(env, cls, "onReceiveVideoData", "([B)V");
    if (cb)
        (*env)->CallStaticVoidMethod(env, cls, cb, frame);
    (*env)->DeleteLocalRef(env, frame);
    return 1;
}

JNIEXPORT void JNICALL Java_com_android_player_PlayerActivity_stopStepFrame4(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    stopped = 1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_android_player_PlayerActivity_decodeClose4(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    reset();
    pthread_mutex_unlock(&lock);
}
