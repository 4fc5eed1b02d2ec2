/*
 * Stand-in for the native PrinoTroLib (the MfgTool MfgLib_* flashing library) and for the i.MX6 board it flashes on USB.
 * The library part does its work from its input: handles, settings, the UCL file (read with libxml2), the log file,
 * the callbacks and a run on a thread of its own. The board is a plain simulated one: it arrives for each phase, runs
 * each command in tens of milliseconds, fails a command whose file is missing and leaves USB on a push of "$ reboot".
 * The structures are laid out as JNA lays out the Java ones on Linux: char is wchar_t, boolean a 4-byte int.
 */
#include <iconv.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <wchar.h>

#include <libxml/parser.h>

#define MAX_CHARS 260
#define PATH_CHARS 4096
#define OPERATION_ID 1
#define MAX_ATTEMPTS 3
#define PROGRESS_STEPS 4
#define MAX_STEP_BYTES (1024 * 1024)
#define STEP_MICROSECONDS 20000
#define HUB_NAME "USB Root Hub"

enum {
    MFGLIB_ERROR_SUCCESS = 0x00,
    MFGLIB_ERROR_FILE_NOT_EXIST = 0x04,
    MFGLIB_ERROR_INVALID_PARAM = 0x05,
    MFGLIB_ERROR_XML_NO_STATE_ITEM = 0x0B,
    MFGLIB_ERROR_XML_NO_MATCHED_LIST = 0x0C,
    MFGLIB_ERROR_XML_NO_CMDS_IN_LIST = 0x0D,
    MFGLIB_ERROR_INVALID_OPERATION_ID = 0x0E,
    MFGLIB_ERROR_LOG_FILE_OPEN_FAILED = 0x0F,
    MFGLIB_ERROR_DEV_MANAGER_IS_RUNNING = 0x12,
    MFGLIB_ERROR_THREAD_CREATE_FAILED = 0x13,
    MFGLIB_ERROR_FILE_OPEN_FAILED = 0x15,
    MFGLIB_ERROR_CONDITION_NOT_READY = 0x19,
    MFGLIB_ERROR_CALLBACK_INVALID_TYPE = 0x1B,
    MFGLIB_ERROR_ALREADY_INITIALIZED = 0x1D,
    MFGLIB_ERROR_NOT_INITIALIZED = 0x20
};

enum { MX_DEVICE_ARRIVAL_EVT, MX_VOLUME_ARRIVAL_EVT, MX_DEVICE_REMOVAL_EVT, MX_VOLUME_REMOVAL_EVT };
enum { MX_BOOTSTRAP, MX_UPDATER, MX_DISCONNECTED };
enum { DEVICE_CHANGE, OPERATE_RESULT_TYPE };
enum { CMD_COMPLETE = 1, CMD_ERROR = 2, CMD_RUNNING = 3 };
enum { FAILED, DONE, GONE };

typedef struct {
    int OperationID;
    wchar_t cmdInfo[MAX_CHARS];
    int cmdIndex;
    int cmdStatus;
    int bProgressWithinCommand;
    int DoneWithinCommand;
    int TotalWithinCommand;
    int CurrentPhaseIndex;
} OPERATE_RESULT;

typedef struct {
    int OperationID;
    char Hub[MAX_CHARS];
    int HubIndex;
    int PortIndex;
    int Event;
    char DeviceDesc[MAX_CHARS];
    char DriverLetter;
} DEVICE_CHANGE_NOTIFY;

typedef struct {
    int OperationID;
    int bConnected;
    wchar_t HubName[MAX_CHARS];
    int HubIndex;
    int PortIndex;
    wchar_t DeviceDesc[MAX_CHARS];
    int ConnectedDeviceState;
} OPERATION_INFORMATION;

typedef struct {
    unsigned int OperationInfoNumbers;
    OPERATION_INFORMATION *pOperationInfo;
} OPERATIONS_INFORMATION;

typedef struct {
    wchar_t szName[MAX_CHARS];
    unsigned int index;
    unsigned int uiVid;
    unsigned int uiPid;
    unsigned int uiPhaseCommandNumbers;
} PHASE_INFORMATION;

