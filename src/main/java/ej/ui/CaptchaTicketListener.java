/*
 * Callback that receives a captcha ticket, empty when none is needed.
 */
package ej.ui;

public interface CaptchaTicketListener {
    void captchaTicket(String ticket);
}
