/*
 * Response wrapper bundling one serp with its pagination and banners, read through getters only.
 */
package se.bratato.api.models.response;

public class GetSerp {

    private Serp serp;
    private Pagination pagination;
    private Banners banners;

    public Serp getSerp() {
        return serp;
    }

    public Pagination getPagination() {
        return pagination;
    }

    public Banners getBanners() {
        return banners;
    }
}
