package com.zaltavo.jdx;

// Hands out sequence numbers from blocks allocated through JDXHelper, so that
// a new block is fetched from the database only when the current one is used up.

public class JDXSeqUtil {

	String sequenceName;
	JDXHelper helper;
	long nextSeq; // Actually set this to 1
	long blockEnd; // 0 to indicate extra allocation is needed
	long blockSize; // No default

	public JDXSeqUtil(String seqName, JDXSetup jdxSetup, long size) {
		sequenceName = seqName;
		helper = new JDXHelper(jdxSetup);
		// number of sequence values fetched per allocation
		this.blockSize = size;
		nextSeq = 1;   // And start with nextSeq to 1 
		blockEnd = 0;
	}

	// Invoke often to get the next sequence number
	public synchronized long getNextSeq() throws Exception {

		// The initial blockEnd of 0 forces a fetch on the first call. A fetch returning 101 with
		// blockSize 50 serves 101..150 locally before fetching again.
		if (nextSeq > blockEnd) { // Need to do block allocation
			nextSeq = helper.getNextSeq(sequenceName, blockSize);
			blockEnd = nextSeq + blockSize - 1;
		}
		long num = nextSeq;
		nextSeq++;
		return num;
	}
}