typedef struct {
    unsigned int PhaseInfoNumbers;
    PHASE_INFORMATION *pPhaseInfo;
} PHASES_INFORMATION;

typedef void (*Callback)(void *);

typedef struct {
    char name[MAX_CHARS];
    char dev[MAX_CHARS];
    unsigned int vid;
    unsigned int pid;
    unsigned int commands;
} Phase;

typedef struct {
    char state[MAX_CHARS];
    char type[MAX_CHARS];
    char body[MAX_CHARS];
    char file[PATH_CHARS];
    char text[MAX_CHARS];
} Command;

typedef struct Instance {
    struct Instance *next;
    char profile[MAX_CHARS];
    char list[MAX_CHARS];
    char ucl[PATH_CHARS];
    unsigned int maxBoards;
    FILE *log;
    Phase *phases;
    unsigned int phaseCount;
    Command *commands;
    unsigned int commandCount;
    Callback deviceChange;
    Callback operateResult;
    pthread_t thread;
    int threadStarted;
    volatile int stopRequested;
    int connected;
    int deviceState;
    char deviceDesc[MAX_CHARS];
} Instance;

static int initialized;
static Instance *instances;
/* guards the callbacks, the log while a run goes on, and the board's state */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void convert(const char *to, const char *from, const void *in, size_t inBytes, void *out, size_t outBytes)
{
    iconv_t cd = iconv_open(to, from);
    char *source = (char *)in;
    char *target = out;
    size_t room = outBytes - sizeof(wchar_t);

    memset(out, 0, outBytes);
    iconv(cd, &source, &inBytes, &target, &room);
    iconv_close(cd);
}

static void narrow(const wchar_t *text, char *out, size_t size)
{
    convert("UTF-8", "WCHAR_T", text, wcslen(text) * sizeof(wchar_t), out, size);
}

static void widen(const char *text, wchar_t *out, size_t count)
{
    convert("WCHAR_T", "UTF-8", text, strlen(text), out, count * sizeof(wchar_t));
}

static void log_line(Instance *in, const char *format, ...)
{
    va_list args;

    va_start(args, format);
    vfprintf(in->log, format, args);
    va_end(args);
    fputc('\n', in->log);
    fflush(in->log);
}

static int find(void *handle, Instance **found)
{
    Instance *in;

    if (!initialized)
        return MFGLIB_ERROR_NOT_INITIALIZED;
    for (in = instances; in != NULL; in = in->next) {
        if (in == handle) {
            *found = in;
            return MFGLIB_ERROR_SUCCESS;
        }
    }
    return MFGLIB_ERROR_INVALID_PARAM;
}

static int find_operation(void *handle, Instance **found)
{
    int error = find(handle, found);

    if (error == MFGLIB_ERROR_SUCCESS && (*found)->log == NULL)
        error = MFGLIB_ERROR_CONDITION_NOT_READY;
    return error;
}

static void report_device(Instance *in, int event)
{
    DEVICE_CHANGE_NOTIFY notify;

    memset(&notify, 0, sizeof notify);
    notify.OperationID = OPERATION_ID;
    snprintf(notify.Hub, sizeof notify.Hub, "%s", HUB_NAME);
    notify.HubIndex = 1;
    notify.PortIndex = 1;
    notify.Event = event;
    pthread_mutex_lock(&lock);
    snprintf(notify.DeviceDesc, sizeof notify.DeviceDesc, "%s", in->deviceDesc);
    log_line(in, "device event %d: %s", event, in->deviceDesc);
    if (in->deviceChange != NULL)
        in->deviceChange(&notify);
    pthread_mutex_unlock(&lock);
    usleep(STEP_MICROSECONDS);
}

