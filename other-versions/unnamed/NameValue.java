package unnamed;

/** Пара имя-значение с числовым типом. */
public final class NameValue {
    /**
     * kind is a plain int; no meanings for it are defined here.
     */
    public String name;
    public String value;
    public int kind;
}
