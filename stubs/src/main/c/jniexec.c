/*
 * Stands in for the agent's native command runner, lib/native/jniexec-<32|64>.so under eum.home,
 * which the product ships as a binary and which is not in its source. It backs the two native
 * methods of com.calvodex.eum.util.CmdExecutor. Their one argument holds the interpreter (" " for
 * none), the command with its arguments, and last the name of the output file; the command runs
 * with standard output and error written to <eum.home>/temp/<that name> (webnms.rootdir when
 * eum.home is not set), and the call returns once the command has ended: 0 when it ran, -1 when
 * it could not be started.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>

extern char **environ;

static char *copyString(JNIEnv *env, jstring value)
{
	if (value == NULL) {
		return strdup("");
	}
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	char *copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
	return copy;
}

static char *systemProperty(JNIEnv *env, const char *name)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, name));
	return value == NULL ? NULL : copyString(env, value);
}

static jint execute(JNIEnv *env, jobjectArray parameters)
{
	jsize count = (*env)->GetArrayLength(env, parameters);
	if (count < 3) {
		return -1;
	}
	char **argv = calloc(count, sizeof(char *));
	int argc = 0;
	for (jsize i = 0; i < count - 1; i++) {
		char *arg = copyString(env, (jstring) (*env)->GetObjectArrayElement(env, parameters, i));
		if (i == 0 && strspn(arg, " ") == strlen(arg)) {
			free(arg);
			continue;
		}
		argv[argc++] = arg;
	}
	char *fileName = copyString(env, (jstring) (*env)->GetObjectArrayElement(env, parameters, count - 1));
	char *home = systemProperty(env, "eum.home");
	if (home == NULL) {
		home = systemProperty(env, "webnms.rootdir");
	}
	size_t length = strlen(home ? home : "") + strlen(fileName) + 8;
	char *outputFile = malloc(length);
	snprintf(outputFile, length, "%s/temp/%s", home ? home : "", fileName);

	posix_spawn_file_actions_t actions;
	posix_spawn_file_actions_init(&actions);
	posix_spawn_file_actions_addopen(&actions, 0, "/dev/null", O_RDONLY, 0);
	posix_spawn_file_actions_addopen(&actions, 1, outputFile, O_WRONLY | O_CREAT | O_TRUNC, 0644);
	posix_spawn_file_actions_adddup2(&actions, 1, 2);
	pid_t pid;
	int state = argc > 0 ? posix_spawn(&pid, argv[0], &actions, NULL, argv, environ) : -1;
	posix_spawn_file_actions_destroy(&actions);
	if (state == 0) {
		int status;
		while (waitpid(pid, &status, 0) < 0 && errno == EINTR) {
		}
	}

	for (int i = 0; i < argc; i++) {
		free(argv[i]);
	}
	free(argv);
	free(fileName);
	free(home);
	free(outputFile);
	return state == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_calvodex_eum_util_CmdExecutor_jniExecuteCommand(JNIEnv *env, jobject self, jobjectArray parameters)
{
	return execute(env, parameters);
}

JNIEXPORT jint JNICALL Java_com_calvodex_eum_util_CmdExecutor_jniPingExecuteCommand(JNIEnv *env, jobject self, jobjectArray parameters)
{
	return execute(env, parameters);
}
