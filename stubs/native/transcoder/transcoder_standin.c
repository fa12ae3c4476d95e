/*
 * STAND-IN for the native transcoder codec library (a host that cannot be had here). NOT a codec.
 *
 * It implements the JNI methods that com.lanteza.wms.transcoder.model.TranscoderSessionNative declares, so that the
 * Java side (sessions, workers, scaler, packet sorter, publishers) runs its packet flow end to end:
 *  - the "video decoder" hands each added frame on unchanged (one frame per decode call, in decode order);
 *  - the "scaler" (videoDecoderTransferFrame) copies the frame into the encoder buffer set; nothing is scaled,
 *    no overlay is drawn and no picture can be grabbed (there are no pixels);
 *  - the "video encoder" returns its input bytes as the output packet; for H.264 it puts the SPS/PPS of the
 *    source's AVC configuration in front of a key frame, as an encoder does, so the Java side finds them;
 *  - the "audio decoder/encoder" hand the AAC frame on, the encoder wrapping it in an ADTS header built from
 *    the source's AudioSpecificConfig, with its timecode in samples.
 * A destination whose codec differs from the source's is refused (no real codec). Streams with B-frames are
 * not reordered. The licence calls refuse every licence: getLicenseChallenge and setLicenseResponse answer failure.
 *
 * Build: ./build.sh (gcc -shared -fPIC against the JDK's JNI headers).
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_##name

#define OK 0
#define FAIL 1
#define MAX_INSTANCES 256
#define MAX_ENCODERS 32
#define QUEUE_MAX 64

typedef struct
{
	unsigned char *data;
	int len;
	jlong timecode;
	jint frameType;
} frame_t;

typedef struct
{
	frame_t items[QUEUE_MAX];
	int head;
	int count;
} queue_t;

typedef struct
{
	int used;
	int codec;
	jlong sampleRate;
	jlong channels;
	queue_t out;
} encoder_t;

typedef struct
{
	int used;

	int videoCodec;
	unsigned char *avcc;
	int avccLen;
	queue_t videoIn;
	frame_t *decoderBuffers;
	int decoderBufferCount;
	frame_t *encoderBufferSets;
	int encoderBufferSetCount;
	int frameSizeCount;
	encoder_t videoEncoders[MAX_ENCODERS];

	int audioCodec;
	int aacObjectType;
	int aacFreqIndex;
	int aacChannelConfig;
	int audioSampleRate;
	int audioChannels;
	int firstAudioFrameDecoded;
	frame_t *audioBuffers;
	int audioBufferCount;
	encoder_t audioEncoders[MAX_ENCODERS];
} instance_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static instance_t instances[MAX_INSTANCES];

static const int aacSampleRates[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

static instance_t *getInstance(jlong id)
{
	if (id <= 0 || id >= MAX_INSTANCES || !instances[id].used)
		return NULL;
	return &instances[id];
}

static void frameFree(frame_t *frame)
{
	free(frame->data);
	frame->data = NULL;
	frame->len = 0;
}

static void frameCopy(frame_t *dst, const frame_t *src)
{
	frameFree(dst);
	dst->timecode = src->timecode;
	dst->frameType = src->frameType;
	if (src->len > 0 && src->data != NULL)
	{
		dst->data = malloc(src->len);
		memcpy(dst->data, src->data, src->len);
		dst->len = src->len;
	}
}

static int queuePush(queue_t *queue, frame_t *frame)
{
	if (queue->count >= QUEUE_MAX)
	{
		frameFree(frame);
		return FAIL;
	}
	queue->items[(queue->head + queue->count) % QUEUE_MAX] = *frame;
	queue->count++;
	return OK;
}

static int queuePop(queue_t *queue, frame_t *frame)
{
	if (queue->count <= 0)
		return FAIL;
	*frame = queue->items[queue->head];
	memset(&queue->items[queue->head], 0, sizeof(frame_t));
	queue->head = (queue->head + 1) % QUEUE_MAX;
	queue->count--;
	return OK;
}

static void queueClear(queue_t *queue)
{
	frame_t frame;
	while (queuePop(queue, &frame) == OK)
		frameFree(&frame);
	queue->head = 0;
}

static void freeBuffers(frame_t **buffers, int *count)
{
	int i;
	for (i = 0; *buffers != NULL && i < *count; i++)
		frameFree(&(*buffers)[i]);
	free(*buffers);
	*buffers = NULL;
	*count = 0;
}

static void allocBuffers(frame_t **buffers, int *count, jlong num)
{
	freeBuffers(buffers, count);
	if (num <= 0 || num > 1024)
		num = 1;
	*buffers = calloc((size_t)num, sizeof(frame_t));
	*count = (int)num;
}

static void instanceFree(instance_t *inst)
{
	int i;
	queueClear(&inst->videoIn);
	free(inst->avcc);
	freeBuffers(&inst->decoderBuffers, &inst->decoderBufferCount);
	freeBuffers(&inst->encoderBufferSets, &inst->encoderBufferSetCount);
	freeBuffers(&inst->audioBuffers, &inst->audioBufferCount);
	for (i = 0; i < MAX_ENCODERS; i++)
	{
		queueClear(&inst->videoEncoders[i].out);
		queueClear(&inst->audioEncoders[i].out);
	}
	memset(inst, 0, sizeof(instance_t));
}

static frame_t readFrame(JNIEnv *env, jbyteArray data, jlong offset, jlong length, jlong timecode, jint frameType)
{
	frame_t frame;
	memset(&frame, 0, sizeof(frame));
	frame.timecode = timecode;
	frame.frameType = frameType;
	if (data != NULL && length > 0 && offset >= 0 && offset + length <= (*env)->GetArrayLength(env, data))
	{
		frame.data = malloc((size_t)length);
		(*env)->GetByteArrayRegion(env, data, (jsize)offset, (jsize)length, (jbyte *)frame.data);
		frame.len = (int)length;
	}
	return frame;
}

static void setLongRef(JNIEnv *env, jobject ref, jlong value)
{
	jclass cls;
	jfieldID fid;
	if (ref == NULL)
		return;
	cls = (*env)->GetObjectClass(env, ref);
	fid = (*env)->GetFieldID(env, cls, "value", "J");
	if (fid != NULL)
		(*env)->SetLongField(env, ref, fid, value);
}

static int listAdd(JNIEnv *env, jobject list, jobject item)
{
	jclass cls = (*env)->GetObjectClass(env, list);
	jmethodID add = (*env)->GetMethodID(env, cls, "add", "(Ljava/lang/Object;)Z");
	if (add == NULL)
		return FAIL;
	(*env)->CallBooleanMethod(env, list, add, item);
	return OK;
}

static jobject newPacket(JNIEnv *env, const frame_t *frame)
{
	jclass cls = (*env)->FindClass(env, "com/lanteza/wms/transcoder/model/TranscoderPacket");
	jmethodID init;
	jobject packet;
	jbyteArray buffer;
	if (cls == NULL)
		return NULL;
	init = (*env)->GetMethodID(env, cls, "<init>", "()V");
	packet = (*env)->NewObject(env, cls, init);
	buffer = (*env)->NewByteArray(env, frame->len);
	if (frame->len > 0)
		(*env)->SetByteArrayRegion(env, buffer, 0, frame->len, (const jbyte *)frame->data);
	(*env)->SetObjectField(env, packet, (*env)->GetFieldID(env, cls, "buffer", "[B"), buffer);
	(*env)->SetLongField(env, packet, (*env)->GetFieldID(env, cls, "len", "J"), (jlong)frame->len);
	(*env)->SetLongField(env, packet, (*env)->GetFieldID(env, cls, "timecode", "J"), frame->timecode);
	(*env)->SetLongField(env, packet, (*env)->GetFieldID(env, cls, "timecodeOffset", "J"), 0);
	(*env)->SetIntField(env, packet, (*env)->GetFieldID(env, cls, "frameType", "I"), frame->frameType);
	return packet;
}

static jlong drainQueue(JNIEnv *env, queue_t *queue, jobject list)
{
	frame_t frame;
	while (queuePop(queue, &frame) == OK)
	{
		jobject packet = newPacket(env, &frame);
		frameFree(&frame);
		if (packet == NULL || list == NULL || listAdd(env, list, packet) != OK)
			return FAIL;
		(*env)->DeleteLocalRef(env, packet);
	}
	return OK;
}

static int readBE(const unsigned char *p, int n)
{
	int v = 0, i;
	for (i = 0; i < n; i++)
		v = (v << 8) | p[i];
	return v;
}

static void writeBE32(unsigned char *p, int v)
{
	p[0] = (unsigned char)(v >> 24);
	p[1] = (unsigned char)(v >> 16);
	p[2] = (unsigned char)(v >> 8);
	p[3] = (unsigned char)v;
}

/* the SPS and PPS units of an AVCDecoderConfigurationRecord as 4 byte length prefixed NAL units */
static int avccParameterSets(const unsigned char *avcc, int avccLen, unsigned char **out)
{
	int pos = 5, total = 0, pass, i, n, len;
	unsigned char *buf = NULL;
	if (avcc == NULL || avccLen < 7 || avcc[0] != 1 || (avcc[4] & 3) != 3)
		return 0;
	for (pass = 0; pass < 2; pass++)
	{
		int outPos = 0, set;
		pos = 5;
		for (set = 0; set < 2; set++)
		{
			if (pos >= avccLen)
				return 0;
			n = set == 0 ? (avcc[pos] & 0x1f) : avcc[pos];
			pos++;
			for (i = 0; i < n; i++)
			{
				if (pos + 2 > avccLen)
					return 0;
				len = readBE(avcc + pos, 2);
				pos += 2;
				if (pos + len > avccLen)
					return 0;
				if (pass == 1)
				{
					writeBE32(buf + outPos, len);
					memcpy(buf + outPos + 4, avcc + pos, len);
				}
				outPos += 4 + len;
				pos += len;
			}
		}
		if (pass == 0)
		{
			total = outPos;
			if (total == 0)
				return 0;
			buf = malloc(total);
		}
	}
	*out = buf;
	return total;
}

