/*
 * Paging data of a result list: next page URL and a total count.
 */
package se.bratato.api.models.response;

public class Pagination {

    private String nextPageUrl;
    private int total;

    public String getNextPageUrl() {
        return nextPageUrl;
    }

    public int getTotal() {
        return total;
    }
}
