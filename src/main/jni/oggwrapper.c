/*
 * JNI side of com.torvonix.OggWrapper: a VBR Ogg Vorbis encoder on libvorbisenc and libogg.
 * The state is static, so one stream at a time.
 */
#include <jni.h>
#include <string.h>
#include <time.h>
#include <vorbis/vorbisenc.h>

static int active = 0;
static int numChannels = 1;
static ogg_stream_state os;
static vorbis_info vi;
static vorbis_comment vc;
static vorbis_dsp_state vd;
static vorbis_block vb;

/* Appends a page at *pos; returns -1 when it does not fit. */
static int copyPage(ogg_page *og, jbyte *out, int outLen, int *pos) {
    if (*pos + og->header_len + og->body_len > outLen) {
        return -1;
    }
    memcpy(out + *pos, og->header, og->header_len);
    memcpy(out + *pos + og->header_len, og->body, og->body_len);
    *pos += og->header_len + og->body_len;
    return 0;
}

static void closeStream(void) {
    if (active) {
        ogg_stream_clear(&os);
        vorbis_block_clear(&vb);
        vorbis_dsp_clear(&vd);
        vorbis_comment_clear(&vc);
        vorbis_info_clear(&vi);
        active = 0;
    }
}

JNIEXPORT jint JNICALL Java_com_torvonix_OggWrapper_initialize(JNIEnv *env, jclass cls,
        jint sampleRate, jint channels, jbyteArray out, jint outLen) {
    ogg_packet header, headerComment, headerCode;
    ogg_page og;
    int pos = 0, rc = 0;
    jbyte *buf;

    closeStream();
    vorbis_info_init(&vi);
    if (vorbis_encode_init_vbr(&vi, channels, sampleRate, 0.4f) != 0) {
        vorbis_info_clear(&vi);
        return -1;
    }
    vorbis_comment_init(&vc);
    vorbis_analysis_init(&vd, &vi);
    vorbis_block_init(&vd, &vb);
    ogg_stream_init(&os, (int) time(NULL));
    active = 1;
    numChannels = channels;

    vorbis_analysis_headerout(&vd, &vc, &header, &headerComment, &headerCode);
    ogg_stream_packetin(&os, &header);
    ogg_stream_packetin(&os, &headerComment);
    ogg_stream_packetin(&os, &headerCode);

    buf = (*env)->GetByteArrayElements(env, out, NULL);
    while (rc == 0 && ogg_stream_flush(&os, &og) != 0) {
        rc = copyPage(&og, buf, outLen, &pos);
    }
    (*env)->ReleaseByteArrayElements(env, out, buf, 0);
    return rc == 0 ? pos : -1;
}

JNIEXPORT jint JNICALL Java_com_torvonix_OggWrapper_encode(JNIEnv *env, jclass cls,
        jbyteArray pcm, jint length, jbyteArray out, jint outLen) {
    ogg_packet op;
    ogg_page og;
    int pos = 0, rc = 0, i, c;
    jbyte *buf;

    if (!active) {
        return -1;
    }
    if (length == 0) {
        vorbis_analysis_wrote(&vd, 0);
    } else {
        int frames = length / (2 * numChannels);
        float **channelBuffers = vorbis_analysis_buffer(&vd, frames);
        jbyte *in = (*env)->GetByteArrayElements(env, pcm, NULL);
        for (i = 0; i < frames; i++) {
            for (c = 0; c < numChannels; c++) {
                int ix = 2 * (i * numChannels + c);
                short s = (short) ((in[ix + 1] << 8) | (in[ix] & 0xff));
                channelBuffers[c][i] = s / 32768.0f;
            }
        }
        (*env)->ReleaseByteArrayElements(env, pcm, in, JNI_ABORT);
        vorbis_analysis_wrote(&vd, frames);
    }

    buf = (*env)->GetByteArrayElements(env, out, NULL);
    while (vorbis_analysis_blockout(&vd, &vb) == 1) {
        vorbis_analysis(&vb, NULL);
        vorbis_bitrate_addblock(&vb);
        while (vorbis_bitrate_flushpacket(&vd, &op)) {
            ogg_stream_packetin(&os, &op);
            while (rc == 0 && ogg_stream_pageout(&os, &og) != 0) {
                rc = copyPage(&og, buf, outLen, &pos);
            }
        }
    }
    if (length == 0) {
        while (rc == 0 && ogg_stream_flush(&os, &og) != 0) {
            rc = copyPage(&og, buf, outLen, &pos);
        }
    }
    (*env)->ReleaseByteArrayElements(env, out, buf, 0);
    return rc == 0 ? pos : -1;
}

JNIEXPORT void JNICALL Java_com_torvonix_OggWrapper_close(JNIEnv *env, jclass cls) {
    closeStream();
}
