package com.zaltavo.testmodel.pb;

/**
 * Shaped like a message class with a nested Builder, but without the static newBuilder methods
 * that a PROTOBUF_CLASS mapping needs.
 */
public class PbNoBuilder {
	public int id;

	public static class Builder {
		public PbNoBuilder build() {
			return new PbNoBuilder();
		}
	}
}
