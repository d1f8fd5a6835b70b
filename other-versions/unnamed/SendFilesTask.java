/*
 * Loader that uploads the diagnostic log files named by its SendLogsTask and returns a summary
 * message. It flushes the log, then reads each file and keeps the non-empty ones within a
 * 512000-byte total. It sends them through the request queue, stores the registration's server
 * time in settings and persists those settings.
 */
package unnamed;

class SendFilesTask implements Loader {

    private final SendLogsTask task;

    SendFilesTask(SendLogsTask task) {
        this.task = task;
    }

    public Object load() throws ProxyException {
        DiagLog.flush();
        final String[] names = new String[SendLogsTask.getLogs(task).size()];
        final byte[][] contents = new byte[names.length][];
        int fileCount = 0;
        int totalBytes = 0;
        for (int i = 0; i < names.length; i++) {
            byte[] data = DiagLog.readFile(
                    (String) SendLogsTask.getLogs(task).elementAt(i));
            if (data == null || data.length == 0) continue;
            // Files that would exceed the size limit are skipped; smaller ones may still fit.
            if (totalBytes + data.length > 512000) continue;
            names[fileCount] = DiagLog.encodeName(
                    (String) SendLogsTask.getLogs(task).elementAt(i));
            contents[fileCount] = data;
            totalBytes += data.length;
            fileCount++;
        }
        // names and contents can have unused slots at the end; the trimmed copies hold exactly the
        // kept files.
        final String[] sendNames = new String[fileCount];
        final byte[][] sendContents = new byte[fileCount][];
        System.arraycopy(names, 0, sendNames, 0, fileCount);
        System.arraycopy(contents, 0, sendContents, 0, fileCount);

        // counts[0] and counts[1] are used as the new and duplicate file counts in both the log
        // line and the returned message.
        final int[] counts = SettingsForm.getApp(
                SendLogsTask.getOwner(task)).getRequestQueue()
                .sendFiles(sendNames, sendContents);
        SettingsForm.getApp(SendLogsTask.getOwner(task))
                .getSettings().serverTime =
                SettingsForm.getApp(SendLogsTask.getOwner(task)).getRequestQueue()
                        .getRegistration().getServerTime();
        SettingsForm.getApp(
                SendLogsTask.getOwner(task)).persistSettings();
        DiagLog.record("telemetry", "sent files=" + fileCount + " kb=" + (totalBytes / 1024)
                + " new=" + counts[0] + " dup=" + counts[1]);
        return "Отправлено. Новых файлов: " + counts[0] + ", уже были: " + counts[1] + ".";
    }
}
