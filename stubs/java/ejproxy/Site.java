/*
 * Stand-in replacement of the project's proxy server (not part of the phone program): the small
 * imageboard it holds. Boards, threads, posts and passcodes come from the plain data file
 * stubs/proxy/board.txt at start; what users add (posts, uploads, sessions) stays in memory.
 */
package ejproxy;

import ej.protocol.Protocol;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

final class Site {

    static final String DEFAULT_NAME = "Аноним";
    static final int MAX_UPLOAD = 8 * 1024 * 1024;

    static final class Board {
        String code;
        String title;
        int postMode;
        int flags;
        int minBody;
        int maxBody;
        int maxFiles;
        int captchaMode;
        int nextNo = 1;
        final List<Topic> threads = new ArrayList<Topic>();
        final Map<String, Attachment> files = new HashMap<String, Attachment>();

        boolean canPost() { return (flags & 4) != 0; }
        boolean captcha() { return (flags & 2) != 0; }
        boolean showName() { return (flags & 1) != 0; }
    }

    static final class Topic {
        boolean sticky;
        boolean locked;
        long bump;
        final List<Post> posts = new ArrayList<Post>();

        int no() { return posts.get(0).no; }
    }

    static final class Post {
        int no;
        int time;
        String name;
        String subject;
        String text;
        String refs;
        boolean sage;
        final List<Attachment> files = new ArrayList<Attachment>();
    }

    static final class Attachment {
        String tim;
        String ext;
        String filename;
        int kind;
        int w;
        int h;
        byte[] data;
    }

    /** An upload in progress (ops 10-12). */
    static final class Upload {
        String board;
        int declared;
        String ext;
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        boolean done;
        long started = System.currentTimeMillis();
    }

    /** A drawn captcha or a ticket earned by solving one. */
    static final class Challenge {
        String answer;
        String board;
        long expires;
        int attempts = 3;
    }

    final Map<String, Board> boards = new java.util.LinkedHashMap<String, Board>();
    final Set<String> passcodes = new HashSet<String>();
    final Set<String> passSessions = new HashSet<String>();
    final Set<String> knownCookies = new HashSet<String>();
    final Map<String, Upload> uploads = new HashMap<String, Upload>();
    final Map<String, Challenge> captchas = new HashMap<String, Challenge>();
    final Map<String, Challenge> tickets = new HashMap<String, Challenge>();
    /** Recent posts by (poster, board, thread, body), so a retried request does not post twice. */
    private final Map<String, Object[]> recent = new HashMap<String, Object[]>();
    private long timCounter = 1700000000000L;

