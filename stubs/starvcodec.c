/*
 * starvcodec.c - stand-in for the app's own native decoder library (libstarvcodec).
 *
 * The original library was built on FFmpeg and SoundTouch. This replacement decodes audio files
 * with libsndfile (WAV, FLAC, Ogg, MP3, ...) and changes tempo and pitch with SoundTouch's C API.
 * It serves com.cyletra.starmp.StarMP (create/open/cmd/decFrame/close/...) and StarEQ.emd.
 * Audio only: no video, and no network streams (http:// fails to open).
 *
 * Threads: cmd() and emd() come from the main thread, decFrame() from StarMP's producer thread.
 * All shared state is in one context guarded by one mutex, which is never held while calling
 * back into Java or while sleeping.
 *
 * Build: gcc -shared -fPIC -O2 -Wall -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o libstarvcodec.so starvcodec.c -lsndfile -lSoundTouchDll
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <sndfile.h>
#include <SoundTouchDLL.h>
#if defined(__x86_64__) || defined(__i386__)
#include <xmmintrin.h>
#endif

/* StarMP.cmd codes */
enum {
    CMD_PLAY = 2, CMD_SEEKTO = 10, CMD_GETPOS = 11, CMD_DURATION = 12,
    CMD_VIDEOSUPPORT = 201, CMD_VWIDTH = 210, CMD_VHEIGHT = 211,
    CMD_SAMPLERATE = 501, CMD_CHANNEL = 502, CMD_SAMPLESIZE = 503
};
/* StarEQ.emd codes */
enum { EMD_SET_SPEED = 2000002, EMD_SET_PITCH = 2000012 };
/* OnCodecEvent code for a PCM frame */
enum { EVT_PCM = 100 };

#define CHUNK_FRAMES 2048       /* source frames decoded per decFrame call */
#define MAX_LAG_SEC  0.25       /* when further behind real time, restart the clock, don't burst */
#define SLEEP_SLICE  0.02       /* sleep in short slices so seeks and closes are noticed */

static struct {
    pthread_mutex_t lock;
    jobject self;               /* global ref to the StarMP object */
    jmethodID on_event;         /* StarMP.OnCodecEvent(III[B)V */

    SNDFILE *sf;                /* open file, or NULL */
    int rate, file_ch, ch;      /* sample rate, channels in the file, channels delivered (1 or 2) */
    sf_count_t frames;          /* length in frames, or -1 if unknown */
    int hint_ms;                /* duration hint from open(), used when the length is unknown */
    sf_count_t read_pos;        /* next frame libsndfile returns */
    sf_count_t pos;             /* source frame reached by the last delivered PCM */
    unsigned gen;               /* bumped by open/seek/close: ends a pacing wait for the old spot */
    short *in;                  /* CHUNK_FRAMES * file_ch samples */
    short *out;                 /* SoundTouch output */
    size_t out_cap;             /* in samples */

    HANDLE st;                  /* SoundTouch instance, kept across files */
    int tempo, pitch;           /* requested through StarEQ.emd (percent, semitones) */
    int st_tempo, st_pitch;     /* values SoundTouch currently runs with */
    int st_on, st_flushed;      /* PCM goes through SoundTouch; end of stream was flushed */

    int clock_on;               /* real-time pacing: source frame clock_pos0 was due at clock_t0 */
    double clock_t0, speed;
    sf_count_t clock_pos0;
} g = { .lock = PTHREAD_MUTEX_INITIALIZER, .speed = 1.0 };

