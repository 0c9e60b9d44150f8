// Stands in for Samsung Gallery's MediaDataEntire, here only for its Candidates: the file ids a
// data set gathers from its cursors.
package com.samsung.android.gallery.module.dataset;

import java.util.ArrayList;

public class MediaDataEntire {
    public static class Candidates {
        public final ArrayList<Long> ids = new ArrayList<>();
    }
}