    /** Loads board.txt and the attachment files beside it (files/). */
    static Site load(File dataDir) throws IOException {
        Site site = new Site();
        File files = new File(dataDir, "files");
        BufferedReader in = new BufferedReader(new InputStreamReader(
            new FileInputStream(new File(dataDir, "board.txt")), "UTF-8"));
        try {
            Board board = null;
            Topic topic = null;
            long now = System.currentTimeMillis() / 1000L;
            String line;
            int lineNo = 0;
            while ((line = in.readLine()) != null) {
                lineNo++;
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) continue;
                String[] w = line.split("\\s+", 9);
                try {
                    if (w[0].equals("passcode")) {
                        site.passcodes.add(w[1]);
                    } else if (w[0].equals("board")) {
                        board = new Board();
                        board.code = w[1];
                        board.postMode = Integer.parseInt(w[2]);
                        board.flags = Integer.parseInt(w[3]);
                        board.minBody = Integer.parseInt(w[4]);
                        board.maxBody = Integer.parseInt(w[5]);
                        board.maxFiles = Integer.parseInt(w[6]);
                        board.captchaMode = Integer.parseInt(w[7]);
                        board.title = w[8];
                        site.boards.put(board.code, board);
                    } else if (w[0].equals("thread")) {
                        topic = new Topic();
                        topic.sticky = line.indexOf("sticky") > 0;
                        topic.locked = line.indexOf("locked") > 0;
                        board.threads.add(topic);
                    } else if (w[0].equals("post")) {
                        int bar = line.indexOf('|');
                        String[] h = line.substring(0, bar).trim().split("\\s+", 6);
                        Post p = new Post();
                        p.no = Integer.parseInt(h[1]);
                        p.time = (int) (now - 60L * Integer.parseInt(h[2]));
                        p.name = h[3].equals("-") ? DEFAULT_NAME : h[3];
                        p.subject = h.length < 6 || h[5].equals("-") ? "" : h[5];
                        StringBuilder refs = new StringBuilder();
                        p.text = markup(line.substring(bar + 1).trim().replace("\\n", "\n"), refs);
                        p.refs = refs.toString();
                        if (!h[4].equals("-")) {
                            for (String name : h[4].split(",")) {
                                byte[] data = Files.readAllBytes(new File(files, name).toPath());
                                p.files.add(site.attach(board, name, data));
                            }
                        }
                        topic.posts.add(p);
                        topic.bump = Math.max(topic.bump, p.time);
                        board.nextNo = Math.max(board.nextNo, p.no + 1);
                    } else {
                        throw new IOException("unknown line");
                    }
                } catch (RuntimeException bad) {
                    throw new IOException("board.txt line " + lineNo + ": " + bad);
                }
            }
        } finally {
            in.close();
        }
        return site;
    }

    /** Stores a file as an attachment of a board: a fresh digits-only tim, kind, size. */
    synchronized Attachment attach(Board board, String filename, byte[] data) {
        Attachment a = new Attachment();
        a.tim = String.valueOf(++timCounter);
        a.filename = filename;
        a.ext = extOf(filename);
        a.kind = kindOf(a.ext);
        a.data = data;
        if (a.kind == 0) {
            try {
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
                if (img != null) {
                    a.w = img.getWidth();
                    a.h = img.getHeight();
                }
            } catch (IOException unreadable) {
                // Kept without a size; its variants will be refused.
            }
        }
        board.files.put(a.tim, a);
        return a;
    }

    /** Lower-case ext with its dot, from a name, an ext with or without the dot; ".jpg" if none. */
    static String extOf(String name) {
        String n = name == null ? "" : name.trim().toLowerCase();
        int dot = n.lastIndexOf('.');
        String ext = dot >= 0 ? n.substring(dot) : (n.length() > 0 ? "." + n : ".jpg");
        return ext.length() < 2 || ext.length() > 6 ? ".jpg" : ext;
    }

    static int kindOf(String ext) {
        if (".mp3.m4a.aac.ogg.opus.wav.flac".indexOf(ext) >= 0) return 1;
        if (".mp4.webm.3gp.mov.avi.mkv".indexOf(ext) >= 0) return 2;
        return 0;
    }

    static String mimeOf(String ext) {
        if (ext.equals(".png")) return "image/png";
        if (ext.equals(".gif")) return "image/gif";
        if (ext.equals(".wav")) return "audio/x-wav";
        if (ext.equals(".mp3")) return "audio/mpeg";
        if (ext.equals(".m4a") || ext.equals(".aac")) return "audio/mp4";
        if (ext.equals(".ogg") || ext.equals(".opus")) return "audio/ogg";
        if (ext.equals(".3gp")) return "video/3gpp";
        if (ext.equals(".mp4") || ext.equals(".mov")) return "video/mp4";
        if (ext.equals(".webm") || ext.equals(".mkv")) return "video/webm";
        return kindOf(ext) == 0 ? "image/jpeg" : "application/octet-stream";
    }

    Board board(String code) throws Refusal {
        Board b = boards.get(code);
        if (b == null) throw new Refusal(Protocol.ST_BAD_REQUEST, "Нет такой доски: " + code);
        return b;
    }

    static Topic topic(Board b, int no) throws Refusal {
        for (Topic t : b.threads) {
            if (t.no() == no) return t;
        }
        throw new Refusal(Protocol.ST_UPSTREAM_ERROR, "Тред не найден");
    }

    Attachment file(String board, String tim) throws Refusal {
        Attachment a = board(board).files.get(tim);
        if (a == null) throw new Refusal(Protocol.ST_BAD_REQUEST, "Нет такого файла");
        return a;
    }

    /** Sticky threads first, then by last bump, newest first. */
    static List<Topic> catalogOrder(Board b) {
        List<Topic> list = new ArrayList<Topic>(b.threads);
        Collections.sort(list, new Comparator<Topic>() {
            public int compare(Topic x, Topic y) {
                if (x.sticky != y.sticky) return x.sticky ? -1 : 1;
                return x.bump == y.bump ? 0 : (x.bump > y.bump ? -1 : 1);
            }
        });
        return list;
    }

    /** Everything a POST (op 5) sends, checked as the board says, then stored. */
    static final class Submission {
        String board;
        int thread;
        String name;
        String email;
        String subject;
        String body;
        String[] tokens;
        String poster;
        Map<String, String> cookies;
    }

    /** Returns {board, thread, postNo}. */
    Object[] post(Submission s, long nowSeconds) throws Refusal {
        Board b = board(s.board);
        if (!b.canPost()) throw new Refusal(Protocol.ST_BAD_REQUEST, "Доска только для чтения");
        Topic topic = s.thread == 0 ? null : topic(b, s.thread);
        if (topic != null && topic.locked) throw new Refusal(Protocol.ST_BAD_REQUEST, "Тред закрыт");
        boolean pass = passSessions.contains(s.cookies.get("passcode"));
        if (b.postMode == 2 && !pass) throw new Refusal(Protocol.ST_NEED_PASSCODE, "Нужен пасскод");
        if (b.postMode == 1 && !pass && !knownCookies.contains(s.cookies.get("known"))) {
            throw new Refusal(Protocol.ST_AUTH_REQUIRED, "Нужна известная кука: спарь телефон");
        }
        String key = s.poster + "|" + s.board + "|" + s.thread + "|" + s.body;
        Object[] earlier = recent.get(key);
        if (earlier != null && nowSeconds - (Long) earlier[1] < 60) return (Object[]) earlier[0];

        String ticket = null;
        boolean solved = pass || !b.captcha();
        List<Upload> files = new ArrayList<Upload>();
        List<String> fileIds = new ArrayList<String>();
        String[] t = s.tokens;
        for (int i = 0; i < t.length; i++) {
            for (String token : t[i].split(",")) {
                token = token.trim();
                Challenge c = tickets.get(token);
                if (c != null && c.board.equals(b.code) && c.expires > nowSeconds * 1000) {
                    solved = true;
                    ticket = token;
                } else if (captchas.containsKey(token) && i + 1 < t.length && !solved) {
                    solved = checkCaptcha(token, b.code, t[i + 1]);
                } else if (uploads.containsKey(token)) {
                    Upload u = uploads.get(token);
                    if (!u.done || !u.board.equals(b.code)) throw new Refusal(Protocol.ST_BAD_REQUEST, "Файл не догружен");
                    files.add(u);
                    fileIds.add(token);
                }
            }
        }
        if (!solved) throw new Refusal(Protocol.ST_NEED_CAPTCHA, "Нужна капча");
        int length = s.body.trim().length();
        if (length < b.minBody) throw new Refusal(Protocol.ST_BAD_REQUEST, "Слишком короткий текст: нужно от " + b.minBody + " симв.");
        if (length > b.maxBody) throw new Refusal(Protocol.ST_BAD_REQUEST, "Слишком длинный текст: не больше " + b.maxBody + " симв.");
        if (files.size() > b.maxFiles) throw new Refusal(Protocol.ST_BAD_REQUEST, "Не больше файлов: " + b.maxFiles);

        Post p = new Post();
        p.no = b.nextNo++;
        p.time = (int) nowSeconds;
        p.name = s.name.trim().length() == 0 || !b.showName() ? DEFAULT_NAME : s.name.trim();
        p.subject = s.subject.trim();
        StringBuilder refs = new StringBuilder();
        p.text = markup(s.body, refs);
        p.refs = refs.toString();
        p.sage = s.email.trim().equalsIgnoreCase("sage");
        for (int i = 0; i < files.size(); i++) {
            Upload u = files.get(i);
            p.files.add(attach(b, "file" + (i + 1) + u.ext, u.bytes.toByteArray()));
            uploads.remove(fileIds.get(i));
        }
        if (topic == null) {
            topic = new Topic();
            b.threads.add(topic);
        }
        topic.posts.add(p);
        if (!p.sage || topic.posts.size() == 1) topic.bump = nowSeconds;
        if (ticket != null) tickets.remove(ticket);
        Object[] result = new Object[]{b.code, topic.no(), p.no};
        recent.put(key, new Object[]{result, nowSeconds});
        return result;
    }

    /** Checks an answer; a right one or a used-up one removes the captcha. */
    boolean checkCaptcha(String id, String board, String answer) throws Refusal {
        Challenge c = captchas.get(id);
        if (c == null || c.expires < System.currentTimeMillis() || !c.board.equals(board)) {
            captchas.remove(id);
            throw new Refusal(Protocol.ST_NEED_CAPTCHA, "Капча устарела, открой заново");
        }
        if (c.answer.equalsIgnoreCase(answer == null ? "" : answer.trim())) {
            captchas.remove(id);
            return true;
        }
        if (--c.attempts <= 0) captchas.remove(id);
        return false;
    }

    /** Drops expired captchas, tickets and unused uploads (older than an hour). */
    void sweep() {
        long now = System.currentTimeMillis();
        for (Iterator<Challenge> i = captchas.values().iterator(); i.hasNext();) {
            if (i.next().expires < now) i.remove();
        }
        for (Iterator<Challenge> i = tickets.values().iterator(); i.hasNext();) {
            if (i.next().expires < now) i.remove();
        }
        for (Iterator<Upload> i = uploads.values().iterator(); i.hasNext();) {
            if (now - i.next().started > 3600000L) i.remove();
        }
        for (Iterator<Object[]> i = recent.values().iterator(); i.hasNext();) {
            if (now / 1000 - (Long) i.next()[1] > 60) i.remove();
        }
    }

    /**
     * The composer's markup to the display codes the client draws: **bold**, *italic*,
     * __underline__, ~~strike~~, %%spoiler%%, "&gt; " quote lines and &gt;&gt;N links (listed in refs).
     */
    static String markup(String src, StringBuilder refs) {
        StringBuilder out = new StringBuilder();
        String[] lines = src.replace("\r", "").split("\n", -1);
        boolean spoiler = false;
        for (int l = 0; l < lines.length; l++) {
            String line = lines[l];
            if (l > 0) out.append('\n');
            if (line.startsWith(">") && !line.matches(">>\\d.*")) out.append('\u0001');
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                String two = i + 1 < line.length() ? line.substring(i, i + 2) : "";
                if (two.equals("**")) { out.append('\u0002'); i++; }
                else if (two.equals("__")) { out.append('\u000e'); i++; }
                else if (two.equals("~~")) { out.append('\u000f'); i++; }
                else if (two.equals("%%")) { out.append(spoiler ? '\u0007' : '\u0006'); spoiler = !spoiler; i++; }
                else if (c == '*') out.append('\u0003');
                else if (two.equals(">>") && i + 2 < line.length() && Character.isDigit(line.charAt(i + 2))) {
                    int end = i + 2;
                    while (end < line.length() && Character.isDigit(line.charAt(end))) end++;
                    String no = line.substring(i + 2, end);
                    out.append('\u0004').append(">>").append(no).append('\u0005');
                    if (refs.length() > 0) refs.append(',');
                    refs.append(no);
                    i = end - 1;
                } else if (c >= ' ' || c == '\t') out.append(c);
            }
        }
        if (spoiler) out.append('\u0007');
        return out.toString();
    }
}

/** A refused request: the protocol status and the message the phone shows. */
final class Refusal extends Exception {
    final int status;

    Refusal(int status, String message) {
        super(message);
        this.status = status;
    }
}
