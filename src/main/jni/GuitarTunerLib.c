/*
 * GuitarTunerLib: the tuner's pitch analysis, called by FreqAnalyser through JNI.
 * A handle is a pointer to one Tuner. getFreq analyses one packet of samples; the getters read
 * what it left. Time is counted in packets (packet length / sampling rate), not by the clock.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define MAX_STRINGS 16
#define NB_BUCKETS 11
#define MIDDLE 5          /* the bucket centred on the goal */
#define MIP 5             /* the high E string, with settings of its own */
#define MAX_PITCHES 64
#define SILENCE_LEVEL 0.002f
#define YIN_THRESHOLD 0.15f

typedef struct {
    int rate, nsamples;
    /* Settings (setSettings); delays in ms. */
    int pavecDelai[3];       /* [0], [1]: a full bucket empties in this delay at 0 / 15 cents;
                                [2]: packets in a row before another string is taken */
    int pavecDelaiMip[3];    /* [0], [1]: the same drain delays for string 5 */
    int renardDelai[3];      /* [0], [1]: a ghost fades in this delay at 0 / 15 cents;
                                [2]: packets in a row beyond the buckets before an arrow shows */
    int silenceDelayP0[3];   /* the display holds this long after the last pitch, at 0 cents,
                                for the pairs E/A, D/G, B/E */
    int silenceDelayP15[3];  /* the same at 15 cents */
    int billesNb[6];         /* balls that fill a bucket, per string */
    int signalMinPanier;     /* balls in a row before a bucket shows its level */
    int signalMinFleche;     /* packets in a row that must agree before the arrow changes */
    float hysteresePanierP0; /* a ball stays in the last bucket within this many bucket widths of
                                its centre, strings 0..3 */
    float hysteresePanierP15; /* the same for strings 4..5 */
    int activationMip;       /* packets in a row before string 5 is taken */
    int desactivationMip;    /* packets in a row before string 5 is left */
    int limiteCent;          /* bucket width in cents of precision 4 (developer mode) */
    int lonVecteur;          /* pitches averaged for the corrected frequency */
    /* Tuning. */
    int precision, tonality, nstrings;
    float freqs[MAX_STRINGS];
    /* What the last packets left. */
    float avgAmplitude, avg, deviation, ecartCent, silenceMs;
    int kmax, string, candidate, candidateCount;
    float pitches[MAX_PITCHES];
    int npitches, pitchPos;
    float buckets[NB_BUCKETS], ghosts[NB_BUCKETS];
    int shown[NB_BUCKETS];
    int lastBucket, runBucket, runCount;
    int beyondCount, arrow, arrowCandidate, arrowCount;
} Tuner;

