package net.renvezo.galleryonedrive

/** Keeps the last fetched range so that reads inside it need no new fetch. */
internal class RangeWindow(private val capacity: Int = 256 * 1024) {
    private val bytes = ByteArray(capacity)
    private var start = -1L
    private var length = 0

    init {
        require(capacity > 0)
    }

    @Synchronized
    fun read(
        offset: Long,
        output: ByteArray,
        count: Int,
        total: Long,
        fetch: (Long, ByteArray, Int) -> Int
    ): Int {
        require(offset >= 0 && count >= 0 && count <= output.size && total >= 0)
        if (count == 0 || offset >= total) return 0
        // Refetch when offset falls outside [start, start + length); the initial start of -1 with
        // length 0 always misses.
        if (offset < start || offset - start >= length) {
            start = offset
            // A fetch that throws leaves the window empty, so the next read fetches again.
            length = 0
            // Asks for at most capacity bytes and never past total: offset 90 of total 100 asks
            // for 10.
            length = fetch(offset, bytes, minOf(capacity.toLong(), total - offset).toInt())
            if (length <= 0) {
                start = -1
                length = 0
                return 0
            }
        }
        val index = (offset - start).toInt()
        // A read near the window's end returns fewer bytes than count.
        val copied = minOf(count, length - index)
        System.arraycopy(bytes, index, output, 0, copied)
        return copied
    }

    @Synchronized
    fun clear() {
        start = -1
        length = 0
    }
}
