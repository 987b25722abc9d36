// Stand-in backend (see StubServer): the routes of the schedule jobs.
package stub;

class ScheduleRoutes {

	static void register(Store store) {
	}
}
