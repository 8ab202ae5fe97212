package com.zaltavo.testmodel.orm;

/** A team and its members (one-to-many by value), whose tags are a join collection. */
public class Team {
	public int teamId;
	public String name;
	public Member[] members;
}
