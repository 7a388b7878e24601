/*
 * Wraps a single Report as a request body that is equal and hashed exactly as the wrapped report;
 * a null report equals only another null.
 */
package se.bratato.api.models.request;

/**
 * Used for reporting inappropriate ads.
 */
public class ReportAd {

  private final Report report;

  /**
   * Constructor.
   *
   * @param report The wrapped report.
   */
  public ReportAd(final Report report) {
    this.report = report;
  }

  @Override
  public boolean equals(final Object o) {
    boolean equals = true;
    if (this != o) {
      if (!(o instanceof ReportAd)) {
        equals = false;
      } else {
        final ReportAd reportAd = (ReportAd) o;
        if (report != null ? !report.equals(reportAd.report) : reportAd.report != null) {
          equals = false;
        }
      }
    }
    return equals;
  }

  @Override
  public int hashCode() {
    // Matches the delegated equality and gives 0 for a null report.
    return report != null ? report.hashCode() : 0;
  }
}
