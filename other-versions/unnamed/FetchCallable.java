/*
 * A Loader that defers a fetch: load() passes the request's label, the file's name, format and id,
 * and the key to the owner's request queue, and lets any ProxyException propagate.
 */
package unnamed;

class FetchCallable implements Loader {
	private final MainApp owner;
	private final AccessState request;
	private final FileInfo params;
	private final String key;

	FetchCallable(MainApp aowner, AccessState arequest, FileInfo aparams,
			String akey) {
		owner = aowner;
		request = arequest;
		params = aparams;
		key = akey;
	}

	public Object load() throws ProxyException {
		return MainApp.requestQueueOf(owner).fetch(request.label, params.name,
				params.format, params.id, key);
	}
}
