// Stands in for Samsung Gallery's CollectionCursor: a one-column cursor over a collection's values.
package com.samsung.android.gallery.support.utils;

import android.database.MatrixCursor;
import java.util.Collection;

public class CollectionCursor extends MatrixCursor {
    public CollectionCursor(String column, Collection<?> values) {
        super(new String[] {column}, values.size());
        for (Object value : values) addRow(new Object[] {value});
    }
}