static double now_sec(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static void sleep_sec(double s)
{
    struct timespec ts = { (time_t)s, (long)((s - (time_t)s) * 1e9) };
    nanosleep(&ts, NULL);
}

static int clamp(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }

static int frames_to_ms(sf_count_t f) { return g.rate > 0 ? (int)(f * 1000 / g.rate) : 0; }

/* The following helpers expect g.lock to be held. */

/* Start measuring real time again from the current position (play, seek, speed change). */
static void clock_restart(void)
{
    g.clock_on = 1;
    g.clock_t0 = now_sec();
    g.clock_pos0 = g.pos;
}

/* Hand the requested tempo and pitch to SoundTouch; playing speed follows the tempo. */
static void apply_tempo_pitch(void)
{
    soundtouch_setTempoChange(g.st, (float)g.tempo);
    soundtouch_setPitchSemiTones(g.st, (float)g.pitch);
    g.st_tempo = g.tempo;
    g.st_pitch = g.pitch;
    g.st_on = g.tempo != 0 || g.pitch != 0;
    g.speed = 1.0 + g.tempo / 100.0;
}

/* Called before each chunk: picks up changes made through emd since the last one. */
static void sync_tempo_pitch(void)
{
    if (g.tempo == g.st_tempo && g.pitch == g.st_pitch)
        return;
    if (g.st_on && g.tempo == 0 && g.pitch == 0) {
        /* Leaving SoundTouch: re-read from the file what it still held, rather than skip it. */
        if (sf_seek(g.sf, g.pos, SEEK_SET) >= 0)
            g.read_pos = g.pos;
        soundtouch_clear(g.st);
        g.st_flushed = 0;
    }
    apply_tempo_pitch();
    clock_restart();
}

/* Make room for 'frames' frames of SoundTouch output. */
static int reserve_out(size_t frames)
{
    size_t need = frames * g.ch;
    if (need > g.out_cap) {
        short *p = realloc(g.out, need * sizeof *p);
        if (!p)
            return 0;
        g.out = p;
        g.out_cap = need;
    }
    return 1;
}

/* Collect everything SoundTouch has ready into g.out; returns the number of frames. */
static sf_count_t receive_soundtouch(void)
{
    sf_count_t n = 0;
    while (reserve_out(n + CHUNK_FRAMES)) {
        unsigned got = soundtouch_receiveSamples_i16(g.st, g.out + n * g.ch, CHUNK_FRAMES);
        if (got == 0)
            break;
        n += got;
    }
    return n;
}

static void close_file(void)
{
    if (g.sf)
        sf_close(g.sf);
    g.sf = NULL;
    free(g.in);
    g.in = NULL;
    g.pos = g.read_pos = 0;
    g.clock_on = 0;
    g.gen++;
    if (g.st)
        soundtouch_clear(g.st);
}

/* Debian's libSoundTouch is built with fast-math: loading it turns on flush-to-zero and
 * denormals-are-zero for the loading (Java) thread. Put Java's floating-point mode back. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void)vm; (void)reserved;
#if defined(__x86_64__) || defined(__i386__)
    _mm_setcsr(_mm_getcsr() & ~(_MM_FLUSH_ZERO_ON | 0x0040 /* DAZ */));
#endif
    return JNI_VERSION_1_6;
}

/* ---- StarMP natives ---- */

JNIEXPORT void JNICALL
Java_com_cyletra_starmp_StarMP_create(JNIEnv *env, jobject thiz, jint session)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID mid = (*env)->GetMethodID(env, cls, "OnCodecEvent", "(III[B)V");
    jobject ref, old;

    (void)session;
    if (!mid)
        return;                 /* NoSuchMethodError is pending */
    ref = (*env)->NewGlobalRef(env, thiz);

    pthread_mutex_lock(&g.lock);
    old = g.self;
    g.self = ref;
    g.on_event = mid;
    if (!g.st)
        g.st = soundtouch_createInstance();
    pthread_mutex_unlock(&g.lock);

    if (old)
        (*env)->DeleteGlobalRef(env, old);
}

