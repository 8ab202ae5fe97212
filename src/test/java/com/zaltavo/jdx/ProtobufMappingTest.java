/*
 * Maps protobuf messages: a PbDept with a repeated PbEmp field goes through deep insert, query,
 * update and delete on SQLite. A mapped message class without newBuilder makes JDXSetup.init fail
 * with a message that names the missing method. Each test opens its own setup and closes it in
 * finally.
 */
package com.zaltavo.jdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zaltavo.jx.JXResource;
import com.zaltavo.testmodel.pb.PbDept;
import com.zaltavo.testmodel.pb.PbEmp;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class ProtobufMappingTest {

	static PbEmp emp(int empId, int deptId, String name) {
		return PbEmp.newBuilder().setEmpId(empId).setDeptId(deptId).setName(name).build();
	}

	@Test
	public void insertsQueriesUpdatesAndDeletesMessagesWithRepeatedField() throws Exception {
		TestLicence.licensed();
		File db = new File("target/pbdept.db");
		// Only the two tables the pbdept mapping needs are made, one per message type.
		FirstSessionTest.makeTables(db, "CREATE TABLE PbDept (deptId INTEGER PRIMARY KEY, name VARCHAR(40))",
				"CREATE TABLE PbEmp (empId INTEGER PRIMARY KEY, deptId INTEGER, name VARCHAR(40))");

		JDXSetup setup = FirstSessionTest.open(db, "src/test/resources/mappings/pbdept.jdx");
		JXResource resource = setup.checkoutJXResource();
		try {
			JDXS jdx = resource.getJDXHandle();
			PbDept sales = PbDept.newBuilder().setDeptId(1).setName("Sales")
					.addEmps(emp(10, 1, "Ann")).addEmps(emp(11, 1, "Bob")).build();
			// The deep insert writes the department row and one PbEmp row for each repeated emps
			// entry.
			jdx.insert(sales, JDXS.FLAG_DEEP, null);
			jdx.insert(PbDept.newBuilder().setDeptId(2).setName("Support").addEmps(emp(20, 2, "Cy")).build(),
					JDXS.FLAG_DEEP, null);

			List depts = jdx.query(PbDept.class.getName(), "name='Sales'", JDXS.ALL, JDXS.FLAG_DEEP, null);
			assertEquals(1, depts.size());
			// Message equality compares every field, including the repeated emps, so the deep
			// query has to rebuild the message with the same values.
			assertEquals(sales, depts.get(0));

			// setEmps(1, ...) replaces Bob, at index 1, with Bea under the same empId 11.
			PbDept renamed = sales.toBuilder().setName("Field Sales").setEmps(1, emp(11, 1, "Bea")).build();
			jdx.update(renamed, JDXS.FLAG_DEEP, null);
			assertEquals(renamed, jdx.query(PbDept.class.getName(), "deptId=1", JDXS.ALL, JDXS.FLAG_DEEP, null).get(0));

			// The deep delete removes department 1 and its two employees, which leaves Support and
			// Cy.
			jdx.delete(renamed, JDXS.FLAG_DEEP, null);
			assertEquals(1, jdx.query(PbDept.class.getName(), null, JDXS.ALL, JDXS.FLAG_DEEP, null).size());
			assertEquals(1, jdx.query(PbEmp.class.getName(), null, JDXS.ALL, JDXS.FLAG_SHALLOW, null).size());
		} finally {
			setup.checkinJXResource(resource);
			setup.close();
		}
	}

	@Test
	public void messageClassWithoutBuilderMethodsIsReportedWhenTheSessionOpens() throws Exception {
		TestLicence.licensed();
		File db = new File("target/pbnobuilder.db");
		db.delete();
		// No tables are made here; the failure comes from the mapping while init runs.
		JDXSetup setup = new JDXSetup();
		setup.setDbURL(db.getPath());
		setup.setORMFile("src/test/resources/mappings/pbnobuilder.jdx");
		try {
			setup.init();
			fail("a PROTOBUF_CLASS without newBuilder was mapped");
		} catch (Exception expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("PbNoBuilder.newBuilder"));
		} finally {
			// The setup is closed even though init failed.
			setup.close();
		}
	}
}
