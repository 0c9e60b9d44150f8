// Stands in for Samsung Gallery's QueryParams: the key and filters of one gallery database query.
package com.samsung.android.gallery.database.dal.abstraction.query;

import java.util.ArrayList;
import java.util.List;

public class QueryParams {
    public long maxFileId = -1;
    private final String dbKey;
    private final List<Integer> albumIds = new ArrayList<>();
    private int limitSize;
    private int limitOffset;
    private long fileId = -1;
    private String fileIds;

    public QueryParams(String dbKey) {
        this.dbKey = dbKey;
    }

    public String getDbKey() {
        return dbKey;
    }

    public void addAlbumId(int id) {
        albumIds.add(id);
    }

    public int[] getAlbumIdArray() {
        return albumIds.stream().mapToInt(Integer::intValue).toArray();
    }

    public void setLimit(int size, int offset) {
        limitSize = size;
        limitOffset = offset;
    }

    public int getLimitSize() {
        return limitSize;
    }

    public int getLimitOffset() {
        return limitOffset;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public String getFileIds() {
        return fileIds;
    }

    public void setFileIds(String fileIds) {
        this.fileIds = fileIds;
    }
}
