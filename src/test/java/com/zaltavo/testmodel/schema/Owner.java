package com.zaltavo.testmodel.schema;

import java.util.List;

/** An owner with its pets; fields as the reverse engineered mapping of the Owner table names them. */
public class Owner {
	public Integer ownerId;
	public String name;
	public List<Pet> listPet;
}
