package weishang.server;

/** The replacement backend's calls of one area of the app. */
class BrowseRoutes {

	static void register(BackendServer s) {
	}
}
