// Stand-in backend (see StubServer): the routes of the profile jobs.
package stub;

class ProfileRoutes {

	static void register(Store store) {
	}
}
