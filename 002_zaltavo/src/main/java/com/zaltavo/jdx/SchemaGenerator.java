/*
 * Generates schema files for a fixed two-class metadata schema by running JDXSchemaMapper twice
 * around writing that schema to a temporary file. execute deletes any earlier .drop, .create and
 * .alter files under fileBase and runs the mapper with no metadata file and operation 4. It then
 * writes schemaLines to jdxMetadata.jdx in the working directory and runs the mapper again, given
 * that file and operation 3.
 */
package com.zaltavo.jdx;

import com.zaltavo.jdxtools.JDXSchemaMapper;
import com.zaltavo.jx.JXUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class SchemaGenerator {
    String url;
    private String fileBase;
    private int debugLevel = 5;

    public SchemaGenerator(String url, String fileBase, int debugLevel) {
        this.url = url;
        this.fileBase = fileBase;
        this.debugLevel = debugLevel;
    }

    public void execute() throws Exception {
        String fileBase = this.fileBase;
        String metaFile = "jdxMetadata.jdx";
        deleteSchemaFiles(fileBase);

        try {
            runMapper(fileBase, null, 4);
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(metaFile), 8192)) {

                for (int i = 0; i < schemaLines.length; i++) {
                    bw.append(schemaLines[i]);
                    bw.newLine();
                }
            }
            runMapper(fileBase, metaFile, 3);

        } catch (Exception e) {
            // Failures are printed and then rethrown, so the caller still receives the original
            // exception.
            JXUtilities.printRegularException(e);
            throw e;

        } finally {
            // The generated files are removed afterward only when debugLevel is above 3; the
            // temporary metadata file is deleted in every case, even when a step throws.
            if (debugLevel > 3) {
                deleteSchemaFiles(fileBase);
            }

            File mf = new File(metaFile);
            mf.delete();
        }
    }

    private void runMapper(String fileBase, String metaFileName, int operation) throws Exception {

        JDXSchemaMapper sm =
                new JDXSchemaMapper(fileBase, metaFileName, operation, true, debugLevel, null);
        sm.execute();
    }

    private static String[] schemaLines = {
            "JDX_DATABASE jdxMetadata",
            ";",
            "CLASS " + jdxMetadata.class.getName() + " TABLE jdxMetadata",
            "PRIMARY_KEY jdxORMId",
            ";",
            "CLASS " + jdxMetaSequence.class.getName() + " TABLE jdxSequence",
            "PRIMARY_KEY jdxORMId seqName",
            ";"
    };

    /**
     * Errors while deleting are reported to standard error and ignored; a missing file is not an
     * error, since File.delete just returns false.
     */
    private static void deleteSchemaFiles(String fileBase) {
        try {
            File dropF = new File(fileBase + ".drop");
            dropF.delete();

            File createF = new File(fileBase + ".create");
            createF.delete();

            File alterF = new File(fileBase + ".alter");
            alterF.delete();

        } catch (Exception e) {
            System.err.println("JDX Ignorable Error:" + e.getMessage());
        }
    }
}
