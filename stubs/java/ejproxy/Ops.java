/*
 * Stand-in replacement of the project's proxy server (not part of the phone program): the
 * operations of ej.protocol.Protocol, server side. Each reads the request fields the client
 * writes (RequestBuilder) and writes the payload the client parses (PayloadParser), or refuses
 * with a status and a Russian message. Field orders follow ../shared/protocol.md section 9.
 */
package ejproxy;

import ej.crypto.CryptoBox;
import ej.protocol.ProtoReader;
import ej.protocol.ProtoWriter;
import ej.protocol.Protocol;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Ops {

    /** Features sent by PING: everything the client knows of, PNG included. */
    static final int FEATURES = Protocol.F_BOARDS | Protocol.F_CATALOG | Protocol.F_THREAD
        | Protocol.F_POST | Protocol.F_IMG | Protocol.F_CAPTCHA | Protocol.F_PASSCODE
        | Protocol.F_PAIR | Protocol.F_PNG | Protocol.F_THUMBS | Protocol.F_STREAM
        | Protocol.F_DEVICE_KEYS;
    static final int CATALOG_PAGE = 10;
    /** Plaintext room of one frame: 24576 less the length word, seq and envelope overhead. */
    static final int FRAME_ROOM = Protocol.MAX_FRAME - 4 - 4 - 29;
    static final String PAIRED_UA = "Mozilla/5.0 (Linux; Android 10; ej-proxy) AppleWebKit/537.36 Chrome/131.0 Mobile";

    /** One decoded request. */
    static final class Call {
        int op;
        String ua;
        String cookieHeader;
        Map<String, String> cookies = new HashMap<String, String>();
        ProtoReader in;
        byte[] key;
        String device;
        String setCookies = "";
        String error = "";
    }

    /** Where a stream op writes its frames (type byte, payload). */
    interface Frames {
        void send(int type, byte[] payload) throws IOException;
    }

    private final Site site;
    private final Pictures pictures = new Pictures();
    private final File logDir;
    private final SecureRandom random = new SecureRandom();
    /** Pairing code -> "UA|cookies", used once. */
    private final Map<String, String> pairCodes = new HashMap<String, String>();
    /** Media token -> {board, tim, expiry}. */
    private final Map<String, Object[]> mediaTokens = new HashMap<String, Object[]>();

    Ops(Site site, File logDir) {
        this.site = site;
        this.logDir = logDir;
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    String token(String prefix) {
        byte[] b = new byte[12];
        random.nextBytes(b);
        return prefix + ej.crypto.Hex.encode(b);
    }

    /** A fresh 8-digit pairing code carrying a known cookie that the club boards accept. */
    synchronized String newPairCode() {
        String code;
        do {
            code = String.valueOf(10000000 + random.nextInt(90000000));
        } while (pairCodes.containsKey(code));
        String known = token("");
        synchronized (site) {
            site.knownCookies.add(known);
        }
        pairCodes.put(code, PAIRED_UA + "|known=" + known);
        return code;
    }

    /** The answer of a drawn captcha (the server's own record; for tests and the console). */
    String captchaAnswer(String id) {
        synchronized (site) {
            Site.Challenge c = site.captchas.get(id);
            return c == null ? null : c.answer;
        }
    }

    /** The attachment a media URL token names, or null when unknown or expired. */
    synchronized Site.Attachment media(String token) {
        Object[] t = mediaTokens.get(token);
        if (t == null || (Long) t[2] < System.currentTimeMillis()) return null;
        try {
            synchronized (site) {
                return site.file((String) t[0], (String) t[1]);
            }
        } catch (Refusal gone) {
            return null;
        }
    }

    /** The payload of a unary reply; for ops 16/17 with frames given, streams and returns null. */
    byte[] handle(Call c, Frames frames) throws Refusal, IOException {
        ProtoReader in = c.in;
        ProtoWriter out = new ProtoWriter();
        switch (c.op) {
            case Protocol.OP_PING:
                out.i64(now()).i32(FEATURES).utf("ej-proxy stand-in");
                break;
            case Protocol.OP_BOARDS:
                synchronized (site) {
                    out.u16(site.boards.size());
                    for (Site.Board b : site.boards.values()) {
                        out.utf(b.code).utf(b.title).u8(b.postMode).u16(b.flags).i32(b.maxBody)
                            .i32(b.minBody).u8(b.maxFiles).u8(b.captchaMode);
                    }
                }
                break;
            case Protocol.OP_CATALOG:
            case Protocol.OP_CATALOG_STREAM:
                return catalog(c, frames, out);
            case Protocol.OP_THREAD:
            case Protocol.OP_THREAD_STREAM:
                return thread(c, frames, out);
            case Protocol.OP_IMG: {
                String board = in.utf(), tim = in.utf();
                in.utf();
                int mode = in.u8(), fmt = in.u8(), offset = in.i32(), length = in.i32();
                Site.Attachment a;
                synchronized (site) {
                    a = site.file(board, tim);
                }
                byte[] data = pictures.variant(a, mode, fmt);
                if (data == null) throw new Refusal(Protocol.ST_BAD_REQUEST, "Нет такого варианта картинки");
                chunk(out, Pictures.mime(mode, fmt, a), data, offset, length);
                break;
            }
            case Protocol.OP_POST: {
                Site.Submission s = new Site.Submission();
                s.board = in.utf();
                s.thread = in.i32();
                s.name = in.utf();
                s.subject = in.utf();
                s.body = in.utf();
                s.email = in.utf();
                s.tokens = new String[]{in.utf(), in.utf(), in.utf(), in.utf(), in.utf()};
                s.cookies = c.cookies;
                s.poster = c.device != null ? c.device : c.cookieHeader;
                Object[] r;
                synchronized (site) {
                    r = site.post(s, now());
                }
                out.utf((String) r[0]).i32((Integer) r[1]).i32((Integer) r[2]);
                break;
            }
            case Protocol.OP_CAPTCHA_GET: {
                String board = in.utf();
                in.i32();
                Site.Board b;
                boolean pass;
                synchronized (site) {
                    b = site.board(board);
                    pass = site.passSessions.contains(c.cookies.get("passcode"));
                }
                if (!b.captcha() || pass) {
                    out.utf("").utf("").i32(0).u8(0).u16(0).u16(0).utf("Капча не требуется.").blob(null);
                    break;
                }
                Site.Challenge ch = new Site.Challenge();
                ch.answer = pictures.digits(5);
                ch.board = board;
                ch.expires = System.currentTimeMillis() + 300000L;
                String id = token("c_");
                synchronized (site) {
                    site.sweep();
                    site.captchas.put(id, ch);
                }
                out.utf(id).utf("image/png").i32(300).u8(1).u16(Pictures.CAPTCHA_W).u16(Pictures.CAPTCHA_H)
                    .utf("Введи цифры с картинки").blob(pictures.captcha(ch.answer));
                break;
            }
            case Protocol.OP_CAPTCHA_SOLVE: {
                String board = in.utf();
                in.i32();
                String id = in.utf(), answer = in.utf();
                synchronized (site) {
                    if (!site.checkCaptcha(id, board, answer)) throw new Refusal(Protocol.ST_NEED_CAPTCHA, "Неверный ответ");
                    Site.Challenge t = new Site.Challenge();
                    t.board = board;
                    t.expires = System.currentTimeMillis() + 600000L;
                    String ticket = token("t_");
                    site.tickets.put(ticket, t);
                    out.utf(ticket);
                }
                break;
            }
            case Protocol.OP_PASS_LOGIN: {
                String code = in.utf().trim();
                synchronized (site) {
                    if (site.passcodes.contains(code)) {
                        String session = token("");
                        site.passSessions.add(session);
                        c.setCookies = "passcode=" + session + "; Path=/; Max-Age=2592000";
                        out.u8(1);
                    } else {
                        c.error = "Пасскод не принят: неверный код.";
                        out.u8(0);
                    }
                }
                break;
            }
            case Protocol.OP_PAIR_GET: {
                String pair;
                synchronized (this) {
                    pair = pairCodes.remove(in.utf().trim());
                }
                if (pair == null) throw new Refusal(Protocol.ST_BAD_REQUEST, "Код не найден или устарел");
                byte[] iv = new byte[12];
                random.nextBytes(iv);
                byte[] text = ("v1|" + pair).getBytes("UTF-8");
                out.blob(CryptoBox.seal(c.key, iv, text, false));
                break;
            }
            case Protocol.OP_UPLOAD_BEGIN: {
                Site.Upload u = new Site.Upload();
                u.board = in.utf();
                int thread = in.i32();
                u.declared = in.i32();
                u.ext = Site.extOf(in.utf());
                synchronized (site) {
                    Site.Board b = site.board(u.board);
                    if (!b.canPost() || b.maxFiles == 0) throw new Refusal(Protocol.ST_BAD_REQUEST, "На эту доску файлы не принимаются");
                    if (thread != 0) Site.topic(b, thread);
                    if (u.declared > Site.MAX_UPLOAD) throw new Refusal(Protocol.ST_BAD_REQUEST, "Файл больше 8 МБ");
                    String id = token("u_");
                    site.sweep();
                    site.uploads.put(id, u);
                    out.utf(id);
                }
                break;
            }
            case Protocol.OP_UPLOAD_CHUNK: {
                String id = in.utf();
                int offset = in.i32();
                byte[] data = in.blob();
                synchronized (site) {
                    Site.Upload u = site.uploads.get(id);
                    if (u == null || u.done) throw new Refusal(Protocol.ST_BAD_REQUEST, "Нет такой загрузки");
                    int have = u.bytes.size();
                    int limit = u.declared > 0 ? u.declared : Site.MAX_UPLOAD;
                    if (offset == have && have + data.length <= limit) {
                        u.bytes.write(data);
                    } else if (offset < 0 || offset + data.length > have) {
                        throw new Refusal(Protocol.ST_BAD_REQUEST, "Неверное смещение: жду " + have);
                    }
                    out.i32(u.bytes.size());
                }
                break;
            }
            case Protocol.OP_UPLOAD_END: {
                String id = in.utf();
                synchronized (site) {
                    Site.Upload u = site.uploads.get(id);
                    if (u == null) throw new Refusal(Protocol.ST_BAD_REQUEST, "Нет такой загрузки");
                    if (u.declared > 0 && u.bytes.size() != u.declared) {
                        throw new Refusal(Protocol.ST_BAD_REQUEST, "Файл пришёл не целиком: " + u.bytes.size() + " из " + u.declared);
                    }
                    u.done = true;
                    out.utf(id).utf(id.substring(2) + u.ext).i32(u.bytes.size());
                }
                break;
            }
            case Protocol.OP_MEDIA_PREPARE: {
                String board = in.utf(), tim = in.utf();
                Site.Attachment a;
                synchronized (site) {
                    a = site.file(board, tim);
                }
                // No transcoder: every preset gets the stored file.
                String t = token("");
                synchronized (this) {
                    mediaTokens.put(t, new Object[]{board, tim, System.currentTimeMillis() + 3600000L});
                }
                out.utf("/m/" + t + a.ext).utf(Site.mimeOf(a.ext)).i32(a.data.length);
                break;
            }
            case Protocol.OP_MEDIA_GET: {
                String board = in.utf(), tim = in.utf();
                in.utf();
                in.u8();
                in.utf();
                int offset = in.i32(), length = in.i32();
                Site.Attachment a;
                synchronized (site) {
                    a = site.file(board, tim);
                }
                chunk(out, Site.mimeOf(a.ext), a.data, offset, length);
                break;
            }
            case Protocol.OP_THUMBS: {
                String board = in.utf();
                in.u8();
                int n = in.u8();
                out.u8(n);
                for (int i = 0; i < n; i++) {
                    String tim = in.utf();
                    in.utf();
                    byte[] data = null;
                    try {
                        Site.Attachment a;
                        synchronized (site) {
                            a = site.file(board, tim);
                        }
                        data = pictures.variant(a, Protocol.IMG_LIST, Protocol.FMT_JPEG);
                    } catch (Refusal unknown) {
                        // An empty blob: the client fetches this one alone.
                    }
                    out.blob(data);
                }
                break;
            }
            case Protocol.OP_TELEMETRY:
                return telemetry(c, out);
            default:
                throw new Refusal(Protocol.ST_NOT_IMPLEMENTED, "Операция не поддерживается");
        }
        return out.toByteArray();
    }

    /** ImageChunk: mime, total, offset, and the asked bytes; length 0 is a size probe. */
    private static void chunk(ProtoWriter out, String mime, byte[] data, int offset, int length)
        throws IOException, Refusal {
        if (offset < 0 || offset > data.length || length < 0) throw new Refusal(Protocol.ST_BAD_REQUEST, "Неверное смещение");
        int n = Math.min(length, data.length - offset);
        out.utf(mime).i32(data.length).i32(offset).blob(Arrays.copyOfRange(data, offset, offset + n));
    }

    private byte[] catalog(Call c, Frames frames, ProtoWriter out) throws IOException, Refusal {
        ProtoReader in = c.in;
        String board = in.utf();
        int page = Math.max(0, in.i32());
        boolean stream = c.op == Protocol.OP_CATALOG_STREAM;
        int thumbs = 0;
        int skip = 0;
        if (stream) {
            int flags = in.u8();
            thumbs = in.u8();
            if ((flags & Protocol.STREAM_INLINE_THUMBS) == 0) thumbs = 0;
            skip = in.available() >= 4 ? Math.max(0, in.i32()) : 0;
        }
        List<byte[]> cards = new ArrayList<byte[]>();
        List<Site.Attachment> pics = new ArrayList<Site.Attachment>();
        int pages;
        synchronized (site) {
            List<Site.Topic> list = Site.catalogOrder(site.board(board));
            pages = Math.max(1, (list.size() + CATALOG_PAGE - 1) / CATALOG_PAGE);
            int end = Math.min(list.size(), (page + 1) * CATALOG_PAGE);
            for (int i = page * CATALOG_PAGE + skip; i < end; i++) {
                Site.Topic t = list.get(i);
                Site.Post op = t.posts.get(0);
                int images = 0;
                for (int p = 1; p < t.posts.size(); p++) images += t.posts.get(p).files.size();
                ProtoWriter w = new ProtoWriter();
                w.i32(op.no).i32(op.time).utf(op.name).utf(op.subject).utf(op.text)
                    .i32(t.posts.size() - 1).i32(images).i32(t.posts.size() - 1).i32(images)
                    .u16((t.sticky ? 1 : 0) | (t.locked ? 2 : 0)).u8(op.files.isEmpty() ? 0 : 1);
                if (!op.files.isEmpty()) {
                    meta(w, op.files.get(0));
                    pics.add(op.files.get(0));
                }
                cards.add(w.toByteArray());
            }
        }
        if (!stream || frames == null) {
            return join(out.i32(page).i32(pages).u16(cards.size()).toByteArray(), cards);
        }
        frames.send(Protocol.FRAME_HEAD, head(c).i32(page).i32(pages).u16(cards.size()).i32(skip).toByteArray());
        items(frames, Protocol.FRAME_CARD, cards);
        sendThumbs(frames, pics, thumbs);
        frames.send(Protocol.FRAME_DONE, new byte[]{(byte) (page + 1 < pages ? Protocol.DONE_MORE : Protocol.DONE_COMPLETE)});
        return null;
    }

    private byte[] thread(Call c, Frames frames, ProtoWriter out) throws IOException, Refusal {
        ProtoReader in = c.in;
        String board = in.utf();
        int no = in.i32();
        int from = Math.max(0, in.i32());
        int count = Math.max(1, in.i32());
        boolean stream = c.op == Protocol.OP_THREAD_STREAM;
        int thumbs = 0;
        if (stream) {
            int flags = in.u8();
            thumbs = in.u8();
            if ((flags & Protocol.STREAM_INLINE_THUMBS) == 0) thumbs = 0;
        }
        List<byte[]> posts = new ArrayList<byte[]>();
        List<Site.Attachment> pics = new ArrayList<Site.Attachment>();
        int total;
        synchronized (site) {
            Site.Topic t = Site.topic(site.board(board), no);
            total = t.posts.size();
            int end = Math.min(total, from + Math.min(count, 500));
            for (int i = from; i < end; i++) {
                Site.Post p = t.posts.get(i);
                int flags = (i == 0 ? 1 | (t.sticky ? 2 : 0) | (t.locked ? 4 : 0) : 0) | (p.sage ? 8 : 0);
                ProtoWriter w = new ProtoWriter();
                w.i32(p.no).i32(p.time).utf(p.name).utf(p.subject).utf(p.text).u16(flags).utf(p.refs)
                    .u8(p.files.size());
                for (Site.Attachment a : p.files) {
                    meta(w, a);
                    pics.add(a);
                }
                posts.add(w.toByteArray());
            }
        }
        from = Math.min(from, total);
        boolean more = from + posts.size() < total;
        if (!stream || frames == null) {
            return join(out.i32(no).i32(total).i32(from).u16(posts.size()).toByteArray(), posts);
        }
        frames.send(Protocol.FRAME_HEAD, head(c).i32(no).i32(total).i32(from).u16(posts.size())
            .u8(more ? 1 : 0).toByteArray());
        items(frames, Protocol.FRAME_POST, posts);
        sendThumbs(frames, pics, thumbs);
        frames.send(Protocol.FRAME_DONE, new byte[]{(byte) (more ? Protocol.DONE_MORE : Protocol.DONE_COMPLETE)});
        return null;
    }

    private static ProtoWriter head(Call c) throws IOException {
        return new ProtoWriter().u8(Protocol.ST_OK).utf(c.setCookies).utf(c.error);
    }

    private static void meta(ProtoWriter w, Site.Attachment a) throws IOException {
        int[] tn = Pictures.thumbSize(a);
        w.utf(a.tim).utf(a.ext).utf(a.filename).u8(a.kind).u16(tn[0]).u16(tn[1])
            .i32(a.w).i32(a.h).i32(a.data.length);
    }

    /** Items as "u8 n, n items" frames, each within one frame's room. */
    private static void items(Frames frames, int type, List<byte[]> items) throws IOException {
        int i = 0;
        while (i < items.size()) {
            List<byte[]> batch = new ArrayList<byte[]>();
            int size = 2;
            while (i < items.size() && batch.size() < 255
                && (batch.isEmpty() || size + items.get(i).length <= FRAME_ROOM)) {
                size += items.get(i).length;
                batch.add(items.get(i++));
            }
            frames.send(type, join(new byte[]{(byte) batch.size()}, batch));
        }
    }

    private static byte[] join(byte[] first, List<byte[]> rest) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(first, 0, first.length);
        for (byte[] b : rest) all.write(b, 0, b.length);
        return all.toByteArray();
    }

    /** THUMB frames for the first pictures and videos, one thumbnail per frame. */
    private void sendThumbs(Frames frames, List<Site.Attachment> pics, int budget) throws IOException {
        for (int i = 0; i < pics.size() && budget > 0; i++) {
            Site.Attachment a = pics.get(i);
            if (a.kind == 1) continue;
            byte[] jpeg = pictures.variant(a, Protocol.IMG_LIST, Protocol.FMT_JPEG);
            if (jpeg == null) continue;
            budget--;
            frames.send(Protocol.FRAME_THUMB, new ProtoWriter().u8(1).utf(a.tim).utf(a.ext).u8(a.kind)
                .blob(jpeg).toByteArray());
        }
    }

    /** Log files per device and day under logDir; an identical file counts as already had. */
    private byte[] telemetry(Call c, ProtoWriter out) throws IOException, Refusal {
        if (c.device == null) throw new Refusal(Protocol.ST_NOT_IMPLEMENTED, "Журналы принимаются только с ключом устройства");
        ProtoReader in = c.in;
        int n = in.u8();
        File dir = new File(logDir, c.device);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new Refusal(Protocol.ST_UPSTREAM_ERROR, "Не удалось сохранить журнал");
        int fresh = 0, had = 0;
        for (int i = 0; i < n; i++) {
            String day = in.utf().replaceAll("[^0-9A-Za-z_-]", "");
            byte[] data = in.blob();
            File f = new File(dir, (day.length() == 0 ? "log" : day) + ".log");
            if (f.isFile() && Arrays.equals(Files.readAllBytes(f.toPath()), data)) {
                had++;
                continue;
            }
            FileOutputStream o = new FileOutputStream(f);
            try {
                o.write(data);
            } finally {
                o.close();
            }
            fresh++;
        }
        String[] stored = dir.list();
        return out.u8(fresh).u8(had).u16(stored == null ? 0 : stored.length).toByteArray();
    }
}
