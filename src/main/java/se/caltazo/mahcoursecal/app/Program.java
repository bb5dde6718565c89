/*
 * Holds a name and id pair set in the constructor and read through two getters.
 */
package se.caltazo.mahcoursecal.app;

class Program {

	private String programName;
	private String programId;

	public Program (String name, String id) {
		this.programName = name;
		this.programId = id;
	}

	public String getProgramName() {
		return programName;
	}

	public String getProgramId() {
		return programId;
	}
}