JNIEXPORT jint JNICALL
Java_com_cyletra_starmp_StarMP_open(JNIEnv *env, jobject thiz, jstring url, jint codec,
                                    jint offset, jint rate, jint channel, jint bitrate, jint sound)
{
    /* codec/offset/rate/channel/bitrate were hints for FFmpeg; libsndfile reads the header. */
    SF_INFO info;
    SNDFILE *sf = NULL;
    short *in;
    const char *path;

    (void)thiz; (void)codec; (void)offset; (void)rate; (void)channel; (void)bitrate;
    if (!url || !(path = (*env)->GetStringUTFChars(env, url, NULL)))
        return -1;
    memset(&info, 0, sizeof info);
    if (!strstr(path, "://"))
        sf = sf_open(path, SFM_READ, &info);
    (*env)->ReleaseStringUTFChars(env, url, path);
    if (!sf)
        return -1;
    if (info.channels < 1 || info.samplerate < 1
            || !(in = malloc(sizeof *in * CHUNK_FRAMES * info.channels))) {
        sf_close(sf);
        return -1;
    }

    pthread_mutex_lock(&g.lock);
    close_file();
    g.sf = sf;
    g.in = in;
    g.rate = info.samplerate;
    g.file_ch = info.channels;
    g.ch = info.channels > 2 ? 2 : info.channels;   /* StarMP only knows mono and stereo */
    g.frames = info.frames > 0 && info.frames < SF_COUNT_MAX ? info.frames : -1;
    g.hint_ms = sound > 0 ? sound : 0;
    if (!g.st)
        g.st = soundtouch_createInstance();
    soundtouch_setSampleRate(g.st, g.rate);
    soundtouch_setChannels(g.st, g.ch);
    soundtouch_clear(g.st);
    apply_tempo_pitch();
    g.st_flushed = 0;
    int dur = g.frames >= 0 ? frames_to_ms(g.frames) : g.hint_ms;
    pthread_mutex_unlock(&g.lock);
    return dur;
}

JNIEXPORT jint JNICALL
Java_com_cyletra_starmp_StarMP_cmd(JNIEnv *env, jobject thiz, jint cmd, jint param)
{
    jint ret = 0;
    (void)env; (void)thiz;

    pthread_mutex_lock(&g.lock);
    switch (cmd) {
    case CMD_SAMPLERATE:    /* sane defaults without a file, StarMP divides by these */
        ret = g.sf ? g.rate : 44100;
        break;
    case CMD_CHANNEL:
        ret = g.sf ? g.ch : 2;
        break;
    case CMD_SAMPLESIZE:    /* anything but 1 means 16-bit */
        ret = 2;
        break;
    case CMD_VIDEOSUPPORT: case CMD_VWIDTH: case CMD_VHEIGHT:
        ret = 0;
        break;
    case CMD_PLAY:
        clock_restart();
        break;
    case CMD_SEEKTO:
        if (g.sf) {
            sf_count_t f = (sf_count_t)(param < 0 ? 0 : param) * g.rate / 1000;
            if (g.frames >= 0 && f > g.frames)
                f = g.frames;
            if (sf_seek(g.sf, f, SEEK_SET) >= 0)
                g.pos = g.read_pos = f;
            soundtouch_clear(g.st);
            g.st_flushed = 0;
            g.gen++;
            clock_restart();
        }
        break;
    case CMD_GETPOS:
        ret = g.sf ? frames_to_ms(g.pos) : 0;
        break;
    case CMD_DURATION:
        ret = !g.sf ? 0 : g.frames >= 0 ? frames_to_ms(g.frames) : g.hint_ms;
        break;
    }
    pthread_mutex_unlock(&g.lock);
    return ret;
}

/* Sleep until the source position reached is due in wall-clock time at the playing speed. */
static void keep_pace(unsigned gen)
{
    for (;;) {
        double wait = 0;
        pthread_mutex_lock(&g.lock);
        if (g.sf && g.gen == gen && g.clock_on) {
            wait = g.clock_t0 + (g.pos - g.clock_pos0) / (g.rate * g.speed) - now_sec();
            if (wait < -MAX_LAG_SEC)
                clock_restart();
        }
        pthread_mutex_unlock(&g.lock);
        if (wait <= 0)
            return;
        sleep_sec(wait < SLEEP_SLICE ? wait : SLEEP_SLICE);
    }
}

