package weishang.server;

/** The replacement backend's calls of one area of the app. */
class MyShopRoutes {

	static void register(BackendServer s) {
	}
}
