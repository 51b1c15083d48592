/*
 * libkbd stand-in: plays the Cherry POS keyboard's native JNI driver (the natives of
 * com.drarivel.jpos.ServiceLayer, the same in both parts) and its devices from plain files.
 * It is no driver: it talks to no hardware. See README.md, "The libkbd stand-in".
 *
 * Each open*(DeviceName) names a plain file that stands for the device; the lines appended to
 * it after the open are what the device does:
 *   any device    "POWER 0" unplugged, "POWER 1" plugged back      -> PowerNotification(bAdd, type)
 *   keyboard      "<code> <flags>" in hex, a key pressed; "... up" released -> kbdDataOccurred()
 *   MSR           "track1|track2|track3|track4", one swipe; "!NNN" a track read with status NNN
 *                                                                   -> msrDataOccurred()
 *   keylock       "<n>", the key turned to raw position n          -> klkDataOccurred()
 *   tone          what it sounded, "TONE tone1 interToneWait tone2 interSoundWait" a cycle
 *                 (written by AddToneInidicatorSequence; read back it is skipped)
 * startPolling() runs on ServiceLayer's poll thread for ever and makes every callback there.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <unistd.h>
#include <time.h>
#include <sys/stat.h>

#define MAX_DEVICES 32
#define MAX_QUEUE 256
#define MAX_KEYS 512
#define MAX_LINE 1024
#define DEVICE_NOT_FOUND (-14)
#define POLL_MS 20

enum { DEVICE_POSKBD = 1, DEVICE_KLK = 2, DEVICE_MSR = 3, DEVICE_TI = 5 };
/* a slot is free, open, or closed while unplugged: then it still waits for "POWER 1" */
enum { SLOT_FREE = 0, SLOT_OPEN, SLOT_UNPLUGGED };

struct key_row { int index, code, flags; };

struct device {
	int state, type, plugged;
	char path[MAX_LINE];
	long pos;                           /* how far the file has been read */
	int queue[MAX_QUEUE], queued;       /* key indexes, keylock positions or finished tone ids */
	struct key_row keys[MAX_KEYS];
	int nkeys, table_done;
	int decode;                         /* MSR: 1 decoded characters, 0 raw codes */
	unsigned char buzzer;
	jbyte track[4][MAX_LINE];
	int track_len[4];
	int position;                       /* keylock */
	int output_id;                      /* tone: the latest id given */
	unsigned generation;                /* tone: a sequence stops when this changes */
};

