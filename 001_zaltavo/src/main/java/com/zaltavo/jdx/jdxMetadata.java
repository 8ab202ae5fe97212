/*
 * Serializable holder of five public string fields describing stored metadata, with no behavior.
 */
package com.zaltavo.jdx;

import java.io.Serializable;

public class jdxMetadata implements Serializable {
	public String jdxORMId;
	public String jdxTimestamp;
	public String jdxMetaVersionId;
	public String jdxMetaFileName;
	public String jdxMetaInfo;
}
