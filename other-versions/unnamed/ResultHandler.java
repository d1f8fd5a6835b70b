/*
 * Turns a successful fetch result into a playback screen. The NameValue's name is appended to the
 * request queue's base URL. Its value and kind, the file's label and a cache path from
 * MediaCache.buildPath then configure either a VideoCanvas or a PlayerCanvas.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

class ResultHandler implements SuccessCallback {
	private final MainApp owner;
	private final FileInfo params;
	private final AccessState request;
	private final String key;
	private final boolean isRefresh;
	private final Displayable displayable;

	ResultHandler(MainApp owner, FileInfo params, AccessState request,
			String key, boolean isRefresh, Displayable displayable) {
		this.owner = owner;
		this.params = params;
		this.request = request;
		this.key = key;
		this.isRefresh = isRefresh;
		this.displayable = displayable;
	}

	public void onSuccess(Object obj) {
		NameValue nameValue = (NameValue) obj;
		String url = MainApp.requestQueueOf(owner).getBaseUrl()
				+ nameValue.name;
		// Prefer the title, fall back to the plain name
		String label = params.title != null && params.title.length() != 0 ? params.title
				: params.name;
		// This local key is the built cache path and shadows the field; this.key is only an input
		// to buildPath.
		String key = MediaCache.buildPath(MainApp.settingsOf(owner),
				request.label, params.name, this.key, isRefresh, nameValue.value);

		// A refresh builds a VideoCanvas with the settings' rate; otherwise a PlayerCanvas is
		// built with the settings' scale. Each gets its cache key before it is shown and then
		// started.
		if (isRefresh) {
			VideoCanvas videoCanvas = new VideoCanvas(owner, displayable, url,
					nameValue.value, label, nameValue.kind,
					MainApp.settingsOf(owner).rate, request, params);
			videoCanvas.setCacheKey(key);
			owner.setScreen(videoCanvas);
			videoCanvas.start();
		} else {
			PlayerCanvas playerCanvas = new PlayerCanvas(owner, displayable,
					url, nameValue.value, label, nameValue.kind,
					MainApp.settingsOf(owner).scale, request, params);
			playerCanvas.setCacheKey(key);
			owner.setScreen(playerCanvas);
			playerCanvas.start();
		}
	}
}
