/*
 * A plain employee record whose deptId refers to its department's key.
 */
package com.zaltavo.testmodel;

/** An employee of a department. */
public class Emp {
	public int empId;
	public int deptId;
	public String name;

	public Emp() {
	}

	public Emp(int empId, int deptId, String name) {
		this.empId = empId;
		this.deptId = deptId;
		this.name = name;
	}
}
