/*
 * A filter type with no fields beyond those of Filter.
 */
package se.bratato.api.models.response;

public class NumericFilter extends Filter {
}
