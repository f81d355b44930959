package com.selrobex.collections;

import java.io.Closeable;
import java.util.Iterator;

/**
 * A cursor over the objects a find returns. Limit, skip, sort and fields apply before the first
 * object is read.
 */
public interface DBCursor extends Iterator<LDObject>, Iterable<LDObject>, Closeable {

	DBCursor limit(int theLimit);

	DBCursor skip(int theOffset);

	DBCursor sort(LDObject theOrderBy);

	DBCursor fields(LDObject theIncludedFields);
}
