package unnamed;

/**
 * Расширенная версия {@link Digest} с размером внутреннего блока.
 */
public interface ExtendedDigest extends Digest {

    /** Размер блока дайджеста в байтах. */
    int getByteLength();
}
