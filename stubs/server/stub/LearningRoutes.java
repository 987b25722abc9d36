// Stand-in backend (see StubServer): the routes of the learning jobs.
package stub;

class LearningRoutes {

	static void register(Store store) {
	}
}
