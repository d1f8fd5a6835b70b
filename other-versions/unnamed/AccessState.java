package unnamed;

/** Параметры доступа: state — режим, flags — битовые признаки. */
public final class AccessState {
    public String label;
    public String description;
    public int state;          // 0 — открыт, 1 — нужна известная кука, 2 — пасскод
    public int flags;
    public int limit;
    public int count;
    public int index;
    public int size;

    /**
     * Bit 0x2 marks secured and bit 0x4 marks hidden; other bits are ignored here.
     */
    public boolean isSecured() { return (flags & 0x2) != 0; }
    public boolean isHidden()  { return (flags & 0x4) != 0; }

    public String describeState() {
        // Any state other than 1 or 2 is described as open.
        if (state == 2) return "пасскод";
        if (state == 1) return "нужна известная кука";
        return "открыт";
    }
}
