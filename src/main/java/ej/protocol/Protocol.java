/*
 * Collects the numeric constants of the client-server protocol: opcodes, status codes, feature
 * bits, stream frame and completion codes, image variants and picture formats. statusName and
 * opName map opcodes and statuses to readable names, and unknown values still get a name built
 * from the number, so neither lookup ever returns null.
 */
package ej.protocol;

public final class Protocol {
    private Protocol() {}

    public static final int VERSION = 1;

    /**
     * Opcodes run from 0 to 18 with no gaps, and opName has a case for every one of them.
     */
    public static final int OP_PING = 0;
    public static final int OP_BOARDS = 1;
    public static final int OP_CATALOG = 2;
    public static final int OP_THREAD = 3;
    public static final int OP_IMG = 4;
    public static final int OP_POST = 5;
    public static final int OP_CAPTCHA_GET = 6;
    public static final int OP_PASS_LOGIN = 7;
    public static final int OP_PAIR_GET = 8;
    public static final int OP_CAPTCHA_SOLVE = 9;
    public static final int OP_UPLOAD_BEGIN = 10;
    public static final int OP_UPLOAD_CHUNK = 11;
    public static final int OP_UPLOAD_END = 12;
    public static final int OP_MEDIA_PREPARE = 13;
    public static final int OP_MEDIA_GET = 14;
    public static final int OP_THUMBS = 15;
    public static final int OP_CATALOG_STREAM = 16;
    public static final int OP_THREAD_STREAM = 17;
    public static final int OP_TELEMETRY = 18;

    /**
     * Status codes run from 0 to 9, and ST_OK is the only one among them that does not name a
     * problem or a further requirement.
     */
    public static final int ST_OK = 0;
    public static final int ST_NEED_CAPTCHA = 1;
    public static final int ST_NEED_PASSCODE = 2;
    public static final int ST_BANNED = 3;
    public static final int ST_UPSTREAM_ERROR = 4;
    public static final int ST_BAD_REQUEST = 5;
    public static final int ST_NOT_IMPLEMENTED = 6;
    public static final int ST_RATE_LIMIT = 7;
    public static final int ST_TIME = 8;
    public static final int ST_AUTH_REQUIRED = 9;

    /**
     * Each feature flag is a single bit, so several combine in one int and are tested with &, e.g.
     * F_BOARDS | F_CATALOG = 3 and (3 & F_THREAD) == 0; bit 9, value 512, has no constant here.
     */
    public static final int F_BOARDS = 1;
    public static final int F_CATALOG = 1 << 1;
    public static final int F_THREAD = 1 << 2;
    public static final int F_POST = 1 << 3;
    public static final int F_IMG = 1 << 4;
    public static final int F_CAPTCHA = 1 << 5;
    public static final int F_PASSCODE = 1 << 6;
    public static final int F_PAIR = 1 << 7;
    public static final int F_PNG = 1 << 8;
    public static final int F_THUMBS = 1 << 10;
    public static final int F_STREAM = 1 << 11;
    public static final int F_DEVICE_KEYS = 1 << 12;

    public static final int FRAME_MAGIC = 0x454A5332; /* ASCII "EJS2" */
    /**
     * 24 * 1024 = 24576 bytes.
     */
    public static final int MAX_FRAME = 24 * 1024;
    /**
     * The two stream options are distinct bits, so requesting both gives 1 | 2 = 3.
     */
    public static final int STREAM_INLINE_THUMBS = 1;
    public static final int STREAM_RESUME = 2;

    /**
     * Frame type codes 6 to 13 have no constant in this list.
     */
    public static final int FRAME_HEAD = 1;
    public static final int FRAME_POST = 2;
    public static final int FRAME_CARD = 3;
    public static final int FRAME_THUMB = 4;
    public static final int FRAME_IMG = 5;
    public static final int FRAME_PING = 14;
    public static final int FRAME_DONE = 15;

    /**
     * Completion codes 0 to 2.
     */
    public static final int DONE_COMPLETE = 0;
    public static final int DONE_MORE = 1;
    public static final int DONE_ABORTED = 2;

    /**
     * Seven image variants, numbered 0 to 6.
     */
    public static final int IMG_THUMB = 0;
    public static final int IMG_FULL = 1;
    public static final int IMG_ORIGINAL = 2;
    public static final int IMG_SAVE = 3;
    public static final int IMG_LIST = 4;
    public static final int IMG_FULL_176 = 5;
    public static final int IMG_FULL_128 = 6;

    public static final int FMT_JPEG = 0;
    public static final int FMT_PNG = 1;

    public static String statusName(int status) {
        switch (status) {
            case ST_OK: return "OK";
            case ST_NEED_CAPTCHA: return "NEED_CAPTCHA";
            case ST_NEED_PASSCODE: return "NEED_PASSCODE";
            case ST_BANNED: return "BANNED";
            case ST_UPSTREAM_ERROR: return "UPSTREAM_ERROR";
            case ST_BAD_REQUEST: return "BAD_REQUEST";
            case ST_NOT_IMPLEMENTED: return "NOT_IMPLEMENTED";
            case ST_RATE_LIMIT: return "RATE_LIMIT";
            case ST_TIME: return "TIME";
            case ST_AUTH_REQUIRED: return "AUTH_REQUIRED";
            // An unknown code still gets a distinct name, e.g. 42 gives "STATUS_42".
            default: return "STATUS_" + status;
        }
    }

    public static String opName(int op) {
        switch (op) {
            case OP_PING: return "PING";
            case OP_BOARDS: return "BOARDS";
            case OP_CATALOG: return "CATALOG";
            case OP_THREAD: return "THREAD";
            case OP_IMG: return "IMG";
            case OP_POST: return "POST";
            case OP_CAPTCHA_GET: return "CAPTCHA_GET";
            case OP_PASS_LOGIN: return "PASS_LOGIN";
            case OP_PAIR_GET: return "PAIR_GET";
            case OP_CAPTCHA_SOLVE: return "CAPTCHA_SOLVE";
            case OP_UPLOAD_BEGIN: return "UPLOAD_BEGIN";
            case OP_UPLOAD_CHUNK: return "UPLOAD_CHUNK";
            case OP_UPLOAD_END: return "UPLOAD_END";
            case OP_MEDIA_PREPARE: return "MEDIA_PREPARE";
            case OP_MEDIA_GET: return "MEDIA_GET";
            case OP_THUMBS: return "THUMBS";
            case OP_CATALOG_STREAM: return "CATALOG_STREAM";
            case OP_THREAD_STREAM: return "THREAD_STREAM";
            case OP_TELEMETRY: return "TELEMETRY";
            // Same fallback as statusName: 99 gives "OP_99".
            default: return "OP_" + op;
        }
    }
}
