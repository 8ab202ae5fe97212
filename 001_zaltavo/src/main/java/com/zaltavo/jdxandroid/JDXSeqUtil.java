/*
 * Serves sequence numbers from blocks reserved by JDXHelper.getNextSeq, reserving a new block only
 * when the current one is used up.
 */
package com.zaltavo.jdxandroid;

public class JDXSeqUtil {
    String sequenceName;
    JDXHelper helper;
    long nextValue, blockEnd, blockSize;

    public JDXSeqUtil(String sequenceName, JDXSetup setup, long blockSize) {
        this.sequenceName = sequenceName;
        this.helper = new JDXHelper(setup);
        this.blockSize = blockSize;
        nextValue = 1;
        blockEnd = 0;
    }

    public synchronized long getNextSeq() throws Exception {
        if (nextValue > blockEnd) {
            nextValue = helper.getNextSeq(sequenceName, blockSize);
            // For example, blockSize 10 and a block starting at 101 give 101 through 110.
            blockEnd = nextValue + blockSize - 1;
        }
        return nextValue++;
    }
}
