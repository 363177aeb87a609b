/*
 * Splits a remote result into fixed-size pages. The total row count is fetched once from
 * RemotePager and cached, the page count is derived from it and cached too, and loadPage turns a
 * page number into an offset and fetches that slice. reset clears both caches, so the next call
 * fetches the count again. The navigation checks compare the stored current page with the page
 * count.
 */
package app.paging;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.log.LogConfig;

import org.apache.log4j.Logger;

public class Paginator {

    private static Logger logger = LogConfig.getLogger(Paginator.class);


    private RemotePager service;


    private int totalCount;

    private boolean totalCountLoaded = false;

    private int pageCount;

    private boolean pageCountLoaded = false;

    private int offset;

    private int pageSize;

    private int currentPage;

    public void setPageSize(int size) {
        pageSize = size;
    }

    public int getPageSize() {
        return pageSize;
    }


    public Paginator(RemotePager service, int pageSize) {
        this.service = service;
        this.pageSize = pageSize;
    }

    public int getPageCount() {
        if (!pageCountLoaded) {
            int count = getTotalCount();
            // Rounds up: 23 rows with pageSize 10 gives 23/10 = 2 plus one for the remainder, so 3
            // pages, while 20 rows gives exactly 2. A pageSize of 0 throws ArithmeticException
            // here.
            if (count % pageSize != 0)
                pageCount = count / pageSize + 1;
            else
                pageCount = count / pageSize;
            pageCountLoaded = true;
        }
        return pageCount;
    }


    public void reset() {
        // Only the flags are cleared, so a new pageSize from setPageSize changes the cached page
        // count only after reset.
        totalCountLoaded = false;
        pageCountLoaded = false;
    }

    public int getTotalCount() {
        if (!totalCountLoaded) {
            try {
                totalCount = service.fetchTotalCount();
            } catch (SQLException e) {
                logger.error(e);
            } catch (RemoteException e) {
                logger.error(e);
            }
            // The flag is set even when the fetch fails, so after a logged error the count keeps
            // its previous value (0 at first) until reset.
            totalCountLoaded = true;
        }
        return totalCount;
    }


    public List loadPage(int pageIndex) {
        List result = Collections.synchronizedList(new ArrayList());

        // Page 1, any lower index and any index past the last page all load page 1. With 3 pages,
        // both index 0 and index 4 give offset 0, and with 0 rows every index does.
        if (pageIndex <= 1 || pageIndex > getPageCount()) {

            pageIndex = 1;

        }
        // Page 3 with pageSize 10 gives offset 20.
        offset = (pageIndex - 1) * pageSize;
        try {
            // If the fetch fails, the empty synchronized list created above is returned, and
            // currentPage is still updated.
            result = service.fetchPage(offset, pageSize);
        } catch (SQLException e) {
            logger.error(e);
        } catch (RemoteException e) {
            logger.error(e);
        }

        currentPage = pageIndex;
        return result;
    }


    public boolean hasNextPage() {
        return currentPage < getPageCount();
    }

    public boolean hasPreviousPage() {
        return currentPage > 1;
    }

    public boolean isFirstPage() {
        return currentPage <= 1;
    }

    public boolean isLastPage() {
        return currentPage >= getPageCount();
    }


    public void setCurrentPage(int page) {
        this.currentPage = page;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getOffset() {
        return offset;
    }

}