static void report(Instance *in, int status, const char *info, unsigned int cmdIndex, unsigned int phase,
                   int within, long done, long total)
{
    OPERATE_RESULT result;

    memset(&result, 0, sizeof result);
    result.OperationID = OPERATION_ID;
    widen(info, result.cmdInfo, MAX_CHARS);
    result.cmdIndex = cmdIndex;
    result.cmdStatus = status;
    result.bProgressWithinCommand = within;
    result.DoneWithinCommand = done;
    result.TotalWithinCommand = total;
    result.CurrentPhaseIndex = phase;
    pthread_mutex_lock(&lock);
    log_line(in, "result: status %d, phase %u, command %u, %ld of %ld bytes: %s",
             status, phase, cmdIndex, done, total, info);
    if (in->operateResult != NULL)
        in->operateResult(&result);
    pthread_mutex_unlock(&lock);
    usleep(STEP_MICROSECONDS);
}

static void arrive(Instance *in, const Phase *phase)
{
    pthread_mutex_lock(&lock);
    in->connected = 1;
    in->deviceState = strcmp(phase->dev, "MSC") == 0 ? MX_UPDATER : MX_BOOTSTRAP;
    snprintf(in->deviceDesc, sizeof in->deviceDesc, "%.200s %04X:%04X", phase->dev, phase->vid, phase->pid);
    pthread_mutex_unlock(&lock);
    report_device(in, MX_DEVICE_ARRIVAL_EVT);
    if (in->deviceState == MX_UPDATER)
        report_device(in, MX_VOLUME_ARRIVAL_EVT);
}

static void leave(Instance *in, int event)
{
    pthread_mutex_lock(&lock);
    in->connected = 0;
    in->deviceState = MX_DISCONNECTED;
    pthread_mutex_unlock(&lock);
    report_device(in, event);
}

static int execute(Instance *in, const Command *cmd, unsigned int phase, unsigned int cmdIndex)
{
    pthread_mutex_lock(&lock);
    log_line(in, "command %s %s, body '%s', file '%s': %s", cmd->state, cmd->type, cmd->body, cmd->file, cmd->text);
    pthread_mutex_unlock(&lock);
    report(in, CMD_RUNNING, cmd->text, cmdIndex, phase, 0, 0, 0);
    if (cmd->file[0] != '\0') {
        FILE *file = fopen(cmd->file, "rb");
        long total, step, done = 0;
        size_t read;
        char *buffer;

        if (file == NULL) {
            char info[MAX_CHARS];

            snprintf(info, sizeof info, "%.100s: file %.140s not found", cmd->text, cmd->file);
            report(in, CMD_ERROR, info, cmdIndex, phase, 0, 0, 0);
            return FAILED;
        }
        fseek(file, 0, SEEK_END);
        total = ftell(file);
        rewind(file);
        step = total / PROGRESS_STEPS + 1;
        if (step > MAX_STEP_BYTES)
            step = MAX_STEP_BYTES;
        buffer = malloc(step);
        while (!in->stopRequested && (read = fread(buffer, 1, step, file)) > 0) {
            done += read;
            report(in, CMD_RUNNING, cmd->text, cmdIndex, phase, 1, done, total);
        }
        free(buffer);
        fclose(file);
    }
    if (strcmp(cmd->type, "push") == 0 && strcmp(cmd->body, "$ reboot") == 0) {
        leave(in, MX_VOLUME_REMOVAL_EVT);
        return GONE;
    }
    return DONE;
}

static void *run(void *arg)
{
    Instance *in = arg;
    unsigned int p, c;

    for (p = 0; p < in->phaseCount && !in->stopRequested; p++) {
        unsigned int done = 0;

        if (p > 0)
            leave(in, MX_DEVICE_REMOVAL_EVT);
        arrive(in, &in->phases[p]);
        for (c = 0; c < in->commandCount && !in->stopRequested; c++) {
            const Command *cmd = &in->commands[c];
            int attempt, outcome = FAILED;

            if (strcmp(cmd->state, in->phases[p].name) != 0)
                continue;
            for (attempt = 0; attempt < MAX_ATTEMPTS && outcome == FAILED && !in->stopRequested; attempt++)
                outcome = execute(in, cmd, p, done);
            if (outcome != DONE)
                return NULL;
            done++;
            report(in, CMD_COMPLETE, cmd->text, done, p, 0, 0, 0);
        }
    }
    return NULL;
}