JNIEXPORT jint JNICALL
Java_com_cyletra_starmp_StarMP_decFrame(JNIEnv *env, jobject thiz, jint handle, jshortArray pcm)
{
    sf_count_t got, n = 0, i;
    unsigned char *bytes = NULL;
    jsize len = 0;
    jobject self;
    jmethodID mid;
    unsigned gen;
    (void)thiz; (void)handle; (void)pcm;   /* PCM goes back through OnCodecEvent */

    pthread_mutex_lock(&g.lock);
    if (!g.sf) {
        pthread_mutex_unlock(&g.lock);
        return -1;
    }
    if (!g.clock_on)
        clock_restart();
    sync_tempo_pitch();

    got = sf_readf_short(g.sf, g.in, CHUNK_FRAMES);
    if (got < 0)
        got = 0;
    if (g.file_ch > g.ch)       /* keep the first two channels of a multi-channel file */
        for (i = 0; i < got; i++)
            memmove(g.in + i * g.ch, g.in + i * g.file_ch, sizeof *g.in * g.ch);
    g.read_pos += got;

    const short *src = g.in;
    if (!g.st_on) {
        n = got;
        g.pos = g.read_pos;
    } else {
        if (got > 0)
            soundtouch_putSamples_i16(g.st, g.in, (unsigned)got);
        else if (!g.st_flushed) {
            soundtouch_flush(g.st);
            g.st_flushed = 1;
        }
        n = receive_soundtouch();
        src = g.out;
        /* what SoundTouch still holds unprocessed has not been delivered yet */
        g.pos = g.read_pos;
        if (!g.st_flushed)
            g.pos -= (sf_count_t)soundtouch_numUnprocessedSamples(g.st);
        if (g.pos < 0)
            g.pos = 0;
    }
    if (got == 0 && n == 0) {   /* end of stream (or a read error) */
        pthread_mutex_unlock(&g.lock);
        return -1;
    }
    if (n > 0 && (bytes = malloc((size_t)n * g.ch * 2))) {
        len = (jsize)(n * g.ch * 2);
        for (i = 0; i < n * g.ch; i++) {    /* 16-bit little-endian, as AudioTrack wants */
            bytes[2 * i] = (unsigned char)(src[i] & 0xff);
            bytes[2 * i + 1] = (unsigned char)((unsigned short)src[i] >> 8);
        }
    }
    gen = g.gen;
    self = g.self;
    mid = g.on_event;
    pthread_mutex_unlock(&g.lock);

    if (bytes && self) {
        jbyteArray arr = (*env)->NewByteArray(env, len);
        if (arr) {
            (*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *)bytes);
            (*env)->CallVoidMethod(env, self, mid, EVT_PCM, 0, 0, arr);
            (*env)->DeleteLocalRef(env, arr);
        }
    }
    free(bytes);
    if ((*env)->ExceptionCheck(env))
        return -1;
    keep_pace(gen);
    return (jint)n;
}

JNIEXPORT void JNICALL
Java_com_cyletra_starmp_StarMP_close(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    pthread_mutex_lock(&g.lock);
    close_file();               /* the context stays for the next open */
    pthread_mutex_unlock(&g.lock);
}

JNIEXPORT void JNICALL
Java_com_cyletra_starmp_StarMP_destory(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
}

JNIEXPORT jint JNICALL
Java_com_cyletra_starmp_StarMP_decThread(JNIEnv *env, jobject thiz, jint handle)
{
    (void)env; (void)thiz; (void)handle;
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_cyletra_starmp_StarMP_getVFrame(JNIEnv *env, jobject thiz, jobject bitmap)
{
    (void)env; (void)thiz; (void)bitmap;
    return 0;                   /* no video */
}

/* ---- StarEQ native: process-wide tempo (percent) and pitch (semitones) ---- */

JNIEXPORT jint JNICALL
Java_com_cyletra_starmp_StarEQ_emd(JNIEnv *env, jobject thiz, jint cmd, jint v1, jint v2,
                                   jintArray ai, jbyteArray ab)
{
    (void)env; (void)thiz; (void)v2; (void)ai; (void)ab;
    pthread_mutex_lock(&g.lock);
    if (cmd == EMD_SET_SPEED)
        g.tempo = clamp(v1, -50, 100);
    else if (cmd == EMD_SET_PITCH)
        g.pitch = clamp(v1, -12, 12);
    pthread_mutex_unlock(&g.lock);
    return 0;
}