static struct device devices[MAX_DEVICES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static struct device *dev(jint handle)
{
	if (handle < 1 || handle > MAX_DEVICES || devices[handle - 1].state != SLOT_OPEN)
		return NULL;
	return &devices[handle - 1];
}

static jint open_device(JNIEnv *env, jstring jpath, int type)
{
	struct stat st;
	const char *path;
	jint handle = DEVICE_NOT_FOUND;
	int i;

	if (jpath == NULL)
		return DEVICE_NOT_FOUND;
	path = (*env)->GetStringUTFChars(env, jpath, NULL);
	if (path == NULL)
		return DEVICE_NOT_FOUND;
	pthread_mutex_lock(&lock);
	if (stat(path, &st) == 0 && strlen(path) < MAX_LINE) {
		for (i = 0; i < MAX_DEVICES; i++)   /* an unplugged device opened again is plugged */
			if (devices[i].state == SLOT_UNPLUGGED && strcmp(devices[i].path, path) == 0)
				devices[i].state = SLOT_FREE;
		for (i = 0; i < MAX_DEVICES; i++)
			if (devices[i].state == SLOT_FREE)
				break;
		if (i < MAX_DEVICES) {
			unsigned generation = devices[i].generation + 1;
			memset(&devices[i], 0, sizeof devices[i]);
			devices[i].generation = generation;
			devices[i].state = SLOT_OPEN;
			devices[i].type = type;
			devices[i].plugged = 1;
			devices[i].decode = 1;
			devices[i].position = 1;
			devices[i].pos = st.st_size;
			strcpy(devices[i].path, path);
			handle = i + 1;
		}
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	return handle;
}

static jint close_device(jint handle)
{
	struct device *d;

	pthread_mutex_lock(&lock);
	d = dev(handle);
	if (d != NULL) {
		d->generation++;
		d->state = d->plugged ? SLOT_FREE : SLOT_UNPLUGGED;
	}
	pthread_mutex_unlock(&lock);
	return d != NULL ? 0 : -1;
}

static void clear_queue(jint handle)
{
	struct device *d;

	pthread_mutex_lock(&lock);
	d = dev(handle);
	if (d != NULL)
		d->queued = 0;
	pthread_mutex_unlock(&lock);
}

/* returns and empties the device's queue */
static int drain(jint handle, jint *data)
{
	struct device *d;
	int n = 0;

	pthread_mutex_lock(&lock);
	d = dev(handle);
	if (d != NULL) {
		n = d->queued;
		memcpy(data, d->queue, n * sizeof(jint));
		d->queued = 0;
	}
	pthread_mutex_unlock(&lock);
	return n;
}

static void push(struct device *d, int value)
{
	if (d->queued < MAX_QUEUE)
		d->queue[d->queued++] = value;
}

/* ---------------------------------------------------------------- core */

JNIEXPORT jbyteArray JNICALL Java_com_drarivel_jpos_ServiceLayer_getVersion(JNIEnv *env, jobject self)
{
	jbyte version[3] = { 1, 0, 0 };
	jbyteArray result = (*env)->NewByteArray(env, 3);

	if (result != NULL)
		(*env)->SetByteArrayRegion(env, result, 0, 3, version);
	return result;
}

JNIEXPORT void JNICALL Java_com_drarivel_jpos_ServiceLayer_stopPolling(JNIEnv *env, jobject self)
{
}

/* what a line asks the poll thread to call back */
struct action { int what, arg1, arg2; };
enum { NONE, POWER, KBD_DATA, KLK_DATA, MSR_DATA, TI_NOTIFICATION };

static void parse_msr(struct device *d, char *line)
{
	char *field = line;
	int t;

	for (t = 0; t < 4; t++) {
		char *end = field != NULL ? strchr(field, '|') : NULL;
		int len, i;

		if (end != NULL)
			*end = '\0';
		d->track_len[t] = 0;
		if (field != NULL && field[0] == '!') {
			d->track[t][0] = (jbyte) atoi(field + 1);
			d->track_len[t] = 1;
		} else if (field != NULL && field[0] != '\0') {
			len = strlen(field);
			d->track[t][0] = 0;
			for (i = 0; i < len && i + 1 < MAX_LINE; i++)
				d->track[t][i + 1] = (jbyte) (d->decode ? field[i] : field[i] - ((t % 2) == 0 ? 0x20 : 0x30));
			d->track_len[t] = i + 1;
		}
		field = end != NULL ? end + 1 : NULL;
	}
}

/* Reads the file's next whole line, if any, and does what it says; the lock is held. */
static int next_line(struct device *d, struct action *a)
{
	char line[MAX_LINE];
	struct stat st;
	FILE *f;
	size_t len;
	unsigned code, flags;
	char up[8];
	int n;

	a->what = NONE;
	if (stat(d->path, &st) != 0)
		return 0;
	if (st.st_size < d->pos)        /* the file was made anew */
		d->pos = 0;
	if (st.st_size == d->pos || (f = fopen(d->path, "r")) == NULL)
		return 0;
	fseek(f, d->pos, SEEK_SET);
	if (fgets(line, sizeof line, f) == NULL || (len = strlen(line)) == 0 || line[len - 1] != '\n') {
		fclose(f);
		return 0;                   /* nothing, or a line not yet ended */
	}
	fclose(f);
	d->pos += len;
	while (len > 0 && (line[len - 1] == '\n' || line[len - 1] == '\r'))
		line[--len] = '\0';

	if (sscanf(line, "POWER %d", &n) == 1) {
		d->plugged = n != 0;
		a->what = POWER;
		a->arg1 = d->plugged;
		a->arg2 = d->type;
		if (d->state == SLOT_UNPLUGGED && d->plugged)
			d->state = SLOT_FREE;   /* told the service; it opens the device anew */
		return 1;
	}
	if (d->state != SLOT_OPEN)
		return 1;
	switch (d->type) {
	case DEVICE_POSKBD:
		n = sscanf(line, "%x %x %7s", &code, &flags, up);
		if (n >= 2) {
			int i;
			for (i = 0; i < d->nkeys; i++)
				if (d->keys[i].code == (int) code && d->keys[i].flags == (int) flags)
					break;
			if (i < d->nkeys) {
				push(d, d->keys[i].index | (n == 3 && strcmp(up, "up") == 0 ? (int) 0x80000000 : 0));
				a->what = KBD_DATA;
			}
		}
		break;
	case DEVICE_KLK:
		if (sscanf(line, "%d", &n) == 1) {
			d->position = n;
			push(d, n);
			a->what = KLK_DATA;
		}
		break;
	case DEVICE_MSR:
		if (strncmp(line, "POWER", 5) != 0) {
			parse_msr(d, line);
			a->what = MSR_DATA;
		}
		break;
	}
	return 1;
}

JNIEXPORT void JNICALL Java_com_drarivel_jpos_ServiceLayer_startPolling(JNIEnv *env, jobject self)
{
	jclass cls = (*env)->GetObjectClass(env, self);
	jmethodID kbd = (*env)->GetMethodID(env, cls, "kbdDataOccurred", "()V");
	jmethodID klk = (*env)->GetMethodID(env, cls, "klkDataOccurred", "()V");
	jmethodID msr = (*env)->GetMethodID(env, cls, "msrDataOccurred", "()V");
	jmethodID ti = (*env)->GetMethodID(env, cls, "tiNotification", "(II)V");
	jmethodID power = (*env)->GetMethodID(env, cls, "PowerNotification", "(II)V");
	struct timespec nap = { 0, POLL_MS * 1000000L };
	int i;

	(*env)->ExceptionClear(env);
	for (;;) {
		for (i = 0; i < MAX_DEVICES; i++) {
			struct action a;
			int more = 1;

			while (more) {
				pthread_mutex_lock(&lock);
				more = devices[i].state != SLOT_FREE && next_line(&devices[i], &a);
				if (!more && devices[i].state == SLOT_OPEN && devices[i].type == DEVICE_TI
						&& devices[i].queued > 0) {
					/* a sequence sounded: its output id */
					a.what = TI_NOTIFICATION;
					a.arg1 = devices[i].queue[0];
					memmove(devices[i].queue, devices[i].queue + 1, --devices[i].queued * sizeof(int));
					more = 1;
				}
				pthread_mutex_unlock(&lock);
				if (!more)
					break;
				/* no lock held: the service calls back into this library on this thread */
				switch (a.what) {
				case POWER:
					if (power) (*env)->CallVoidMethod(env, self, power, a.arg1, a.arg2);
					break;
				case KBD_DATA:
					if (kbd) (*env)->CallVoidMethod(env, self, kbd);
					break;
				case KLK_DATA:
					if (klk) (*env)->CallVoidMethod(env, self, klk);
					break;
				case MSR_DATA:
					if (msr) (*env)->CallVoidMethod(env, self, msr);
					break;
				case TI_NOTIFICATION:
					if (ti) (*env)->CallVoidMethod(env, self, ti, 0, a.arg1);
					break;
				}
				if ((*env)->ExceptionCheck(env)) {
					(*env)->ExceptionDescribe(env);
					(*env)->ExceptionClear(env);
				}
			}
		}
		nanosleep(&nap, NULL);
	}
}

/* ---------------------------------------------------------------- keyboard */

/* the natives that only answer success: the stand-in has nothing to enable, claim or configure */
#define ACCEPTED(name) \
	JNIEXPORT jint JNICALL Java_com_drarivel_jpos_ServiceLayer_##name(JNIEnv *env, jobject self, jint h) \
	{ \
		return 0; \
	}
ACCEPTED(enablekeyBoard) ACCEPTED(disableKeyBoard) ACCEPTED(claimKeyboard) ACCEPTED(releaseKeyboard)
ACCEPTED(enableMSR) ACCEPTED(disableMSR) ACCEPTED(claimMSR) ACCEPTED(releaseMSR)
ACCEPTED(enableKeylock) ACCEPTED(disableKeylock) ACCEPTED(getPositionCount)
ACCEPTED(enableToneIndicator) ACCEPTED(disableToneIndicator) ACCEPTED(claimToneIndicator) ACCEPTED(releaseToneIndicator)

JNIEXPORT jint JNICALL Java_com_drarivel_jpos_ServiceLayer_writeKeylockConfig(JNIEnv *env, jobject self, jint h, jbyteArray data)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_drarivel_jpos_ServiceLayer_openKeyBoard(JNIEnv *env, jobject self, jstring path)
{
	return open_device(env, path, DEVICE_POSKBD);
}

JNIEXPORT void JNICALL Java_com_drarivel_jpos_ServiceLayer_closeKeyBoard(JNIEnv *env, jobject self, jint h)
{
	close_device(h);
}

JNIEXPORT void JNICALL Java_com_drarivel_jpos_ServiceLayer_clearKeyBoardInput(JNIEnv *env, jobject self, jint h)
{
	clear_queue(h);
}

JNIEXPORT jint JNICALL Java_com_drarivel_jpos_ServiceLayer_setposkey(JNIEnv *env, jobject self, jint h, jintArray row)
{
	jint r[5];
	struct device *d;
	int result = -1;

	if (row == NULL || (*env)->GetArrayLength(env, row) < 5)
		return -1;
	(*env)->GetIntArrayRegion(env, row, 0, 5, r);
	pthread_mutex_lock(&lock);
	d = dev(h);
	if (d != NULL) {
		if (d->table_done) {        /* a new table */
			d->nkeys = 0;
			d->table_done = 0;
		}
		if (d->nkeys < MAX_KEYS) {
			d->keys[d->nkeys].index = r[0];
			d->keys[d->nkeys].code = r[1];
			d->keys[d->nkeys].flags = r[4];
			d->nkeys++;
			result = 0;
		}
	}
	pthread_mutex_unlock(&lock);
	return result;
}

JNIEXPORT jint JNICALL Java_com_drarivel_jpos_ServiceLayer_writeKeyboardConfig(JNIEnv *env, jobject self, jint h)
{
	struct device *d;

	pthread_mutex_lock(&lock);
	d = dev(h);
	if (d != NULL)
		d->table_done = 1;
	pthread_mutex_unlock(&lock);
	return d != NULL ? 0 : -1;
}

JNIEXPORT jintArray JNICALL Java_com_drarivel_jpos_ServiceLayer_getKbdData(JNIEnv *env, jobject self, jint h)
{
	jint data[MAX_QUEUE];
	int n = drain(h, data);
	jintArray result = (*env)->NewIntArray(env, n);
	if (result != NULL)
		(*env)->SetIntArrayRegion(env, result, 0, n, data);
	return result;
}

/* ---------------------------------------------------------------- MSR */

JNIEXPORT jint JNICALL Java_com_drarivel_jpos_ServiceLayer_openMSR(JNIEnv *env, jobject self, jstring path)
{
	return open_device(env, path, DEVICE_MSR);
}

JNIEXPORT void JNICALL Java_com_drarivel_jpos_ServiceLayer_closeMSR(JNIEnv *env, jobject self, jint h)
{
	close_device(h);
}

JNIEXPORT void JNICALL Java_com_drarivel_jpos_ServiceLayer_clearMSRInput(JNIEnv *env, jobject self, jint h)
{
	struct device *d;

	pthread_mutex_lock(&lock);
	d = dev(h);
	if (d != NULL)
		memset(d->track_len, 0, sizeof d->track_len);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_drarivel_jpos_ServiceLayer_writeMSRConfig(JNIEnv *env, jobject self, jint h, jbyteArray data)
{
	struct device *d;
	jbyte buzzer = 0;

	if (data != NULL && (*env)->GetArrayLength(env, data) > 0)
		(*env)->GetByteArrayRegion(env, data, 0, 1, &buzzer);
	pthread_mutex_lock(&lock);
	d = dev(h);
	if (d != NULL)
		d->buzzer = (unsigned char) buzzer;
	pthread_mutex_unlock(&lock);
	return d != NULL ? 0 : -1;
}

static jint power_state(jint h)
{
	struct device *d;
	jint state;

	pthread_mutex_lock(&lock);
	d = dev(h);
	state = d != NULL && d->plugged ? 0 : 1;
	pthread_mutex_unlock(&lock);
	return state;
}

JNIEXPORT jint JNICALL Java_com_drarivel_jpos_ServiceLayer_getMSRPowerState(JNIEnv *env, jobject self, jint h)
{
	return power_state(h);
}

JNIEXPORT void JNICALL Java_com_drarivel_jpos_ServiceLayer_setDecodeMSRData(JNIEnv *env, jobject self, jint h, jint status)
{
	struct device *d;

	pthread_mutex_lock(&lock);
	d = dev(h);
	if (d != NULL)
		d->decode = status != 0;
	pthread_mutex_unlock(&lock);
}

static jbyteArray track(JNIEnv *env, jint h, int t)
{
	jbyte data[MAX_LINE];
	int n = 0;
	struct device *d;
	jbyteArray result;

	pthread_mutex_lock(&lock);
	d = dev(h);
	if (d != NULL) {
		n = d->track_len[t];
		memcpy(data, d->track[t], n);
	}
	pthread_mutex_unlock(&lock);
	result = (*env)->NewByteArray(env, n);
	if (result != NULL)
		(*env)->SetByteArrayRegion(env, result, 0, n, data);
	return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_drarivel_jpos_ServiceLayer_getMsrTrack1Data(JNIEnv *env, jobject self, jint h)
{
	return track(env, h, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_drarivel_jpos_ServiceLayer_getMsrTrack2Data(JNIEnv *env, jobject self, jint h)
{
	return track(env, h, 1);
}

JNIEXPORT jbyteArray JNICALL Java_com_drarivel_jpos_ServiceLayer_getMsrTrack3Data(JNIEnv *env, jobject self, jint h)
{
	return track(env, h, 2);
}

JNIEXPORT jbyteArray JNICALL Java_com_drarivel_jpos_ServiceLayer_getMsrTrack4Data(JNIEnv *env, jobject self, jint h)
{
	return track(env, h, 3);
}

/* ---------------------------------------------------------------- keylock */

JNIEXPORT jint JNICALL Java_com_drarivel_jpos_ServiceLayer_openKeyLock(JNIEnv *env, jobject self, jstring path)
{
	return open_device(env, path, DEVICE_KLK);
}

JNIEXPORT jint JNICALL Java_com_drarivel_jpos_ServiceLayer_closeKeyLock(JNIEnv *env, jobject self, jint h)
{
	return close_device(h);
}

JNIEXPORT jint JNICALL Java_com_drarivel_jpos_ServiceLayer_getKeylockPowerState(JNIEnv *env, jobject self, jint h)
{
	return power_state(h);
}

JNIEXPORT jint JNICALL Java_com_drarivel_jpos_ServiceLayer_getKeyLockPosition(JNIEnv *env, jobject self, jint h)
{
	struct device *d;
	jint position = 0;

	pthread_mutex_lock(&lock);
	d = dev(h);
	if (d != NULL)
		position = d->position;
	pthread_mutex_unlock(&lock);
	return position;
}

JNIEXPORT jbyteArray JNICALL Java_com_drarivel_jpos_ServiceLayer_getKeyLockData(JNIEnv *env, jobject self, jint h)
{
	jint queued[MAX_QUEUE];
	jbyte data[MAX_QUEUE];
	int n = drain(h, queued), i;
	jbyteArray result;

	for (i = 0; i < n; i++)
		data[i] = (jbyte) queued[i];
	result = (*env)->NewByteArray(env, n);
	if (result != NULL)
		(*env)->SetByteArrayRegion(env, result, 0, n, data);
	return result;
}

/* ---------------------------------------------------------------- tone indicator */

JNIEXPORT jint JNICALL Java_com_drarivel_jpos_ServiceLayer_openToneIndicator(JNIEnv *env, jobject self, jstring path)
{
	return open_device(env, path, DEVICE_TI);
}

JNIEXPORT void JNICALL Java_com_drarivel_jpos_ServiceLayer_closeToneIndicator(JNIEnv *env, jobject self, jint h)
{
	close_device(h);
}

/* stops what is sounding or waiting, with no notification */
JNIEXPORT void JNICALL Java_com_drarivel_jpos_ServiceLayer_clearToneIndicatorOutput(JNIEnv *env, jobject self, jint h)
{
	struct device *d;

	pthread_mutex_lock(&lock);
	d = dev(h);
	if (d != NULL) {
		d->generation++;
		d->queued = 0;
	}
	pthread_mutex_unlock(&lock);
}

struct sequence {
	struct device *d;
	unsigned generation;
	int id, cycles, tone1, tone2, inter_tone, inter_sound;
};

static int still(const struct sequence *s)
{
	int result;

	pthread_mutex_lock(&lock);
	result = s->d->state == SLOT_OPEN && s->d->generation == s->generation;
	pthread_mutex_unlock(&lock);
	return result;
}

/* waits ms, in short naps; 0 when the sequence was stopped meanwhile */
static int wait_ms(const struct sequence *s, int ms)
{
	struct timespec nap = { 0, 5 * 1000000L };

	for (; ms > 0; ms -= 5) {
		if (!still(s))
			return 0;
		nanosleep(&nap, NULL);
	}
	return still(s);
}

/* sounds the sequence in real time, a line in the device's file for each cycle sounded */
static int sound(struct sequence *s)
{
	int c;

	for (c = 0; s->cycles < 0 || c < s->cycles; c++) {
		FILE *f;

		if (!wait_ms(s, s->tone1) || !wait_ms(s, s->inter_tone) || !wait_ms(s, s->tone2)
				|| !wait_ms(s, s->inter_sound))
			return 0;
		pthread_mutex_lock(&lock);
		f = fopen(s->d->path, "a");
		if (f != NULL) {
			fprintf(f, "TONE %d %d %d %d\n", s->tone1, s->inter_tone, s->tone2, s->inter_sound);
			fclose(f);
		}
		pthread_mutex_unlock(&lock);
	}
	return 1;
}

static void *sound_async(void *arg)
{
	struct sequence *s = arg;

	if (sound(s)) {
		pthread_mutex_lock(&lock);
		if (s->d->state == SLOT_OPEN && s->d->generation == s->generation)
			push(s->d, s->id);      /* startPolling calls tiNotification(0, id) */
		pthread_mutex_unlock(&lock);
	}
	free(s);
	return NULL;
}

/* the services pass (handle, async, cycles, tone1, tone2, interToneWait, interSoundWait, outputId) */
JNIEXPORT jint JNICALL Java_com_drarivel_jpos_ServiceLayer_AddToneInidicatorSequence(JNIEnv *env, jobject self,
		jint h, jint async, jint cycles, jint tone1, jint tone2, jint inter_tone, jint inter_sound, jint output_id)
{
	struct sequence *s = calloc(1, sizeof *s);
	pthread_t thread;
	int result = 0;

	if (s == NULL)
		return -1;
	pthread_mutex_lock(&lock);
	s->d = dev(h);
	if (s->d != NULL) {
		s->generation = s->d->generation;
		if (async)
			s->id = ++s->d->output_id;
	}
	pthread_mutex_unlock(&lock);
	if (s->d == NULL) {
		free(s);
		return -1;
	}
	s->cycles = cycles;
	s->tone1 = tone1;
	s->tone2 = tone2;
	s->inter_tone = inter_tone;
	s->inter_sound = inter_sound;
	if (!async) {
		sound(s);
		free(s);
	} else if (pthread_create(&thread, NULL, sound_async, s) == 0) {
		pthread_detach(thread);
	} else {
		free(s);
		result = -1;
	}
	return result;
}

JNIEXPORT jint JNICALL Java_com_drarivel_jpos_ServiceLayer_getToneIndicatorOutputId(JNIEnv *env, jobject self, jint h)
{
	struct device *d;
	jint id = 0;

	pthread_mutex_lock(&lock);
	d = dev(h);
	if (d != NULL)
		id = d->output_id;
	pthread_mutex_unlock(&lock);
	return id;
}
