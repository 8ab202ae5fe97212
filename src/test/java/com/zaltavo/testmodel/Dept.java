package com.zaltavo.testmodel;

/** A department with its employees (one-to-many). */
public class Dept {
	public int deptId;
	public String name;
	public Emp[] emps;

	public Dept() {
	}

	public Dept(int deptId, String name, Emp... emps) {
		this.deptId = deptId;
		this.name = name;
		this.emps = emps;
	}
}
