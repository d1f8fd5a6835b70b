package ej.util;

import ej.net.ProxyException;

/** Background work body. */
public interface TaskBody {
    /**
     * Runs on a background thread; the result goes to TaskDone.
     */
    Object run() throws ProxyException;
}