static int frameHasSPS(const frame_t *frame)
{
	int pos = 0, len;
	while (pos + 4 < frame->len)
	{
		len = readBE(frame->data + pos, 4);
		if (len <= 0 || pos + 4 + len > frame->len)
			return 0;
		if ((frame->data[pos + 4] & 0x1f) == 7)
			return 1;
		pos += 4 + len;
	}
	return 0;
}

/* ---- context manager, licence ---- */

JNIEXPORT jlong JNICALL FN(nativeInitialize)(JNIEnv *env, jobject obj)
{
	return OK;
}

JNIEXPORT jlong JNICALL FN(createInstance)(JNIEnv *env, jobject obj)
{
	jlong id = 0;
	int i;
	pthread_mutex_lock(&lock);
	for (i = 1; i < MAX_INSTANCES; i++)
	{
		if (!instances[i].used)
		{
			memset(&instances[i], 0, sizeof(instance_t));
			instances[i].used = 1;
			id = i;
			break;
		}
	}
	pthread_mutex_unlock(&lock);
	return id;
}

JNIEXPORT jlong JNICALL FN(destroyInstance)(JNIEnv *env, jobject obj, jlong id)
{
	jlong ret = FAIL;
	instance_t *inst;
	pthread_mutex_lock(&lock);
	if ((inst = getInstance(id)) != NULL)
	{
		instanceFree(inst);
		ret = OK;
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

/* the stand-in gives no challenge and accepts no licence response */
JNIEXPORT jlong JNICALL FN(getLicenseChallenge)(JNIEnv *env, jobject obj, jlong id, jobject licenseStringId)
{
	setLongRef(env, licenseStringId, 0);
	return FAIL;
}

JNIEXPORT jlong JNICALL FN(setLicenseResponse)(JNIEnv *env, jobject obj, jlong id, jlong licenseStrId)
{
	return FAIL;
}

JNIEXPORT jlong JNICALL FN(setNativeLibPath)(JNIEnv *env, jobject obj, jlong id, jstring path)
{
	return OK;
}

JNIEXPORT jlong JNICALL FN(initInstance)(JNIEnv *env, jobject obj, jlong id)
{
	return OK;
}

/* no log statements to hand over */
JNIEXPORT jlong JNICALL FN(getLogStatements)(JNIEnv *env, jobject obj, jlong id, jobject list)
{
	return OK;
}

/* VOD: the input packets go to the output list unchanged */
JNIEXPORT jlong JNICALL FN(vodTranscodeFrames)(JNIEnv *env, jobject obj, jlong id, jobject settings, jobjectArray inputPackets, jobject outputList)
{
	jsize i, n;
	if (inputPackets == NULL || outputList == NULL)
		return FAIL;
	n = (*env)->GetArrayLength(env, inputPackets);
	for (i = 0; i < n; i++)
	{
		jobject packet = (*env)->GetObjectArrayElement(env, inputPackets, i);
		if (packet != NULL)
			listAdd(env, outputList, packet);
	}
	return OK;
}

/* ---- video decoder ---- */

static jlong videoDecoderCreate(jlong id, jlong codecId)
{
	jlong ret = FAIL;
	instance_t *inst;
	pthread_mutex_lock(&lock);
	if ((inst = getInstance(id)) != NULL)
	{
		inst->videoCodec = (int)codecId;
		queueClear(&inst->videoIn);
		ret = OK;
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jlong JNICALL FN(videoDecoderCreate__JJJJ)(JNIEnv *env, jobject obj, jlong id, jlong codecId, jlong implementation, jlong fourcc)
{
	return videoDecoderCreate(id, codecId);
}

JNIEXPORT jlong JNICALL FN(videoDecoderCreate__JJJ)(JNIEnv *env, jobject obj, jlong id, jlong codecId, jlong implementation)
{
	return videoDecoderCreate(id, codecId);
}

JNIEXPORT jlong JNICALL FN(videoDecoderBuffersCreate)(JNIEnv *env, jobject obj, jlong id, jlong numBuffers)
{
	jlong ret = FAIL;
	instance_t *inst;
	pthread_mutex_lock(&lock);
	if ((inst = getInstance(id)) != NULL)
	{
		allocBuffers(&inst->decoderBuffers, &inst->decoderBufferCount, numBuffers);
		ret = OK;
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

/* there are no pixels to hand out */
JNIEXPORT jlong JNICALL FN(videoDecoderBufferGetVideoFrame)(JNIEnv *env, jobject obj, jlong id, jlong bufferId, jobject videoFrame)
{
	return FAIL;
}

JNIEXPORT jlong JNICALL FN(videoDecoderBufferSetOverlayVideoFrame)(JNIEnv *env, jobject obj, jlong id, jlong bufferId, jobject videoFrame)
{
	return getInstance(id) != NULL ? OK : FAIL;
}

JNIEXPORT jlong JNICALL FN(videoDecoderSetGPUID)(JNIEnv *env, jobject obj, jlong id, jlong gpuid)
{
	return getInstance(id) != NULL ? OK : FAIL;
}

JNIEXPORT jlong JNICALL FN(videoDecoderSetParameterValues)(JNIEnv *env, jobject obj, jlong id, jobjectArray parameters)
{
	return getInstance(id) != NULL ? OK : FAIL;
}

JNIEXPORT jlong JNICALL FN(videoDecoderGetParameterValues)(JNIEnv *env, jobject obj, jlong id, jobjectArray parameters)
{
	return getInstance(id) != NULL ? OK : FAIL;
}

JNIEXPORT jlong JNICALL FN(videoDecoderInitialize)(JNIEnv *env, jobject obj, jlong id)
{
	return getInstance(id) != NULL ? OK : FAIL;
}

JNIEXPORT jlong JNICALL FN(videoDecoderDecodeCodecConfig)(JNIEnv *env, jobject obj, jlong id, jbyteArray data, jlong offset, jlong length)
{
	jlong ret = FAIL;
	instance_t *inst;
	frame_t frame = readFrame(env, data, offset, length, 0, 0);
	pthread_mutex_lock(&lock);
	if ((inst = getInstance(id)) != NULL && frame.len > 0)
	{
		free(inst->avcc);
		inst->avcc = frame.data;
		inst->avccLen = frame.len;
		frame.data = NULL;
		ret = OK;
	}
	pthread_mutex_unlock(&lock);
	frameFree(&frame);
	return ret;
}

JNIEXPORT jlong JNICALL FN(videoDecoderAddFrame)(JNIEnv *env, jobject obj, jlong id, jbyteArray data, jlong offset, jlong length, jlong timecode, jlong frameType)
{
	jlong ret = FAIL;
	instance_t *inst;
	frame_t frame = readFrame(env, data, offset, length, timecode, (jint)frameType);
	pthread_mutex_lock(&lock);
	if ((inst = getInstance(id)) != NULL && frame.len > 0)
		ret = queuePush(&inst->videoIn, &frame);
	else
		frameFree(&frame);
	pthread_mutex_unlock(&lock);
	return ret;
}

/* one added frame per call goes to the decoder buffer: done|ready|valid; with none left: done only */
JNIEXPORT jlong JNICALL FN(videoDecoderDecode)(JNIEnv *env, jobject obj, jlong id, jlong bufferId, jobject resultRef, jobject timecodeRef)
{
	jlong result = 1, timecode = -1, ret = FAIL;
	instance_t *inst;
	frame_t frame;
	pthread_mutex_lock(&lock);
	if ((inst = getInstance(id)) != NULL && inst->decoderBufferCount > 0)
	{
		ret = OK;
		if (queuePop(&inst->videoIn, &frame) == OK)
		{
			frame_t *buffer = &inst->decoderBuffers[bufferId % inst->decoderBufferCount];
			frameFree(buffer);
			*buffer = frame;
			result = 1 | 2 | 4;
			timecode = frame.timecode;
		}
	}
	pthread_mutex_unlock(&lock);
	setLongRef(env, resultRef, result);
	setLongRef(env, timecodeRef, timecode);
	return ret;
}

/* the "scaler": the decoded frame is copied unchanged into the encoder buffer set */
JNIEXPORT jlong JNICALL FN(videoDecoderTransferFrame)(JNIEnv *env, jobject obj, jlong id, jlong decoderBufferId, jlong encoderBufferSetId)
{
	jlong ret = FAIL;
	instance_t *inst;
	pthread_mutex_lock(&lock);
	if ((inst = getInstance(id)) != NULL && inst->decoderBufferCount > 0 && inst->encoderBufferSetCount > 0)
	{
		frameCopy(&inst->encoderBufferSets[encoderBufferSetId % inst->encoderBufferSetCount], &inst->decoderBuffers[decoderBufferId % inst->decoderBufferCount]);
		ret = OK;
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

/* ---- video encoder ---- */

JNIEXPORT jlong JNICALL FN(videoEncoderBufferSetsCreate)(JNIEnv *env, jobject obj, jlong id, jlong numBufferSets)
{
	jlong ret = FAIL;
	instance_t *inst;
	pthread_mutex_lock(&lock);
	if ((inst = getInstance(id)) != NULL)
	{
		allocBuffers(&inst->encoderBufferSets, &inst->encoderBufferSetCount, numBufferSets);
		inst->frameSizeCount = 0;
		ret = OK;
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

static jlong videoEncoderBufferAdd(JNIEnv *env, jlong id, jobject indexRef)
{
	jlong ret = FAIL, index = -1;
	instance_t *inst;
	pthread_mutex_lock(&lock);
	if ((inst = getInstance(id)) != NULL)
	{
		index = inst->frameSizeCount++;
		ret = OK;
	}
	pthread_mutex_unlock(&lock);
	setLongRef(env, indexRef, index);
	return ret;
}

JNIEXPORT jlong JNICALL FN(videoEncoderBufferAdd__JJJJJLcom_lanteza_wms_transcoder_model_TranscoderLongByReference_2)(JNIEnv *env, jobject obj, jlong id, jlong width, jlong height, jlong fitMode, jlong fourcc, jobject indexRef)
{
	return videoEncoderBufferAdd(env, id, indexRef);
}

JNIEXPORT jlong JNICALL FN(videoEncoderBufferAdd__JJJJLcom_lanteza_wms_transcoder_model_TranscoderLongByReference_2)(JNIEnv *env, jobject obj, jlong id, jlong buffersId, jlong width, jlong height, jobject indexRef)
{
	return videoEncoderBufferAdd(env, id, indexRef);
}

JNIEXPORT jlong JNICALL FN(videoEncoderBufferGetVideoFrame)(JNIEnv *env, jobject obj, jlong id, jlong buffersId, jlong bufferId, jobject videoFrame)
{
	return FAIL;
}

JNIEXPORT jlong JNICALL FN(videoEncoderBufferSetOverlayVideoFrame)(JNIEnv *env, jobject obj, jlong id, jlong buffersId, jlong bufferId, jobject videoFrame)
{
	return getInstance(id) != NULL ? OK : FAIL;
}

JNIEXPORT jlong JNICALL FN(videoEncoderBufferSetCrop)(JNIEnv *env, jobject obj, jlong id, jlong buffersId, jlongArray values)
{
	return getInstance(id) != NULL ? OK : FAIL;
}

JNIEXPORT jlong JNICALL FN(videoEncoderBufferSetSourceRect)(JNIEnv *env, jobject obj, jlong id, jlong buffersId, jlongArray values)
{
	return getInstance(id) != NULL ? OK : FAIL;
}

JNIEXPORT jlong JNICALL FN(videoEncoderBufferSetPadding)(JNIEnv *env, jobject obj, jlong id, jlong buffersId, jlongArray values)
{
	return getInstance(id) != NULL ? OK : FAIL;
}

JNIEXPORT jlong JNICALL FN(videoEncoderBufferSetDestinationRect)(JNIEnv *env, jobject obj, jlong id, jlong buffersId, jlongArray values)
{
	return getInstance(id) != NULL ? OK : FAIL;
}

static encoder_t *addEncoder(encoder_t *encoders, int codec, jlong *index)
{
	int i;
	for (i = 0; i < MAX_ENCODERS; i++)
	{
		if (!encoders[i].used)
		{
			memset(&encoders[i], 0, sizeof(encoder_t));
			encoders[i].used = 1;
			encoders[i].codec = codec;
			*index = i;
			return &encoders[i];
		}
	}
	return NULL;
}

static encoder_t *getEncoder(encoder_t *encoders, jlong index)
{
	if (index < 0 || index >= MAX_ENCODERS || !encoders[index].used)
		return NULL;
	return &encoders[index];
}

/* an encoder is only had for the source's own codec: its output is its input */
JNIEXPORT jlong JNICALL FN(videoEncoderAdd)(JNIEnv *env, jobject obj, jlong id, jlong codecId, jlong implementation, jobject encoderRef)
{
	jlong ret = FAIL, index = -1;
	instance_t *inst;
	pthread_mutex_lock(&lock);
	if ((inst = getInstance(id)) != NULL && inst->videoCodec == (int)codecId && addEncoder(inst->videoEncoders, (int)codecId, &index) != NULL)
		ret = OK;
	pthread_mutex_unlock(&lock);
	setLongRef(env, encoderRef, index);
	return ret;
}

static jlong videoEncoderCheck(jlong id, jlong encoderId)
{
	jlong ret = FAIL;
	instance_t *inst;
	pthread_mutex_lock(&lock);
	if ((inst = getInstance(id)) != NULL && getEncoder(inst->videoEncoders, encoderId) != NULL)
		ret = OK;
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jlong JNICALL FN(videoEncoderSetDefaults)(JNIEnv *env, jobject obj, jlong id, jlong encoderId, jlong codecId, jlong profile)
{
	return videoEncoderCheck(id, encoderId);
}

JNIEXPORT jlong JNICALL FN(videoEncoderSetBitrate)(JNIEnv *env, jobject obj, jlong id, jlong encoderId, jlong value)
{
	return videoEncoderCheck(id, encoderId);
}

JNIEXPORT jlong JNICALL FN(videoEncoderSetFrameSize)(JNIEnv *env, jobject obj, jlong id, jlong encoderId, jlong width, jlong height)
{
	return videoEncoderCheck(id, encoderId);
}

JNIEXPORT jlong JNICALL FN(videoEncoderSetKeyFrameFollow)(JNIEnv *env, jobject obj, jlong id, jlong encoderId, jlong value)
{
	return videoEncoderCheck(id, encoderId);
}

JNIEXPORT jlong JNICALL FN(videoEncoderSetFrameRate)(JNIEnv *env, jobject obj, jlong id, jlong encoderId, jdouble value)
{
	return videoEncoderCheck(id, encoderId);
}

JNIEXPORT jlong JNICALL FN(videoEncoderSetGPUID)(JNIEnv *env, jobject obj, jlong id, jlong encoderId, jlong gpuid)
{
	return videoEncoderCheck(id, encoderId);
}

JNIEXPORT jlong JNICALL FN(videoEncoderGetParameterValues)(JNIEnv *env, jobject obj, jlong id, jlong encoderId, jobjectArray parameters)
{
	return videoEncoderCheck(id, encoderId);
}

JNIEXPORT jlong JNICALL FN(videoEncoderSetParameterValues)(JNIEnv *env, jobject obj, jlong id, jlong encoderId, jobjectArray parameters)
{
	return videoEncoderCheck(id, encoderId);
}

JNIEXPORT jlong JNICALL FN(videoEncoderInitialize)(JNIEnv *env, jobject obj, jlong id, jlong encoderId)
{
	return videoEncoderCheck(id, encoderId);
}

/* the "encoded" frame is the frame of the buffer set; an H.264 key frame gets the source's SPS/PPS in front */
JNIEXPORT jlong JNICALL FN(videoEncoderAddFrame)(JNIEnv *env, jobject obj, jlong id, jlong encoderId, jlong bufferSetId, jlong frameSizeIndex, jlong forceKeyFrame)
{
	jlong ret = FAIL;
	instance_t *inst;
	encoder_t *encoder;
	pthread_mutex_lock(&lock);
	if ((inst = getInstance(id)) != NULL && (encoder = getEncoder(inst->videoEncoders, encoderId)) != NULL && inst->encoderBufferSetCount > 0)
	{
		frame_t frame;
		memset(&frame, 0, sizeof(frame));
		frameCopy(&frame, &inst->encoderBufferSets[bufferSetId % inst->encoderBufferSetCount]);
		if (frame.len > 0)
		{
			unsigned char *parameterSets = NULL;
			int parameterSetsLen;
			if (encoder->codec == 7 && frame.frameType == 1 && !frameHasSPS(&frame) &&
				(parameterSetsLen = avccParameterSets(inst->avcc, inst->avccLen, &parameterSets)) > 0)
			{
				unsigned char *data = malloc(parameterSetsLen + frame.len);
				memcpy(data, parameterSets, parameterSetsLen);
				memcpy(data + parameterSetsLen, frame.data, frame.len);
				free(frame.data);
				free(parameterSets);
				frame.data = data;
				frame.len += parameterSetsLen;
			}
			ret = queuePush(&encoder->out, &frame);
		}
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jlong JNICALL FN(videoEncoderGetEncodedFrames)(JNIEnv *env, jobject obj, jlong id, jlong encoderId, jobject list)
{
	jlong ret = FAIL;
	instance_t *inst;
	encoder_t *encoder;
	queue_t out;
	memset(&out, 0, sizeof(out));
	pthread_mutex_lock(&lock);
	if ((inst = getInstance(id)) != NULL && (encoder = getEncoder(inst->videoEncoders, encoderId)) != NULL)
	{
		out = encoder->out;
		memset(&encoder->out, 0, sizeof(queue_t));
		ret = OK;
	}
	pthread_mutex_unlock(&lock);
	if (ret == OK)
		ret = drainQueue(env, &out, list);
	queueClear(&out);
	return ret;
}

/* ---- audio decoder ---- */

static jlong audioDecoderCreate(jlong id, jlong codecId)
{
	jlong ret = FAIL;
	instance_t *inst;
	pthread_mutex_lock(&lock);
	if ((inst = getInstance(id)) != NULL)
	{
		inst->audioCodec = (int)codecId;
		inst->firstAudioFrameDecoded = 0;
		ret = OK;
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jlong JNICALL FN(audioDecoderCreate__JJJJ)(JNIEnv *env, jobject obj, jlong id, jlong numDecoders, jlong buffer, jlong channels)
{
	return audioDecoderCreate(id, numDecoders);
}

JNIEXPORT jlong JNICALL FN(audioDecoderCreate__JJJ)(JNIEnv *env, jobject obj, jlong id, jlong codecId, jlong implementation)
{
	return audioDecoderCreate(id, codecId);
}

JNIEXPORT jlong JNICALL FN(audioDecoderSetParameterValues)(JNIEnv *env, jobject obj, jlong id, jobjectArray parameters)
{
	return getInstance(id) != NULL ? OK : FAIL;
}

JNIEXPORT jlong JNICALL FN(audioDecoderGetParameterValues)(JNIEnv *env, jobject obj, jlong id, jobjectArray parameters)
{
	return getInstance(id) != NULL ? OK : FAIL;
}

JNIEXPORT jlong JNICALL FN(audioDecoderInitialize)(JNIEnv *env, jobject obj, jlong id)
{
	return getInstance(id) != NULL ? OK : FAIL;
}

/* AudioSpecificConfig: object type (5 bits), sampling frequency index (4), channel configuration (4) */
JNIEXPORT jlong JNICALL FN(audioDecoderDecodeCodecConfig)(JNIEnv *env, jobject obj, jlong id, jbyteArray data, jlong offset, jlong length)
{
	jlong ret = FAIL;
	instance_t *inst;
	frame_t frame = readFrame(env, data, offset, length, 0, 0);
	pthread_mutex_lock(&lock);
	if ((inst = getInstance(id)) != NULL && frame.len >= 2)
	{
		inst->aacObjectType = frame.data[0] >> 3;
		inst->aacFreqIndex = ((frame.data[0] & 7) << 1) | (frame.data[1] >> 7);
		inst->aacChannelConfig = (frame.data[1] >> 3) & 0xf;
		if (inst->aacFreqIndex < 13)
		{
			inst->audioSampleRate = aacSampleRates[inst->aacFreqIndex];
			inst->audioChannels = inst->aacChannelConfig;
			ret = OK;
		}
	}
	pthread_mutex_unlock(&lock);
	frameFree(&frame);
	return ret;
}

JNIEXPORT jlong JNICALL FN(audioDecoderIsFirstFrameDecoded)(JNIEnv *env, jobject obj, jlong id)
{
	jlong ret = 0;
	instance_t *inst;
	pthread_mutex_lock(&lock);
	if ((inst = getInstance(id)) != NULL)
		ret = inst->firstAudioFrameDecoded;
	pthread_mutex_unlock(&lock);
	return ret;
}

/* only an AAC source with its AudioSpecificConfig can be handed on */
JNIEXPORT jlong JNICALL FN(audioDecoderDecodeFirstFrame)(JNIEnv *env, jobject obj, jlong id, jbyteArray data, jlong offset, jlong length)
{
	jlong ret = FAIL;
	instance_t *inst;
	pthread_mutex_lock(&lock);
	if ((inst = getInstance(id)) != NULL && inst->audioCodec == 10 && inst->audioSampleRate > 0)
	{
		inst->firstAudioFrameDecoded = 1;
		ret = OK;
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jlong JNICALL FN(audioDecoderDecodeFrame)(JNIEnv *env, jobject obj, jlong id, jbyteArray data, jlong offset, jlong length, jlong timecode, jlong bufferId)
{
	jlong ret = FAIL;
	instance_t *inst;
	frame_t frame = readFrame(env, data, offset, length, timecode, 0);
	pthread_mutex_lock(&lock);
	if ((inst = getInstance(id)) != NULL && inst->firstAudioFrameDecoded && inst->audioBufferCount > 0 && frame.len > 0)
	{
		frame_t *buffer = &inst->audioBuffers[bufferId % inst->audioBufferCount];
		frameFree(buffer);
		*buffer = frame;
		frame.data = NULL;
		ret = OK;
	}
	pthread_mutex_unlock(&lock);
	frameFree(&frame);
	return ret;
}

JNIEXPORT jlong JNICALL FN(audioDecoderResetDecodedFrameState)(JNIEnv *env, jobject obj, jlong id)
{
	return getInstance(id) != NULL ? OK : FAIL;
}

JNIEXPORT jlong JNICALL FN(audioDecoderGetSampleRate)(JNIEnv *env, jobject obj, jlong id, jobject ref)
{
	instance_t *inst = getInstance(id);
	setLongRef(env, ref, inst != NULL ? inst->audioSampleRate : 0);
	return inst != NULL ? OK : FAIL;
}

JNIEXPORT jlong JNICALL FN(audioDecoderGetChannels)(JNIEnv *env, jobject obj, jlong id, jobject ref)
{
	instance_t *inst = getInstance(id);
	setLongRef(env, ref, inst != NULL ? inst->audioChannels : 0);
	return inst != NULL ? OK : FAIL;
}

JNIEXPORT jlong JNICALL FN(audioDecoderBuffersCreate)(JNIEnv *env, jobject obj, jlong id, jlong numBuffers)
{
	jlong ret = FAIL;
	instance_t *inst;
	pthread_mutex_lock(&lock);
	if ((inst = getInstance(id)) != NULL)
	{
		allocBuffers(&inst->audioBuffers, &inst->audioBufferCount, numBuffers);
		ret = OK;
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jlong JNICALL FN(audioDecoderBuffersAllocate)(JNIEnv *env, jobject obj, jlong id, jlong payloadSize, jlong channels, jlong sampleRate)
{
	return getInstance(id) != NULL ? OK : FAIL;
}

/* ---- audio encoder ---- */

JNIEXPORT jlong JNICALL FN(audioEncoderAdd)(JNIEnv *env, jobject obj, jlong id, jlong codecId, jlong implementation, jobject encoderRef)
{
	jlong ret = FAIL, index = -1;
	instance_t *inst;
	pthread_mutex_lock(&lock);
	if ((inst = getInstance(id)) != NULL && inst->audioCodec == (int)codecId && codecId == 10 && addEncoder(inst->audioEncoders, (int)codecId, &index) != NULL)
		ret = OK;
	pthread_mutex_unlock(&lock);
	setLongRef(env, encoderRef, index);
	return ret;
}

static jlong audioEncoderSet(jlong id, jlong encoderId, jlong sampleRate, jlong channels)
{
	jlong ret = FAIL;
	instance_t *inst;
	encoder_t *encoder;
	pthread_mutex_lock(&lock);
	if ((inst = getInstance(id)) != NULL && (encoder = getEncoder(inst->audioEncoders, encoderId)) != NULL)
	{
		if (sampleRate > 0)
			encoder->sampleRate = sampleRate;
		if (channels > 0)
			encoder->channels = channels;
		ret = OK;
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jlong JNICALL FN(audioEncoderSetSampleRate)(JNIEnv *env, jobject obj, jlong id, jlong encoderId, jlong rate)
{
	return audioEncoderSet(id, encoderId, rate, 0);
}

JNIEXPORT jlong JNICALL FN(audioEncoderSetChannels)(JNIEnv *env, jobject obj, jlong id, jlong encoderId, jlong value)
{
	return audioEncoderSet(id, encoderId, 0, value);
}

JNIEXPORT jlong JNICALL FN(audioEncoderSetQuality)(JNIEnv *env, jobject obj, jlong id, jlong encoderId, jdouble value)
{
	return audioEncoderSet(id, encoderId, 0, 0);
}

JNIEXPORT jlong JNICALL FN(audioEncoderSetBitrate)(JNIEnv *env, jobject obj, jlong id, jlong encoderId, jlong value)
{
	return audioEncoderSet(id, encoderId, 0, 0);
}

JNIEXPORT jlong JNICALL FN(audioEncoderSetParameterValues)(JNIEnv *env, jobject obj, jlong id, jlong encoderId, jobjectArray values)
{
	return audioEncoderSet(id, encoderId, 0, 0);
}

JNIEXPORT jlong JNICALL FN(audioEncoderGetParameterValues)(JNIEnv *env, jobject obj, jlong id, jlong encoderId, jobjectArray values)
{
	return audioEncoderSet(id, encoderId, 0, 0);
}

JNIEXPORT jlong JNICALL FN(audioEncoderInitialize)(JNIEnv *env, jobject obj, jlong id, jlong encoderId)
{
	return audioEncoderSet(id, encoderId, 0, 0);
}

/* AAC has no separate header packets */
JNIEXPORT jlong JNICALL FN(audioEncoderGetHeaders)(JNIEnv *env, jobject obj, jlong id, jlong encoderId, jobject list)
{
	return audioEncoderSet(id, encoderId, 0, 0);
}

/* the raw AAC frame of the decoder buffer in an ADTS header; timecode in samples */
JNIEXPORT jlong JNICALL FN(audioEncoderAddSampleBuffer)(JNIEnv *env, jobject obj, jlong id, jlong encoderId, jlong bufferId, jobject list)
{
	jlong ret = FAIL;
	instance_t *inst;
	encoder_t *encoder;
	queue_t out;
	memset(&out, 0, sizeof(out));
	pthread_mutex_lock(&lock);
	if ((inst = getInstance(id)) != NULL && (encoder = getEncoder(inst->audioEncoders, encoderId)) != NULL && inst->audioBufferCount > 0)
	{
		frame_t *input = &inst->audioBuffers[bufferId % inst->audioBufferCount];
		if (input->len > 0 && input->len + 7 < 8192)
		{
			int profile = (inst->aacObjectType >= 1 && inst->aacObjectType <= 4) ? inst->aacObjectType - 1 : 1;
			int frameLen = input->len + 7;
			jlong sampleRate = encoder->sampleRate > 0 ? encoder->sampleRate : inst->audioSampleRate;
			frame_t frame;
			memset(&frame, 0, sizeof(frame));
			frame.data = malloc(frameLen);
			frame.len = frameLen;
			frame.data[0] = 0xFF;
			frame.data[1] = 0xF1;
			frame.data[2] = (unsigned char)((profile << 6) | (inst->aacFreqIndex << 2) | ((inst->aacChannelConfig >> 2) & 1));
			frame.data[3] = (unsigned char)(((inst->aacChannelConfig & 3) << 6) | ((frameLen >> 11) & 3));
			frame.data[4] = (unsigned char)((frameLen >> 3) & 0xFF);
			frame.data[5] = (unsigned char)(((frameLen & 7) << 5) | 0x1F);
			frame.data[6] = 0xFC;
			memcpy(frame.data + 7, input->data, input->len);
			frame.timecode = input->timecode * sampleRate / 1000;
			queuePush(&out, &frame);
			ret = OK;
		}
	}
	pthread_mutex_unlock(&lock);
	if (ret == OK)
		ret = drainQueue(env, &out, list);
	queueClear(&out);
	return ret;
}
