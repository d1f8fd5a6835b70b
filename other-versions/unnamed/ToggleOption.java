package unnamed;

/** Переключатель: подпись + включён/выключен. */
public final class ToggleOption {
    /**
     * enabled starts as false for a new instance.
     */
    public String label;
    public boolean enabled;
}
