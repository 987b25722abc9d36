// Stand-in backend (see StubServer): the routes of the ask jobs.
package stub;

class AskRoutes {

	static void register(Store store) {
	}
}
