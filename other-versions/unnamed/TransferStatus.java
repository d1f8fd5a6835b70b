package unnamed;

import java.io.IOException;

/**
 * Глобальный статус сетевого обмена: имя, получено/всего и скорость
 * для строки прогресса, а также флажок отмены.
 */
public final class TransferStatus {

    /** Можно глобально выключить показ. */
    public static volatile boolean enabled = true;

    /** Сейчас идёт обмен — выставляется {@link #begin(String, int)}. */
    public static volatile boolean active;

    /**
     * Флажок отмены. Если {@code true} — {@link #checkCancelled()}
     * бросит {@link IOException}.
     */
    public static volatile boolean cancelled;

    /** Подпись для строки статуса. */
    public static volatile String label = "";

    /** Уже получено. */
    public static volatile int bytesDone;

    /** Всего ожидаем, либо 0 если неизвестно. */
    public static volatile int bytesTotal;

    /** Время старта текущего обмена в мс — для расчёта средней скорости. */
    private static volatile long startMs;

    /** Начинает новый обмен: сбрасывает счётчики и флажок отмены. */
    public static void begin(String newLabel, int expectedBytes) {
        label = (newLabel != null) ? newLabel : "";
        bytesDone = 0;
        // Zero or negative means unknown. describe() then omits the total and getPercent() returns
        // -1.
        bytesTotal = (expectedBytes > 0) ? expectedBytes : 0;
        startMs = System.currentTimeMillis();
        // A cancel() issued before begin() is cleared here and does not affect the new transfer.
        cancelled = false;
        active = true;
    }

    /** Запрос отмены текущего обмена. */
    public static void cancel() {
        cancelled = true;
    }

    /** Бросает {@link IOException}, если запрошена отмена. */
    public static void checkCancelled() throws IOException {
        if (cancelled) throw new IOException("Отменено");
    }

    /** {@code count} прибавляется к счётчику уже скачанных байт. */
    public static void addBytes(int count) {
        // Zero and negative counts, such as an end-of-stream -1, are ignored.
        if (count > 0) bytesDone += count;
    }

    /** Скачивание завершено — прячем строку статуса. */
    public static void finish() {
        active = false;
    }

    /** Текущая средняя скорость (КБ/с). 0, если прошло меньше 300 мс или данных нет. */
    public static int getSpeedKbps() {
        long d = System.currentTimeMillis() - startMs;
        // The first 300 ms show no speed, because the time base is still too short to average
        // over.
        if (d < 300 || bytesDone <= 0) return 0;
        // bytesDone * 1000 / d -> байт/сек; / 1024 -> КБ/сек.
        return (int) (((long) bytesDone * 1000L / d) / 1024L);
    }

    /**
     * Однострочная подпись для канваса. Если обмен неактивен —
     * возвращает пустую строку. Общий размер показываем, когда он
     * известен; скорость — только когда она больше нуля.
     */
    public static String describe() {
        if (!active) return "";
        StringBuffer sb = new StringBuffer();
        sb.append(label).append(' ');
        // Truncated to whole KB. Example: 24600 of 184320 bytes reads "24/180 КБ".
        sb.append(bytesDone / 1024);
        if (bytesTotal > 0) sb.append('/').append(bytesTotal / 1024);
        sb.append(" КБ");
        int speed = getSpeedKbps();
        if (speed > 0) sb.append(" · ").append(speed).append(" КБ/с");
        return sb.toString();
    }

    /**
     * Доля готовности 0…100, либо -1, если общий размер неизвестен.
     */
    public static int getPercent() {
        if (bytesTotal <= 0) return -1;
        // Multiplied as long, so bytesDone*100 cannot overflow past about 21 MB. The result is
        // capped at 100 when more arrives than expected.
        int p = (int) ((long) bytesDone * 100L / bytesTotal);
        if (p > 100) p = 100;
        return p;
    }
}
