package com.zaltavo.testmodel.schema;

/** A pet, kept by one owner (ownerRef) and looked after by another (vetRef, reached as owner). */
public class Pet {
	public Integer petId;
	public int ownerRef;
	public Integer vetRef;
	public String name;
	public Owner owner;
}
