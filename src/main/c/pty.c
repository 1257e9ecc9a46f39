/* libbrivero-pty: the natives of com.brivero.next.coreterminal.PtySession. */
#define _GNU_SOURCE
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/wait.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>

static void throw_io(JNIEnv *env, const char *what, int error)
{
    char message[256];
    snprintf(message, sizeof message, "%s: %s", what, strerror(error));
    jclass type = (*env)->FindClass(env, "java/io/IOException");
    if (type != NULL) (*env)->ThrowNew(env, type, message);
}

static void free_strings(char **strings)
{
    if (strings == NULL) return;
    for (char **s = strings; *s != NULL; s++) free(*s);
    free(strings);
}

/* Copies a byte[][] into a NULL-terminated array of C strings. */
static char **strings_of(JNIEnv *env, jobjectArray array)
{
    jsize count = (*env)->GetArrayLength(env, array);
    char **result = calloc((size_t) count + 1, sizeof(char *));
    if (result == NULL) return NULL;
    for (jsize i = 0; i < count; i++) {
        jbyteArray item = (*env)->GetObjectArrayElement(env, array, i);
        jsize length = (*env)->GetArrayLength(env, item);
        result[i] = malloc((size_t) length + 1);
        if (result[i] == NULL) {
            free_strings(result);
            return NULL;
        }
        (*env)->GetByteArrayRegion(env, item, 0, length, (jbyte *) result[i]);
        result[i][length] = 0;
        (*env)->DeleteLocalRef(env, item);
    }
    return result;
}

/* Exit code as a shell reports it: the status, or 128 plus the signal. */
static int decode(int status)
{
    if (WIFEXITED(status)) return WEXITSTATUS(status);
    if (WIFSIGNALED(status)) return 128 + WTERMSIG(status);
    return -1;
}

/* Runs in the forked child: only async-signal-safe calls until execve. */
static void child(const char *slave_name, int report, char **argv, char **environment)
{
    sigset_t all;
    sigemptyset(&all);
    sigprocmask(SIG_SETMASK, &all, NULL);
    struct sigaction plain;
    memset(&plain, 0, sizeof plain);
    plain.sa_handler = SIG_DFL;
    for (int sig = 1; sig < NSIG; sig++) sigaction(sig, &plain, NULL);

    int slave = -1;
    if (setsid() < 0 || (slave = open(slave_name, O_RDWR)) < 0 ||
            ioctl(slave, TIOCSCTTY, 0) < 0 || dup2(slave, 0) < 0 || dup2(slave, 1) < 0 ||
            dup2(slave, 2) < 0) {
        int error = errno;
        (void) !write(report, &error, sizeof error);
        _exit(127);
    }
    if (close_range(3, ~0U, CLOSE_RANGE_CLOEXEC) < 0) {
        long max = sysconf(_SC_OPEN_MAX);
        for (int fd = 3; fd < (max > 0 && max < 65536 ? max : 65536); fd++)
            if (fd != report) fcntl(fd, F_SETFD, FD_CLOEXEC);
    }
    execve(argv[0], argv, environment);
    int error = errno;
    (void) !write(report, &error, sizeof error);
    _exit(127);
}