static char *attribute(xmlNodePtr node, const char *name, char *out, size_t size)
{
    xmlChar *value = xmlGetProp(node, (const xmlChar *)name);

    snprintf(out, size, "%s", value != NULL ? (const char *)value : "");
    xmlFree(value);
    return out;
}

static int is(xmlNodePtr node, const char *name)
{
    return node->type == XML_ELEMENT_NODE && xmlStrcmp(node->name, (const xmlChar *)name) == 0;
}

static void add_phase(Instance *in, xmlNodePtr node)
{
    char hex[MAX_CHARS];
    Phase *phase;

    in->phases = realloc(in->phases, (in->phaseCount + 1) * sizeof *in->phases);
    phase = &in->phases[in->phaseCount++];
    attribute(node, "name", phase->name, sizeof phase->name);
    attribute(node, "dev", phase->dev, sizeof phase->dev);
    phase->vid = strtoul(attribute(node, "vid", hex, sizeof hex), NULL, 16);
    phase->pid = strtoul(attribute(node, "pid", hex, sizeof hex), NULL, 16);
    phase->commands = 0;
}

static void add_command(Instance *in, xmlNodePtr node, const char *folder)
{
    char file[PATH_CHARS];
    xmlChar *text = xmlNodeGetContent(node);
    Command *cmd;
    unsigned int p;

    in->commands = realloc(in->commands, (in->commandCount + 1) * sizeof *in->commands);
    cmd = &in->commands[in->commandCount++];
    attribute(node, "state", cmd->state, sizeof cmd->state);
    attribute(node, "type", cmd->type, sizeof cmd->type);
    attribute(node, "body", cmd->body, sizeof cmd->body);
    attribute(node, "file", file, sizeof file);
    if (file[0] == '\0' || file[0] == '/')
        snprintf(cmd->file, sizeof cmd->file, "%s", file);
    else
        snprintf(cmd->file, sizeof cmd->file, "%.2000s/%.2000s", folder, file);
    snprintf(cmd->text, sizeof cmd->text, "%s", text != NULL ? (const char *)text : "");
    xmlFree(text);
    for (p = 0; p < in->phaseCount; p++) {
        if (strcmp(in->phases[p].name, cmd->state) == 0)
            in->phases[p].commands++;
    }
}

static int read_ucl(Instance *in)
{
    xmlDocPtr doc = xmlReadFile(in->ucl, NULL, XML_PARSE_NONET);
    xmlNodePtr section, node, list = NULL;
    char name[MAX_CHARS], folder[PATH_CHARS], *slash;
    int error = MFGLIB_ERROR_SUCCESS;

    if (doc == NULL)
        return MFGLIB_ERROR_FILE_OPEN_FAILED;
    for (section = xmlDocGetRootElement(doc)->children; section != NULL; section = section->next) {
        if (is(section, "CFG")) {
            for (node = section->children; node != NULL; node = node->next) {
                if (is(node, "STATE"))
                    add_phase(in, node);
            }
        } else if (list == NULL && is(section, "LIST")
                   && strcmp(attribute(section, "name", name, sizeof name), in->list) == 0) {
            list = section;
        }
    }
    snprintf(folder, sizeof folder, "%s", in->ucl);
    slash = strrchr(folder, '/');
    if (slash != NULL)
        *slash = '\0';
    else
        strcpy(folder, ".");
    if (in->phaseCount == 0) {
        error = MFGLIB_ERROR_XML_NO_STATE_ITEM;
    } else if (list == NULL) {
        error = MFGLIB_ERROR_XML_NO_MATCHED_LIST;
    } else {
        for (node = list->children; node != NULL; node = node->next) {
            if (is(node, "CMD"))
                add_command(in, node, folder);
        }
        if (in->commandCount == 0)
            error = MFGLIB_ERROR_XML_NO_CMDS_IN_LIST;
    }
    xmlFreeDoc(doc);
    return error;
}

static void stop_run(Instance *in)
{
    if (in->threadStarted) {
        in->stopRequested = 1;
        pthread_join(in->thread, NULL);
        in->threadStarted = 0;
    }
}

