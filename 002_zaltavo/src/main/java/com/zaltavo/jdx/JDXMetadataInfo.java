package com.zaltavo.jdx;

/**
 * Marks a JDX service that holds the mapping metadata of its database.
 */
public interface JDXMetadataInfo {
}
