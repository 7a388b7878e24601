/*
 * Stacks a single-line text input above a unit picker, and reads or writes the typed value and the
 * selected unit key.
 */
package se.bratato.widget.adform;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.efritin.R;

import se.bratato.widget.fieldview.MultiViewFieldView;

public class ValueUnitFieldView extends LinearLayout {

	private TextInputLayout valueLayout;
	private MultiViewFieldView unitView;


	public ValueUnitFieldView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);

		// Inflated with no parent, so the layout root's own layout attributes are dropped and
		// addView gives it default layout parameters.
		valueLayout = (TextInputLayout)LayoutInflater.from(context).inflate(R.layout.standard_textinputlayout, null, false);
		valueLayout.getEditText().setSingleLine();
		addView(valueLayout);
		unitView = new MultiViewFieldView(context, true);
		addView(unitView);
	}

	public String getValue() {
		// Unlike the money amount view, the text is returned untrimmed.
		return valueLayout.getEditText().getText().toString();
	}

	public String getSelectedUnit() {
		return unitView.getView().getSelectedKey();
	}

	public void setValue(CharSequence value) {
		valueLayout.getEditText().setText(value);
	}

	public void setSelectedUnit(String selectedUnit) {
		unitView.getView().setSelectedFromRawValue(selectedUnit);
	}

	public TextInputLayout getValueInputLayout() {
		return valueLayout;
	}

	public MultiViewFieldView getUnitFieldView() {
		return unitView;
	}
}