static void close_operation(Instance *in)
{
    stop_run(in);
    if (in->log != NULL)
        fclose(in->log);
    free(in->phases);
    free(in->commands);
    in->log = NULL;
    in->phases = NULL;
    in->commands = NULL;
    in->phaseCount = 0;
    in->commandCount = 0;
}

int MfgLib_Initialize(void)
{
    if (initialized)
        return MFGLIB_ERROR_ALREADY_INITIALIZED;
    initialized = 1;
    return MFGLIB_ERROR_SUCCESS;
}

/* called inside the library instead of MfgLib_DestoryInstanceHandle, which may resolve to another loaded copy */
static void destroy(Instance *in)
{
    Instance **link;

    close_operation(in);
    for (link = &instances; *link != in; link = &(*link)->next)
        ;
    *link = in->next;
    free(in);
}

int MfgLib_DestoryInstanceHandle(void *handle)
{
    Instance *in;
    int error = find(handle, &in);

    if (error == MFGLIB_ERROR_SUCCESS)
        destroy(in);
    return error;
}

int MfgLib_Uninitialize(void)
{
    if (!initialized)
        return MFGLIB_ERROR_NOT_INITIALIZED;
    while (instances != NULL)
        destroy(instances);
    initialized = 0;
    return MFGLIB_ERROR_SUCCESS;
}

int MfgLib_CreateInstanceHandle(void **handle)
{
    Instance *in;

    if (!initialized)
        return MFGLIB_ERROR_NOT_INITIALIZED;
    in = calloc(1, sizeof *in);
    in->maxBoards = 1;
    in->deviceState = MX_DISCONNECTED;
    in->next = instances;
    instances = in;
    *handle = in;
    return MFGLIB_ERROR_SUCCESS;
}

int MfgLib_SetProfileName(void *handle, const wchar_t *profileName)
{
    Instance *in;
    int error = find(handle, &in);

    if (error == MFGLIB_ERROR_SUCCESS)
        narrow(profileName, in->profile, sizeof in->profile);
    return error;
}

int MfgLib_SetListName(void *handle, const wchar_t *listName)
{
    Instance *in;
    int error = find(handle, &in);

    if (error == MFGLIB_ERROR_SUCCESS)
        narrow(listName, in->list, sizeof in->list);
    return error;
}

int MfgLib_SetUCLFile(void *handle, const wchar_t *uclFileName)
{
    Instance *in;
    int error = find(handle, &in);

    if (error != MFGLIB_ERROR_SUCCESS)
        return error;
    narrow(uclFileName, in->ucl, sizeof in->ucl);
    return access(in->ucl, R_OK) == 0 ? MFGLIB_ERROR_SUCCESS : MFGLIB_ERROR_FILE_NOT_EXIST;
}

int MfgLib_SetMaxBoardNumber(void *handle, unsigned int maxBoardNumber)
{
    Instance *in;
    int error = find(handle, &in);

    if (error == MFGLIB_ERROR_SUCCESS)
        in->maxBoards = maxBoardNumber;
    return error;
}

int MfgLib_InitializeOperationWithLog(void *handle, const wchar_t *logFile)
{
    char path[PATH_CHARS];
    Instance *in;
    int error = find(handle, &in);

    if (error != MFGLIB_ERROR_SUCCESS)
        return error;
    close_operation(in);
    narrow(logFile, path, sizeof path);
    in->log = fopen(path, "a");
    if (in->log == NULL)
        return MFGLIB_ERROR_LOG_FILE_OPEN_FAILED;
    log_line(in, "operation: profile %s, list %s, UCL file %s, %u board(s)", in->profile, in->list, in->ucl,
             in->maxBoards);
    error = read_ucl(in);
    if (error != MFGLIB_ERROR_SUCCESS) {
        log_line(in, "reading the UCL file failed: error 0x%X", error);
        close_operation(in);
    }
    return error;
}

