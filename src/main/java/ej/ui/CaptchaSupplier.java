/*
 * Background task body that sends the settings' epass value to the proxy's passLogin and returns
 * its result as the task value.
 */
package ej.ui;

import ej.net.ProxyException;
import ej.util.TaskBody;

/** Проверяет Е-пропуск из настроек. */
class CaptchaSupplier implements TaskBody {
    private final PostForm owner;

    CaptchaSupplier(PostForm owner) {
        this.owner = owner;
    }

    public Object run() throws ProxyException {
        return owner.navigator.proxy().passLogin(owner.navigator.settings().epass);
    }
}
