package se.bratato.api.models.request;

import org.apache.commons.lang3.StringUtils;

import se.bratato.api.http.HttpQuery;
import se.bratato.api.models.AdType;
import se.bratato.api.models.response.SortOption;
import se.bratato.api.models.response.SortOrder;

/**
 * Contains models and methods for using the feed endpoint.
 */
public class Query {
  private String query;
  private Integer location;
  private Integer category;
  private AdType type;
  private Boolean byPayingMember;
  private Integer page;
  private SortOption sort;
  private SortOrder order;
  private String filters;
  private Boolean banners;
  private Boolean imageMetaData;

  public Query() {
  }

  /**
   * Sets query.
   *
   * @param query
   *      The text query.
   *
   * @return Self (fluent).
   *
   */
  public Query setQuery(final String query) {
    this.query = query;
    return this;
  }

  /**
   * Sets the location parameter.
   *
   * @param location
   *          A location ID.
   *
   * @return Self (fluent).
   *
   */
  public Query setLocation(final Integer location) {
    this.location = location;
    return this;
  }

  /**
   * Sets the category parameter and clears sort and order.
   *
   * @param category
   *          Filter by category.
   *
   * @return Self (fluent).
   *
   */
  public Query setCategory(final Integer category) {
    this.category = category;
    sort = null;
    order = null;
    return this;
  }

  /**
   * Sets the type parameter.
   *
   * @param type
   *          Filter by ad type.
   *
   * @return Self (fluent).
   *
   */
  public Query setType(final AdType type) {
    this.type = type;
    return this;
  }

  /**
   * Sets the by_paying_member parameter.
   *
   * @param byPayingMember
   *          Filter by paying member.
   *
   * @return Self (fluent).
   *
   */
  public Query setByPayingMember(final boolean byPayingMember) {
    this.byPayingMember = byPayingMember;
    return this;
  }

  /**
   * Sets the page parameter.
   *
   * @param page
   *          The page of the result.
   *
   * @return Self (fluent).
   *
   */
  public Query setPage(final Integer page) {
    this.page = page;
    return this;
  }

  /**
   * Sets the sort parameter.
   *
   * @param sort
   *          How to sort the result set.
   *
   * @return Self (fluent).
   *
   */
  public Query setSort(final SortOption sort) {
    this.sort = sort;
    return this;
  }

  /**
   * Sets the order parameter.
   *
   * @param order
   *          The sort order.
   *
   * @return Self (fluent).
   *
   */
  public Query setOrder(final SortOrder order) {
    this.order = order;
    return this;
  }

  /**
   * Sets the filters parameter.
   *
   * @param filters
   *          The structured filters represented as JSON.
   *
   * @return Self (fluent).
   *
   */
  public Query setFilters(final String filters) {
    this.filters = filters;
    return this;
  }

  /**
   * Sets the banners parameter.
   *
   */
  public void addBanners() {
    this.banners = true;
  }

  /**
   * Sets the image metadata parameter.
   *
   */
  public void addImageMetaData() {
    this.imageMetaData = true;
  }

  /**
   * Remove the image metadata parameter.
   */
  public void removeImageMetaData() {
    this.imageMetaData = null;
  }

  public String getQuery() {
    return query;
  }

  public Integer getLocation() {
    return location;
  }

  public Integer getCategory() {
    return category;
  }

  public AdType getType() {
    return type;
  }

  public boolean getByPayingMember() {
    return byPayingMember != null && byPayingMember;
  }

  public Integer getPage() {
    return page;
  }

  public SortOption getSort() {
    return sort;
  }

  public SortOrder getOrder() {
    return order;
  }

  public String getFilters() {
    return filters;
  }

  public HttpQuery asHttpQuery() {
    return new HttpQuery()
        .add("query", StringUtils.isEmpty(query) ? null : query)
        .add("location", location)
        .add("category", category)
        .add("type", type != null ? type.getKey() : null)
        .add("by_paying_member", byPayingMember != null && byPayingMember ? "1" : null)
        .add("page", page)
        .add("sort", sort != null ? sort.getKey() : null)
        .add("order", order != null ? order.getKey() : null)
        .add("banners", banners)
        .add("image_metadata", imageMetaData)
        .add("filter_json", filters != null ? filters : null);
  }
}