static const char *NOTE_NAMES[] = { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B" };

static float goal(const Tuner *t, int s) {
    return t->freqs[s] * powf(2.f, (t->tonality - 2) / 12.f);
}

static float cents(float freq, float reference) {
    return 1200.f * log2f(freq / reference);
}

/* A delay that goes from at0 at 0 cents to at15 at 15 cents and beyond. */
static float delayAt(int at0, int at15, float cent) {
    return at0 + (at15 - at0) * fminf(fabsf(cent), 15.f) / 15.f;
}

static float bucketWidth(const Tuner *t) {
    static const float widths[] = { 10, 5, 2, 1 };
    return t->precision >= 0 && t->precision < 4 ? widths[t->precision] : t->limiteCent;
}

static void resetDisplay(Tuner *t) {
    memset(t->buckets, 0, sizeof t->buckets);
    memset(t->ghosts, 0, sizeof t->ghosts);
    memset(t->shown, 0, sizeof t->shown);
    t->string = t->candidate = t->lastBucket = t->runBucket = -1;
    t->candidateCount = t->runCount = t->npitches = t->pitchPos = 0;
    t->beyondCount = t->arrow = t->arrowCandidate = t->arrowCount = 0;
    t->avg = t->deviation = t->silenceMs = 0;
    t->ecartCent = 1000;
}

/* Pitch by the cumulative mean normalised difference function over the lags of 60..1000 Hz. */
static float findPitch(Tuner *t, const jshort *x, int n) {
    int minLag = t->rate / 1000, maxLag = t->rate / 60;
    if (maxLag > n / 2)
        maxLag = n / 2;
    int width = n - maxLag, best = -1;
    float diff[maxLag + 1], norm[maxLag + 1];
    double sum = 0;
    for (int lag = 1; lag <= maxLag; lag++) {
        double d = 0;
        for (int j = 0; j < width; j++) {
            double delta = x[j] - x[j + lag];
            d += delta * delta;
        }
        diff[lag] = d;
        sum += d;
        norm[lag] = sum > 0 ? d * lag / sum : 1;
    }
    for (int lag = minLag; lag <= maxLag && best < 0; lag++) {
        if (norm[lag] < YIN_THRESHOLD) {
            while (lag < maxLag && norm[lag + 1] < norm[lag])
                lag++;
            best = lag;
        }
    }
    if (best < 0) {
        best = minLag;
        for (int lag = minLag; lag <= maxLag; lag++)
            if (norm[lag] < norm[best])
                best = lag;
    }
    float shift = 0;
    if (best > 1 && best < maxLag) {
        float a = diff[best - 1], b = diff[best], c = diff[best + 1];
        if (a - 2 * b + c > 0)
            shift = 0.5f * (a - c) / (a - 2 * b + c);
    }
    t->kmax = best;
    return t->rate / (best + shift);
}

static void takeString(Tuner *t, int s) {
    t->string = s;
    t->npitches = t->pitchPos = t->candidateCount = 0;
    t->lastBucket = -1;
}

static void chooseString(Tuner *t, float pitch, int selected) {
    if (selected >= 0 && selected < t->nstrings) {
        if (selected != t->string)
            takeString(t, selected);
        return;
    }
    int nearest = 0;
    for (int i = 1; i < t->nstrings; i++)
        if (fabsf(cents(pitch, goal(t, i))) < fabsf(cents(pitch, goal(t, nearest))))
            nearest = i;
    if (t->string < 0) {
        takeString(t, nearest);
    } else if (nearest == t->string) {
        t->candidateCount = 0;
    } else {
        if (nearest != t->candidate)
            t->candidateCount = 0;
        t->candidate = nearest;
        int needed = nearest == MIP ? t->activationMip
                : t->string == MIP ? t->desactivationMip : t->pavecDelai[2];
        if (++t->candidateCount >= needed)
            takeString(t, nearest);
    }
}

static void addPitch(Tuner *t, float pitch) {
    int len = t->lonVecteur < 1 ? 1 : t->lonVecteur > MAX_PITCHES ? MAX_PITCHES : t->lonVecteur;
    t->pitches[t->pitchPos] = pitch;
    t->pitchPos = (t->pitchPos + 1) % len;
    if (t->npitches < len)
        t->npitches++;
    double sum = 0, squares = 0;
    for (int i = 0; i < t->npitches; i++) {
        sum += t->pitches[i];
        squares += (double) t->pitches[i] * t->pitches[i];
    }
    t->avg = sum / t->npitches;
    t->deviation = sqrt(fmax(0, squares / t->npitches - (double) t->avg * t->avg));
}

/* Drops the packet's ball (deviation d in cents), drains the other buckets, moves the arrows. */
static void dropBall(Tuner *t, float d, float packetMs) {
    float w = bucketWidth(t);
    int s = t->string > MIP ? MIP : t->string;
    int b = (int) lroundf(d / w) + MIDDLE;
    float hysteresis = s < 4 ? t->hysteresePanierP0 : t->hysteresePanierP15;
    if (t->lastBucket >= 0 && fabsf(d - (t->lastBucket - MIDDLE) * w) <= hysteresis * w)
        b = t->lastBucket;
    int inside = b >= 0 && b < NB_BUCKETS;
    const int *drain = s == MIP ? t->pavecDelaiMip : t->pavecDelai;
    for (int i = 0; i < NB_BUCKETS; i++) {
        float centre = (i - MIDDLE) * w;
        if (inside && i == b) {
            t->buckets[i] = fminf(1.f, t->buckets[i] + 1.f / t->billesNb[s]);
            t->ghosts[i] = 1;
        } else {
            t->buckets[i] -= packetMs / delayAt(drain[0], drain[1], centre);
            if (t->buckets[i] <= 0) {
                t->buckets[i] = 0;
                t->shown[i] = 0;
            }
            t->ghosts[i] = fmaxf(0, t->ghosts[i] - packetMs
                    / delayAt(t->renardDelai[0], t->renardDelai[1], centre));
        }
    }
    if (!inside) {
        t->runBucket = t->lastBucket = -1;
        int size = 1 + (int) ((fabsf(d) - NB_BUCKETS * w / 2) / (NB_BUCKETS * w));
        size = (size > 4 ? 4 : size) * (d < 0 ? -1 : 1);
        if (size == t->arrowCandidate) {
            t->arrowCount++;
        } else {
            t->arrowCandidate = size;
            t->arrowCount = 1;
        }
        if (++t->beyondCount >= t->renardDelai[2] && t->arrowCount >= t->signalMinFleche)
            t->arrow = size;
        return;
    }
    t->beyondCount = t->arrow = t->arrowCandidate = t->arrowCount = 0;
    t->runCount = b == t->runBucket ? t->runCount + 1 : 1;
    t->runBucket = t->lastBucket = b;
    if (t->runCount >= t->signalMinPanier)
        t->shown[b] = 1;
}

/* No pitch: the display holds for the silence delay of the string's pair, then resets. */
static void silence(Tuner *t, float packetMs) {
    if (t->string < 0)
        return;
    int pair = (t->string > MIP ? MIP : t->string) / 2;
    t->silenceMs += packetMs;
    if (t->silenceMs >= delayAt(t->silenceDelayP0[pair], t->silenceDelayP15[pair], t->ecartCent))
        resetDisplay(t);
}

#define TUNER(h) ((Tuner *) (intptr_t) (h))
#define JNI(type, name) JNIEXPORT type JNICALL Java_com_daltavo_lib_FreqAnalyser_##name

JNI(void, setSamplingFreq)(JNIEnv *env, jobject obj, jlong h, jint freq, jboolean doubleSampling) {
    Tuner *t = TUNER(h);
    t->rate = freq;
    t->nsamples = 1;
    while (t->nsamples < freq * 0.09)
        t->nsamples *= 2;
    if (doubleSampling)
        t->nsamples *= 2;
}

JNI(jlong, createHandle)(JNIEnv *env, jobject obj, jint freqEch, jboolean doubleSampling) {
    static const Tuner defaults = {
        .pavecDelai = { 1500, 50, 4 }, .pavecDelaiMip = { 1500, 50, 0 },
        .renardDelai = { 2500, 2500, 3 }, .silenceDelayP0 = { 3000, 2000, 1000 },
        .silenceDelayP15 = { 3000, 2000, 1000 }, .billesNb = { 16, 16, 14, 14, 12, 12 },
        .signalMinPanier = 2, .signalMinFleche = 2, .hysteresePanierP0 = 0.55f,
        .hysteresePanierP15 = 0.55f, .activationMip = 3, .desactivationMip = 3,
        .limiteCent = 2, .lonVecteur = 6, .precision = 1, .tonality = 2,
    };
    Tuner *t = malloc(sizeof(Tuner));
    *t = defaults;
    resetDisplay(t);
    Java_com_daltavo_lib_FreqAnalyser_setSamplingFreq(env, obj, (intptr_t) t, freqEch, doubleSampling);
    return (intptr_t) t;
}

JNI(void, cleanHandle)(JNIEnv *env, jobject obj, jlong h) {
    free(TUNER(h));
}

JNI(void, setSettings)(JNIEnv *env, jobject obj, jlong h, jintArray pavecDelai,
        jintArray pavecDelaiMip, jintArray renardDelai, jintArray silenceDelayP0,
        jintArray silenceDelayP15, jintArray billesNb, jint signalMinPanier, jint signalMinFleche,
        jfloat hysteresePanierP0, jfloat hysteresePanierP15, jint signalPeriodeActivationMip,
        jint signalPeriodeDesactivationMip, jint limitecent, jint lonvecteurfreqcorrige) {
    Tuner *t = TUNER(h);
    (*env)->GetIntArrayRegion(env, pavecDelai, 0, 3, t->pavecDelai);
    (*env)->GetIntArrayRegion(env, pavecDelaiMip, 0, 3, t->pavecDelaiMip);
    (*env)->GetIntArrayRegion(env, renardDelai, 0, 3, t->renardDelai);
    (*env)->GetIntArrayRegion(env, silenceDelayP0, 0, 3, t->silenceDelayP0);
    (*env)->GetIntArrayRegion(env, silenceDelayP15, 0, 3, t->silenceDelayP15);
    (*env)->GetIntArrayRegion(env, billesNb, 0, 6, t->billesNb);
    t->signalMinPanier = signalMinPanier;
    t->signalMinFleche = signalMinFleche;
    t->hysteresePanierP0 = hysteresePanierP0;
    t->hysteresePanierP15 = hysteresePanierP15;
    t->activationMip = signalPeriodeActivationMip;
    t->desactivationMip = signalPeriodeDesactivationMip;
    t->limiteCent = limitecent;
    t->lonVecteur = lonvecteurfreqcorrige;
}

JNI(jint, getNumberSamples)(JNIEnv *env, jobject obj, jlong h) {
    return TUNER(h)->nsamples;
}

JNI(void, setTunerConfiguration)(JNIEnv *env, jobject obj, jlong h, jfloatArray freqs, jint tonality) {
    Tuner *t = TUNER(h);
    int n = (*env)->GetArrayLength(env, freqs);
    t->nstrings = n > MAX_STRINGS ? MAX_STRINGS : n;
    (*env)->GetFloatArrayRegion(env, freqs, 0, t->nstrings, t->freqs);
    t->tonality = tonality;
    resetDisplay(t);
}

JNI(void, setPrecision)(JNIEnv *env, jobject obj, jlong h, jint precision) {
    TUNER(h)->precision = precision;
}

JNI(jfloat, getGoalFrequency)(JNIEnv *env, jobject obj, jlong h, jint i) {
    Tuner *t = TUNER(h);
    return i >= 0 && i < t->nstrings ? goal(t, i) : 0;
}

JNI(jobjectArray, getSymbolList)(JNIEnv *env, jobject obj, jlong h) {
    Tuner *t = TUNER(h);
    jobjectArray symbols = (*env)->NewObjectArray(env, t->nstrings,
            (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < t->nstrings; i++) {
        int midi = (int) lroundf(69 + 12 * log2f(goal(t, i) / 440.f));
        (*env)->SetObjectArrayElement(env, symbols, i,
                (*env)->NewStringUTF(env, NOTE_NAMES[(midi % 12 + 12) % 12]));
    }
    return symbols;
}

JNI(jfloat, getFreq)(JNIEnv *env, jobject obj, jlong h, jshortArray data, jint selectedString) {
    Tuner *t = TUNER(h);
    int n = (*env)->GetArrayLength(env, data);
    float packetMs = 1000.f * n / t->rate, level = 0, pitch = 0;
    jshort *x = (*env)->GetShortArrayElements(env, data, NULL);
    for (int i = 0; i < n; i++)
        level += abs(x[i]);
    level /= n * 32768.f;
    t->avgAmplitude += (level - t->avgAmplitude) * 0.5f;
    if (level >= SILENCE_LEVEL)
        pitch = findPitch(t, x, n);
    (*env)->ReleaseShortArrayElements(env, data, x, JNI_ABORT);
    if (pitch == 0) {
        t->kmax = 0;
        silence(t, packetMs);
        return 0;
    }
    t->silenceMs = 0;
    if (t->nstrings > 0) {
        chooseString(t, pitch, selectedString);
        addPitch(t, pitch);
        t->ecartCent = cents(t->avg, goal(t, t->string));
        dropBall(t, cents(pitch, goal(t, t->string)), packetMs);
    }
    return pitch;
}

static jfloatArray thirteen(JNIEnv *env, const float *values, float first, float last) {
    float all[NB_BUCKETS + 2];
    all[0] = first;
    memcpy(all + 1, values, sizeof(float) * NB_BUCKETS);
    all[NB_BUCKETS + 1] = last;
    jfloatArray array = (*env)->NewFloatArray(env, NB_BUCKETS + 2);
    (*env)->SetFloatArrayRegion(env, array, 0, NB_BUCKETS + 2, all);
    return array;
}

JNI(jfloatArray, getBilleValue)(JNIEnv *env, jobject obj, jlong h) {
    Tuner *t = TUNER(h);
    float shown[NB_BUCKETS];
    for (int i = 0; i < NB_BUCKETS; i++)
        shown[i] = t->shown[i] ? t->buckets[i] : 0;
    return thirteen(env, shown, t->arrow < 0 ? t->arrow : 0, t->arrow > 0 ? t->arrow : 0);
}

JNI(jfloatArray, getBilleAlpha)(JNIEnv *env, jobject obj, jlong h) {
    return thirteen(env, TUNER(h)->ghosts, 0, 0);
}

JNI(jfloat, getAverageAmplitude)(JNIEnv *env, jobject obj, jlong h) {
    return TUNER(h)->avgAmplitude;
}

JNI(jint, getGuitarString)(JNIEnv *env, jobject obj, jlong h) {
    return TUNER(h)->string;
}

JNI(jfloat, getAverageCorrectedFreq)(JNIEnv *env, jobject obj, jlong h) {
    return TUNER(h)->avg;
}

JNI(jfloat, getDeviationCorrectedFreq)(JNIEnv *env, jobject obj, jlong h) {
    return TUNER(h)->deviation;
}

JNI(jint, getKMax)(JNIEnv *env, jobject obj, jlong h) {
    return TUNER(h)->kmax;
}

JNI(jfloat, getEcartCent)(JNIEnv *env, jobject obj, jlong h) {
    return TUNER(h)->ecartCent;
}
