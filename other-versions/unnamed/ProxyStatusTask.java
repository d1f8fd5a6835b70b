/*
 * Builds a text report for each enabled proxy slot by pinging it, listing its clock and described
 * permissions, or the described error.
 */
package unnamed;

class ProxyStatusTask implements Loader {
    private final SettingsForm owner;

    ProxyStatusTask(SettingsForm owner) {
        this.owner = owner;
    }

    public Object load() {
        StringBuffer message = new StringBuffer();
        // Only slots 0 and 1 are checked and are labelled 1 and 2; blocks after the first start on
        // a new line.
        for (int i = 0; i < 2; i++) {
            if (SettingsForm.getApp(owner).getSettings().isProxyEnabled(i)) {
                if (message.length() > 0) message.append('\n');
                message.append("Прокси ").append(i + 1).append(": ");
                try {
                    Stamp info = SettingsForm.getApp(owner).getRequestQueue().pingProxy(i);
                    message.append("отвечает\n");
                    message.append("Часы: ").append(info.timestamp).append('\n');
                    message.append("Умеет: ").append(MainApp.describePermissions(info.count));
                } catch (ProxyException e) {
                    message.append(SettingsForm.getApp(owner).describeError(e));
                }
            }
        }
        // An empty buffer here means neither slot was enabled.
        if (message.length() == 0) {
            message.append("Прокси не настроен.");
        }
        return message.toString();
    }
}
