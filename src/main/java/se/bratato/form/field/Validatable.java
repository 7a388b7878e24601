/*
 * Contract for a form field that queues its errors and exposes its view.
 */
package se.bratato.form.field;

import android.view.View;

import java.util.Queue;

import se.bratato.form.ValidationError;

public interface Validatable<T extends View> {

    void collectErrors(Queue<ValidationError> errors);

    T getView();
}
