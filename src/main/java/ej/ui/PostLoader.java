package ej.ui;

import ej.net.ProxyException;
import ej.util.TaskBody;

/** Загружает вложение (если есть) и отправляет пост. */
class PostLoader implements TaskBody {
    private final PostForm form;
    private final boolean hasFile;
    private final String name;
    private final String subject;
    private final String message;
    private final String email;
    private final String captchaTicket;

    PostLoader(PostForm form, boolean hasFile, String name, String subject, String message,
               String email, String captchaTicket) {
        this.form = form;
        this.hasFile = hasFile;
        this.name = name;
        this.subject = subject;
        this.message = message;
        this.email = email;
        this.captchaTicket = captchaTicket;
    }

    public Object run() throws ProxyException {
        String fileId = hasFile ? form.upload() : "";
        // ProxyClient.post hands its strings to RequestBuilder.post by position, so they go in the
        // builder's order: name, subject, comment, email, website, captchaId, captchaSolution,
        // captchaTicket, attachment.
        return form.navigator.proxy().post(form.board.code, form.threadId, name, subject, message,
                email, "", "", "", captchaTicket, fileId);
    }
}
