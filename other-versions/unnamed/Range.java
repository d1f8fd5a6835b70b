package unnamed;

/** Именованный диапазон: заголовок, начало, конец. */
public final class Range {
    /**
     * Nothing here keeps start at or below end.
     */
    public String title;
    public int start;
    public int end;
}