int MfgLib_UninitializeOperation(void *handle)
{
    Instance *in;
    int error = find(handle, &in);

    if (error == MFGLIB_ERROR_SUCCESS)
        close_operation(in);
    return error;
}

int MfgLib_StartOperation(void *handle, unsigned int operationID)
{
    Instance *in;
    int error = find_operation(handle, &in);

    if (error != MFGLIB_ERROR_SUCCESS)
        return error;
    if (operationID != OPERATION_ID)
        return MFGLIB_ERROR_INVALID_OPERATION_ID;
    if (in->threadStarted)
        return MFGLIB_ERROR_DEV_MANAGER_IS_RUNNING;
    in->stopRequested = 0;
    if (pthread_create(&in->thread, NULL, run, in) != 0)
        return MFGLIB_ERROR_THREAD_CREATE_FAILED;
    in->threadStarted = 1;
    return MFGLIB_ERROR_SUCCESS;
}

int MfgLib_StopOperation(void *handle, unsigned int operationID)
{
    Instance *in;
    int error = find(handle, &in);

    if (error != MFGLIB_ERROR_SUCCESS)
        return error;
    if (operationID != OPERATION_ID)
        return MFGLIB_ERROR_INVALID_OPERATION_ID;
    stop_run(in);
    return MFGLIB_ERROR_SUCCESS;
}

int MfgLib_GetOperationInformation(void *handle, OPERATIONS_INFORMATION *informations)
{
    OPERATION_INFORMATION *board;
    Instance *in;
    int error = find_operation(handle, &in);

    if (error != MFGLIB_ERROR_SUCCESS)
        return error;
    informations->OperationInfoNumbers = in->maxBoards;
    board = informations->pOperationInfo;
    pthread_mutex_lock(&lock);
    board->OperationID = OPERATION_ID;
    board->bConnected = in->connected;
    widen(HUB_NAME, board->HubName, MAX_CHARS);
    board->HubIndex = 1;
    board->PortIndex = 1;
    widen(in->deviceDesc, board->DeviceDesc, MAX_CHARS);
    board->ConnectedDeviceState = in->deviceState;
    pthread_mutex_unlock(&lock);
    return MFGLIB_ERROR_SUCCESS;
}

int MfgLib_GetTotalCommandNumbers(void *handle, unsigned int *numbers)
{
    Instance *in;
    int error = find_operation(handle, &in);

    if (error == MFGLIB_ERROR_SUCCESS)
        *numbers = in->commandCount;
    return error;
}

int MfgLib_GetPhaseInformation(void *handle, PHASES_INFORMATION *phases)
{
    Instance *in;
    unsigned int p;
    int error = find_operation(handle, &in);

    if (error != MFGLIB_ERROR_SUCCESS)
        return error;
    phases->PhaseInfoNumbers = in->phaseCount;
    for (p = 0; p < in->phaseCount; p++) {
        PHASE_INFORMATION *info = &phases->pPhaseInfo[p];

        widen(in->phases[p].name, info->szName, MAX_CHARS);
        info->index = p;
        info->uiVid = in->phases[p].vid;
        info->uiPid = in->phases[p].pid;
        info->uiPhaseCommandNumbers = in->phases[p].commands;
    }
    return MFGLIB_ERROR_SUCCESS;
}

static int set_callback(void *handle, int callbackType, Callback callback)
{
    Instance *in;
    int error = find(handle, &in);

    if (error != MFGLIB_ERROR_SUCCESS)
        return error;
    pthread_mutex_lock(&lock);
    if (callbackType == DEVICE_CHANGE)
        in->deviceChange = callback;
    else if (callbackType == OPERATE_RESULT_TYPE)
        in->operateResult = callback;
    else
        error = MFGLIB_ERROR_CALLBACK_INVALID_TYPE;
    pthread_mutex_unlock(&lock);
    return error;
}

int MfgLib_RegisterCallbackFunction(void *handle, int callbackType, Callback callback)
{
    return set_callback(handle, callbackType, callback);
}

int MfgLib_UnregisterCallbackFunction(void *handle, int callbackType, Callback callback)
{
    return set_callback(handle, callbackType, NULL);
}
