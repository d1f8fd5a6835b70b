/*
 * Turns response bodies into model objects by reading fields from a ProtoReader in a fixed order.
 * Each method consumes exactly its record's fields, so the order here must match the sender byte
 * for byte, and one misplaced read shifts every later field. List readers read a u16 count
 * followed by that many records, and the composite readers catalog and thread reuse card and post
 * for their entries. Reader failures, including running out of data, propagate as IOException.
 */
package ej.protocol;

import ej.model.Board;
import ej.model.Captcha;
import ej.model.CatalogPage;
import ej.model.ImageChunk;
import ej.model.ImageMeta;
import ej.model.MediaTicket;
import ej.model.PingInfo;
import ej.model.Post;
import ej.model.PostResult;
import ej.model.ThreadCard;
import ej.model.ThreadPage;
import ej.model.UploadResult;

import java.io.IOException;
import java.util.Vector;

public final class PayloadParser {
    private PayloadParser() {}

    public static PingInfo ping(ProtoReader r) throws IOException {
        PingInfo p = new PingInfo();
        p.serverTime = r.i64();
        p.features = r.i32();
        p.name = r.utf();
        return p;
    }

    /**
     * Reads a u16 count, so at most 65535 boards, then two strings and six numbers per board; a
     * count of 0 gives an empty Vector.
     */
    public static Vector boards(ProtoReader r) throws IOException {
        int count = r.u16();
        Vector out = new Vector();
        for (int i = 0; i < count; i++) {
            Board b = new Board();
            b.code = r.utf();
            b.title = r.utf();
            b.postMode = r.u8();
            b.flags = r.u16();
            b.maxBody = r.i32();
            b.minBody = r.i32();
            b.maxFiles = r.u8();
            b.captchaMode = r.u8();
            out.addElement(b);
        }
        return out;
    }

    public static CatalogPage catalog(ProtoReader r) throws IOException {
        CatalogPage c = new CatalogPage();
        c.page = r.i32();
        c.pages = r.i32();
        int count = r.u16();
        // page and pages precede the count on the wire, so they must be read first; cards are then
        // appended to c.threads.
        for (int i = 0; i < count; i++) c.threads.addElement(card(r));
        return c;
    }

    public static ThreadCard card(ProtoReader r) throws IOException {
        ThreadCard c = new ThreadCard();
        c.no = r.i32();
        c.time = r.i32();
        c.name = r.utf();
        c.subject = r.utf();
        c.text = r.utf();
        c.replies = r.i32();
        c.images = r.i32();
        c.omittedPosts = r.i32();
        c.omittedImages = r.i32();
        c.flags = r.u16();
        // The card ends with an optional image, read by image, which consumes a presence byte
        // before any image fields.
        c.image = image(r);
        return c;
    }

    public static ThreadPage thread(ProtoReader r) throws IOException {
        ThreadPage t = new ThreadPage();
        t.thread = r.i32();
        t.total = r.i32();
        t.from = r.i32();
        int count = r.u16();
        for (int i = 0; i < count; i++) t.posts.addElement(post(r));
        return t;
    }

    public static Post post(ProtoReader r) throws IOException {
        Post p = new Post();
        p.no = r.i32();
        p.time = r.i32();
        p.name = r.utf();
        p.subject = r.utf();
        p.text = r.utf();
        p.flags = r.u16();
        p.refs = r.utf();
        // The image count is one unsigned byte, 0 to 255. Each image goes into images and the
        // first is also kept in image, so a post with none leaves image null.
        int images = r.u8();
        for (int i = 0; i < images; i++) {
            ImageMeta m = meta(r);
            p.images.addElement(m);
            if (p.image == null) p.image = m;
        }
        return p;
    }

    /**
     * Reads mime, total and offset, then a length-prefixed blob whose size is capped by
     * ProtoReader.blob.
     */
    public static ImageChunk imageChunk(ProtoReader r) throws IOException {
        ImageChunk c = new ImageChunk();
        c.mime = r.utf();
        c.total = r.i32();
        c.offset = r.i32();
        c.data = r.blob();
        return c;
    }

    public static Captcha captcha(ProtoReader r) throws IOException {
        Captcha c = new Captcha();
        c.id = r.utf();
        c.mime = r.utf();
        c.ttl = r.i32();
        c.mode = r.u8();
        c.width = r.u16();
        c.height = r.u16();
        c.hint = r.utf();
        c.image = r.blob();
        return c;
    }

    public static PostResult postResult(ProtoReader r) throws IOException {
        PostResult pr = new PostResult();
        pr.board = r.utf();
        pr.thread = r.i32();
        pr.postNo = r.i32();
        return pr;
    }

    /**
     * Any nonzero byte counts as true, not only 1.
     */
    public static boolean passApplied(ProtoReader r) throws IOException {
        return r.u8() != 0;
    }

    /**
     * ticket and uploadId read the same wire shape, a single string.
     */
    public static String ticket(ProtoReader r) throws IOException {
        return r.utf();
    }

    public static String uploadId(ProtoReader r) throws IOException {
        return r.utf();
    }

    public static int uploadOffset(ProtoReader r) throws IOException {
        return r.i32();
    }

    public static MediaTicket mediaTicket(ProtoReader r) throws IOException {
        MediaTicket t = new MediaTicket();
        t.url = r.utf();
        t.mime = r.utf();
        t.size = r.i32();
        return t;
    }

    public static UploadResult uploadResult(ProtoReader r) throws IOException {
        UploadResult u = new UploadResult();
        u.id = r.utf();
        u.filename = r.utf();
        u.size = r.i32();
        return u;
    }

    public static byte[] pairBlob(ProtoReader r) throws IOException {
        return r.blob();
    }

    /**
     * A zero presence byte means no image and no further image fields; any other value is followed
     * by a full meta record.
     */
    private static ImageMeta image(ProtoReader r) throws IOException {
        if (r.u8() == 0) return null;
        return meta(r);
    }

    /**
     * Three strings, then kind as u8, two u16 thumbnail sizes and three i32 values, in exactly
     * this order.
     */
    private static ImageMeta meta(ProtoReader r) throws IOException {
        ImageMeta m = new ImageMeta();
        m.tim = r.utf();
        m.ext = r.utf();
        m.filename = r.utf();
        m.kind = r.u8();
        m.tnW = r.u16();
        m.tnH = r.u16();
        m.w = r.i32();
        m.h = r.i32();
        m.fsize = r.i32();
        return m;
    }
}
