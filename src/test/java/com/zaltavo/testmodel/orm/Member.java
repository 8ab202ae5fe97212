package com.zaltavo.testmodel.orm;

/** A member of a team, with its tags (many-to-many through MemberTag). */
public class Member {
	public int memberId;
	public int teamId;
	public Tag[] tags;
}
