package unnamed;

/** Описание корня файловой системы (FileSystemRegistry). */
public final class StorageVolume {
    public String url = "";
    public String name = "";
    public long availableBytes;
    public long totalBytes;
    public boolean writable;
    /** true — карта памяти (по имени корня), false — встроенная память. */
    public boolean removable;
    /** true — стандартная папка телефона (images, sounds, others, …). */
    public boolean internal;

    /**
     * Example: "карта памяти — 1.5 МБ свободно". A volume whose size is unknown shows "0 Б".
     */
    public String describe() {
        StringBuffer sb = new StringBuffer();
        sb.append(displayName());
        sb.append(" — ");
        sb.append(FileStorage.formatSize(availableBytes));
        sb.append(" свободно");
        if (!writable) {
            sb.append(" (только чтение)");
        }
        return sb.toString();
    }

    /** Понятное пользователю название накопителя. */
    public String displayName() {
        // Removable is checked first, so a card whose name is also a standard folder shows as the
        // card.
        if (removable) return "карта памяти";
        if (internal) return "внутренняя память";
        return name;
    }
}
