package com.zaltavo.jx;

import java.io.Serializable;

/**
 * The commit_return characteristic of the X/Open TX interface, taken by
 * JXSession.tx_set_commit_return.
 */
public class COMMIT_RETURN implements Serializable {
}
