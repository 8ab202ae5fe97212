package com.zaltavo.testmodel.orm;

/** The join class of Member.tags. */
public class MemberTag {
	public int memberId;
	public int tagId;
}