JNIEXPORT jintArray JNICALL Java_com_brivero_next_coreterminal_PtySession_nativeCreate(
        JNIEnv *env, jclass type, jobjectArray argv_array, jobjectArray environment_array,
        jint rows, jint columns)
{
    (void) type;
    char **argv = strings_of(env, argv_array);
    char **environment = strings_of(env, environment_array);
    if (argv == NULL || environment == NULL) {
        free_strings(argv);
        free_strings(environment);
        throw_io(env, "pty arguments", ENOMEM);
        return NULL;
    }
    const char *step = "posix_openpt";
    int master = posix_openpt(O_RDWR | O_NOCTTY | O_CLOEXEC), report[2] = {-1, -1};
    char slave_name[128];
    struct winsize size = {.ws_row = (unsigned short) rows, .ws_col = (unsigned short) columns};
    struct termios modes;
    pid_t pid = -1;
    if (master < 0) goto failed;
    step = "grantpt";
    if (grantpt(master) < 0) goto failed;
    step = "unlockpt";
    if (unlockpt(master) < 0) goto failed;
    step = "ptsname";
    if ((errno = ptsname_r(master, slave_name, sizeof slave_name)) != 0) goto failed;
    step = "TIOCSWINSZ";
    if (ioctl(master, TIOCSWINSZ, &size) < 0) goto failed;
    if (tcgetattr(master, &modes) == 0) {
        modes.c_iflag |= IUTF8;
        tcsetattr(master, TCSANOW, &modes);
    }
    step = "pipe";
    if (pipe2(report, O_CLOEXEC) < 0) goto failed;
    step = "fork";
    pid = fork();
    if (pid < 0) goto failed;
    if (pid == 0) child(slave_name, report[1], argv, environment);
    close(report[1]);
    report[1] = -1;
    free_strings(argv);
    free_strings(environment);
    argv = environment = NULL;

    int error = 0;
    ssize_t got;
    do got = read(report[0], &error, sizeof error); while (got < 0 && errno == EINTR);
    close(report[0]);
    if (got > 0) {
        int status;
        while (waitpid(pid, &status, 0) < 0 && errno == EINTR) {}
        close(master);
        throw_io(env, "exec", error);
        return NULL;
    }
    fcntl(master, F_SETFL, fcntl(master, F_GETFL) | O_NONBLOCK);
    jintArray result = (*env)->NewIntArray(env, 2);
    if (result == NULL) return NULL;
    jint values[2] = {master, pid};
    (*env)->SetIntArrayRegion(env, result, 0, 2, values);
    return result;

failed:;
    int cause = errno;
    if (master >= 0) close(master);
    if (report[0] >= 0) close(report[0]);
    if (report[1] >= 0) close(report[1]);
    free_strings(argv);
    free_strings(environment);
    throw_io(env, step, cause);
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_brivero_next_coreterminal_PtySession_nativeRead(
        JNIEnv *env, jclass type, jint master, jbyteArray buffer, jint timeout)
{
    (void) type;
    struct pollfd poller = {.fd = master, .events = POLLIN};
    int ready = poll(&poller, 1, timeout);
    if (ready < 0) {
        if (errno == EINTR) return 0;
        throw_io(env, "poll", errno);
        return 0;
    }
    if (ready == 0) return 0;
    if ((poller.revents & POLLIN) == 0) return (poller.revents & (POLLHUP | POLLERR)) ? -1 : 0;
    jbyte chunk[4096];
    jsize length = (*env)->GetArrayLength(env, buffer);
    ssize_t count = read(master, chunk, length < (jsize) sizeof chunk ? (size_t) length : sizeof chunk);
    if (count < 0) {
        if (errno == EAGAIN || errno == EINTR) return 0;
        if (errno == EIO) return -1;
        throw_io(env, "read", errno);
        return 0;
    }
    if (count == 0) return -1;
    (*env)->SetByteArrayRegion(env, buffer, 0, (jsize) count, chunk);
    return (jint) count;
}

JNIEXPORT jint JNICALL Java_com_brivero_next_coreterminal_PtySession_nativeWrite(
        JNIEnv *env, jclass type, jint master, jbyteArray buffer, jint offset, jint length)
{
    (void) type;
    jbyte chunk[8192];
    if (length > (jint) sizeof chunk) length = sizeof chunk;
    (*env)->GetByteArrayRegion(env, buffer, offset, length, chunk);
    ssize_t count = write(master, chunk, (size_t) length);
    if (count < 0) {
        /* EIO: the child side is gone; the next read reports the end. */
        if (errno == EAGAIN || errno == EINTR || errno == EIO) return 0;
        throw_io(env, "write", errno);
        return 0;
    }
    return (jint) count;
}

JNIEXPORT void JNICALL Java_com_brivero_next_coreterminal_PtySession_nativeResize(
        JNIEnv *env, jclass type, jint master, jint rows, jint columns)
{
    (void) type;
    struct winsize size = {.ws_row = (unsigned short) rows, .ws_col = (unsigned short) columns};
    if (ioctl(master, TIOCSWINSZ, &size) < 0) throw_io(env, "TIOCSWINSZ", errno);
}

JNIEXPORT jint JNICALL Java_com_brivero_next_coreterminal_PtySession_nativeWait(
        JNIEnv *env, jclass type, jint pid)
{
    (void) type;
    int status;
    pid_t done;
    do done = waitpid(pid, &status, WNOHANG); while (done < 0 && errno == EINTR);
    if (done < 0) {
        throw_io(env, "waitpid", errno);
        return -1;
    }
    return done == 0 ? -1 : decode(status);
}

JNIEXPORT jint JNICALL Java_com_brivero_next_coreterminal_PtySession_nativeClose(
        JNIEnv *env, jclass type, jint master, jint pid)
{
    (void) type;
    int closed = close(master), close_error = errno;
    int result = -1;
    if (pid > 0) {
        int status;
        pid_t done = waitpid(pid, &status, WNOHANG);
        if (done == 0) {
            /* Hang up the child's process group, give it 200 ms, then kill it. */
            kill(-pid, SIGHUP);
            kill(pid, SIGHUP);
            struct timespec pause = {0, 10 * 1000 * 1000};
            for (int i = 0; i < 20 && (done = waitpid(pid, &status, WNOHANG)) == 0; i++)
                nanosleep(&pause, NULL);
            if (done == 0) {
                kill(-pid, SIGKILL);
                kill(pid, SIGKILL);
                do done = waitpid(pid, &status, 0); while (done < 0 && errno == EINTR);
            }
        }
        if (done == pid) result = decode(status);
    }
    if (closed < 0 && close_error != EINTR) throw_io(env, "close", close_error);
    return result;
}
