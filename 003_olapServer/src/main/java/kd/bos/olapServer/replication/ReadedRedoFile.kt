/*
 * Iterates a slave's redo pages in order through the shared SlaveLSNContext, reading while
 * nextReadPage is behind nextWritePage. Each call advances nextReadPage and switches files at a
 * file boundary.
 */
package kd.bos.olapServer.replication

import java.nio.file.OpenOption
import java.nio.file.StandardOpenOption

class ReadedRedoFile(path: String, private val slaveLSNContext: SlaveLSNContext)
    : RedoFile(slaveLSNContext.nextReadPage, path, arrayOf<OpenOption>(StandardOpenOption.READ)), Iterator<ReadedRedoPage> {

    /**
     * One page object is reused, so each next call overwrites the page it returned before.
     */
    private val redoPage = ReadedRedoPage()

    override fun hasNext(): Boolean
            = slaveLSNContext.nextReadPage < slaveLSNContext.nextWritePage

    override fun next(): ReadedRedoPage {

        val currentPage = slaveLSNContext.nextReadPage

        if (currentPage == nextFileLsn)
            super.switchFile()

        redoPage.buffer.clear()
        val result = fd.read(redoPage.buffer, LSNUtil.getPageStartPosition(currentPage))
        redoPage.buffer.flip()
        require(result > 0)

        slaveLSNContext.nextReadPage = LSNUtil.nextPageLSN(currentPage)

        return redoPage
    }

}
