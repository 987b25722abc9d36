// Stand-in backend (see StubServer): the routes of the homework jobs.
package stub;

class HomeworkRoutes {

	static void register(Store store) {
	}
}
