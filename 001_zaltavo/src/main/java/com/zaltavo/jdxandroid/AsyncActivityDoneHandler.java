package com.zaltavo.jdxandroid;

import java.util.List;

/**
 * Told by SimpleObjectListAdapterAsync when its query is done: the objects, or the exception
 * that stopped the query.
 */
public interface AsyncActivityDoneHandler {
    void proceedWithResults(List objects, Exception exception);
}
