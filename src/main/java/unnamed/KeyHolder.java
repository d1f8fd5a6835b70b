package unnamed;

import org.bouncycastle.crypto.CipherParameters;

/** What KeyParameter implements: BC's CipherParameters, so that BC's engines and macs take it. */
public interface KeyHolder extends CipherParameters {
}
