/*
 * Dropdown field that allows either one choice from a list or several. Single-choice mode gives
 * the spinner an OptionAdapter wrapped in a HintedAdapter, whose optional prompt row sits before
 * the options. Multi-choice mode keeps labels and values in the inner ChoiceSpinner, opens a
 * checkbox dialog on click, and shows a single summary row in the adapter. In both modes a
 * SparseBooleanArray of option indices holds the selection, and changes are reported through the
 * selection, hint and label-show listeners. Touches stand in for focus: they tint the spinner and
 * drive hasFocus and the focus listener.
 */
package se.bratato.widget.multiview;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.efritin.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.bratato.ui.ViewUtils;
import se.bratato.widget.adform.KeyIndexMapper;
import se.bratato.widget.fieldview.LabelShowListener;

public class MultiView extends FrameLayout {

    private ChoiceSpinner spinner;
    private OptionAdapter adapter;
    private HintedAdapter headerAdapter;
    private CharSequence hint;
    private boolean singleChoice;
    private SelectionChangedListener selectionListener;
    private HintSelectedListener hintSelectedListener;

    /**
     * In multi-choice mode, shows the all string instead of the hint when nothing is checked.
     */
    private boolean allIfEmpty;
    /**
     * Once set, setHint no longer restores the single-choice prompt row.
     */
    private boolean requiredSelection;

    /**
     * Touch-tracked flag returned by hasFocus; it is not the view system's focus.
     */
    private boolean focused;
    private OnFocusChangeListener focusListener;
    private boolean errorMode;
    private LabelShowListener labelShowListener;

    public interface SelectionChangedListener {
        void onSelectionChanged();
    }

    public interface HintSelectedListener {
        void onHintSelected();
    }

    public void clearOptions() {
        adapter.clear();
    }

    /**
     * refresh rebuilds the displayed summary so the new rule shows at once.
     */
    public void setAllIfEmpty(boolean b) {
        this.allIfEmpty = b;
        this.spinner.refresh();
    }

    /**
     * While errorMode is true, the touch handler leaves the tint alone, so the danger tint stays
     * during presses.
     */
    public void setErrorMode(boolean errorMode) {
        this.errorMode = errorMode;
        if (errorMode) {
            ViewUtils.setBackgroundTint(spinner, R.color.danger_danger);
        } else {
            ViewUtils.setBackgroundTint(spinner, R.color.primary_grey);
        }
    }

    public void setOnLabelShowListener(LabelShowListener listener) {
        this.labelShowListener = listener;
    }

    public MultiView(Context context) {
        this(context, null);
    }

    public MultiView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // determine single or multiple choice based on attributes
        boolean singleChoice = false;
        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.MultiView);
            // choiceMode 1 means multiple choice; 0 (the default) and any other value mean single
            // choice. Without attributes the view is single choice.
            singleChoice = attributes.getInteger(R.styleable.MultiView_choiceMode, 0) != 1;
            attributes.recycle();
        } else {
            singleChoice = true;
        }

        initView(context, singleChoice);
    }

    public MultiView(Context context, boolean singleChoice) {
        this(context, null, singleChoice);
    }

    public MultiView(Context context, AttributeSet attrs, boolean singleChoice) {
        this(context, attrs, 0, singleChoice);
    }

    public MultiView(Context context, AttributeSet attrs, int defStyle, boolean singleChoice) {
        super(context, attrs, defStyle);

        initView(context, singleChoice);
    }

    /**
     * singleChoice is assigned before the spinner is built because ChoiceSpinner reads it in its
     * constructor and throughout its methods.
     */
    private void initView(Context context, boolean singleChoice) {
        this.singleChoice = singleChoice;

        if (this.singleChoice) {
            adapter = new OptionAdapter(context, R.layout.standard_spinner, new ArrayList());
            adapter.setDropDownViewResource(R.layout.multiview_singlechoice_item);
            // The HintedAdapter wraps the options so a prompt row can come first; spinner
            // positions must pass through toDelegatePosition before they index options.
            headerAdapter = new HintedAdapter(adapter, context, R.layout.standard_spinner);
            headerAdapter.setDropDownViewResource(R.layout.spinner_header);
            spinner = new ChoiceSpinner(context);
            spinner.setAdapter(headerAdapter);
        } else {
            // In multi-choice mode this adapter holds at most the one summary row; the options
            // themselves live in the spinner's labels and values.
            adapter = new OptionAdapter(context, R.layout.standard_spinner);
            spinner = new ChoiceSpinner(context);
            spinner.setAdapter(adapter);
        }

        addView(spinner);
    }

    public void setEnableSpinner(boolean enabled) {
        spinner.setEnabled(enabled);
    }

    public void addOption(String val, String label) {
        spinner.addItem(val, label);
    }

    public Set<String> getSelectedKeys() {
        return spinner.getCheckedValues();
    }

    public String getSelectedKey() {
        return spinner.getCheckedValue();
    }

    public void setSelectedFromRawValue(String val) {
        spinner.selectValue(val);
    }

    public void setSelected(int pos) {
        spinner.selectPosition(pos);
    }

    public void resetSelection() {
        spinner.resetSelection();
    }

    /**
     * Single choice counts the OptionAdapter's options, which excludes the prompt row. Multi
     * choice counts labels, since the adapter holds only the summary row.
     */
    public int getCount() {
        return singleChoice ? adapter.getCount() : spinner.size();
    }

    public String getValueAt(int pos) {
        return spinner.getValueAt(pos);
    }

    /**
     * The hint becomes the prompt row only for single choice without required selection. In multi
     * choice it titles the dialog and fills the summary when nothing is checked, so it must be set
     * before the first option is added there.
     */
    public void setHint(CharSequence hint) {
        this.adapter.setHint(hint);
        this.hint = hint;

        if (this.singleChoice && !this.requiredSelection) {
            this.headerAdapter.setPrompt(hint);
        }
    }

    public void setIconProvider(KeyIndexMapper iconProvider) {
        this.adapter.setIconProvider(iconProvider);
    }

    public int getFirstSelectedItemPosition() {
        return spinner.getFirstCheckedPosition();
    }

    public void setSelectedFromKey(String key) {
        spinner.selectKey(key);
    }

    public String getSelectedValue() {
        return spinner.getJoinedSelection();
    }

    public void setOnSelectionChangedListener(SelectionChangedListener listener) {
        this.selectionListener = listener;
    }

    public void setHintSelectedListener(HintSelectedListener listener) {
        this.hintSelectedListener = listener;
    }

    /**
     * Spinner that also acts as the listener for the multi-choice dialog's checkbox toggles.
     */
    private class ChoiceSpinner extends android.support.v7.widget.AppCompatSpinner
            implements DialogInterface.OnMultiChoiceClickListener {

        /**
         * Parallel lists filled only in multi-choice mode; index i names the same option in both
         * and is the key used in checked.
         */
        private final List<String> labels = new ArrayList<>();
        private final List<String> values = new ArrayList<>();
        /**
         * Maps option index to checked flag. Unchecked toggles stay as false entries, so readers
         * test valueAt rather than size. Keys iterate in ascending order.
         */
        private SparseBooleanArray checked = new SparseBooleanArray();

        public ChoiceSpinner(Context context) {
            super(context);
            if (singleChoice && requiredSelection) {
                checked.put(0, true);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Down tints the spinner green and reports focus gained; up or cancel restores grey
            // and reports focus lost, passing MultiView as the view. A BaseFieldView container
            // recolors its title from these calls.
            if (!errorMode) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ViewUtils.setBackgroundTint(spinner, R.color.primary_green);
                    focused = true;
                    if (focusListener != null) {
                        focusListener.onFocusChange(MultiView.this, true);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    ViewUtils.setBackgroundTint(spinner, R.color.primary_grey);
                    focused = false;
                    if (focusListener != null) {
                        focusListener.onFocusChange(MultiView.this, false);
                    }
                }
            }
            // The event still reaches the spinner, so the click and the dropdown behave as usual.
            return super.onTouchEvent(event);
        }

        @Override public boolean performClick() {
            // With no options nothing opens, yet the click is still consumed.
            if (!singleChoice) {
                if (size() > 0) {
                    final android.support.v7.app.AlertDialog.Builder dialogBuilder =
                            new android.support.v7.app.AlertDialog.Builder(getContext());
                    dialogBuilder.setTitle(hint);

                    final String[] items = new String[labels.size()];
                    labels.toArray(items);
                    // Each true entry in checked becomes a pre-checked row in the dialog.
                    boolean[] selection = new boolean[labels.size()];

                    for (int i = 0; i < checked.size(); i++) {
                        selection[checked.keyAt(i)] = checked.valueAt(i);
                    }

                    // Toggles write into checked immediately through onClick, so this copy is what
                    // Cancel restores.
                    final SparseBooleanArray previousChecked = checked.clone();
                    dialogBuilder.setMultiChoiceItems(items, selection, this);

                    dialogBuilder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK keeps the toggled state and rebuilds the summary row.
                            updateHint(items, checked);
                        }
                    });

                    dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // reset selection
                            checked = previousChecked;

                            updateHint(items, previousChecked);
                        }
                    });

                    final android.support.v7.app.AlertDialog dialog = dialogBuilder.create();
                    // The negative button only exists once the dialog is shown, so its color is
                    // set in the show listener.
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                                    .setTextColor(getContext().getResources()
                                            .getColor(R.color.primary_grey));
                        }
                    });
                    dialog.show();
                }

                return true;
            } else {
                // Installed on each click, replacing the previous one, so item selections are only
                // reported after the user has opened the dropdown. Programmatic changes go through
                // selectPosition, which reports on its own.
                setOnItemSelectedListener(new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long itemId) {
                        checked.clear();
                        // -1 means the prompt row was picked: the selection is cleared, the hint
                        // listener fires and the label hides. Otherwise checked holds exactly the
                        // chosen option index.
                        int selectedValueIndex = headerAdapter.toDelegatePosition(position);
                        if (selectedValueIndex != -1) {
                            checked.put(selectedValueIndex, true);
                            if (MultiView.this.selectionListener != null) {
                                MultiView.this.selectionListener.onSelectionChanged();
                            }
                            updateLabel(true);
                        } else {
                            if (MultiView.this.hintSelectedListener != null) {
                                MultiView.this.hintSelectedListener.onHintSelected();
                            }
                            updateLabel(false);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                return super.performClick();
            }
        }

        /**
         * Rebuilds the multi-choice summary as one row: the all string when every option is
         * checked, otherwise the checked labels joined, otherwise the all string if allIfEmpty is
         * set, otherwise the hint. The label is shown in the first three cases and hidden in the
         * last. Example: labels A, B, C with 0 and 2 checked give A, C; all three checked give the
         * all string.
         */
        private void updateHint(String[] items, SparseBooleanArray selection) {
            adapter.clear();
            String hint = joinChecked(items, selection);
            if (isAllChecked())
            {
                adapter.addOption("", getContext().getString(R.string.all));
                updateLabel(true);
            } else if (!hint.isEmpty()) {
                adapter.addOption("", hint);
                updateLabel(true);
            } else if (allIfEmpty) {
                adapter.addOption("", getContext().getString(R.string.all));
                updateLabel(true);
            } else {
                // Reads the hint with toString, so a hint must have been set.
                adapter.addOption("", MultiView.this.hint.toString());
                updateLabel(false);
            }
        }

        private boolean isAllChecked() {
            // Every label index needs a true entry; any missing or false entry fails the check.
            // Single choice never counts as all.
            if (singleChoice || checked.size() == 0) return false;

            for (int i = 0, n = labels.size(); i < n; i++) {
                if (!checked.get(i, false)) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Called for each checkbox toggle in the dialog; which is the option index.
         */
        @Override public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            checked.put(which, isChecked);
        }

        public void addItem(String val, String label) {
            if (adapter != null) {
                // The header wrapper is notified so its rows include the new option.
                if (singleChoice) {
                    adapter.addOption(val, label);
                    headerAdapter.notifyDataSetChanged();
                } else {
                    labels.add(label);
                    values.add(val);
                    // The first option added creates the summary row showing the hint; later
                    // options leave that row unchanged.
                    if (adapter.isEmpty()) {
                        adapter.addOption("", MultiView.this.hint.toString());
                    }
                }
            }
        }

        /**
         * Returns the value at the lowest checked index, or null when nothing is checked.
         */
        public String getCheckedValue() {
            for (int i = 0; i < checked.size(); i++) {
                if (checked.valueAt(i)) {
                    return (MultiView.this.singleChoice) ? adapter.getValue(checked.keyAt(i))
                            : values.get(checked.keyAt(i));
                }
            }
            return null;
        }

        /**
         * Values of all checked indices; duplicate values collapse into one set entry.
         */
        public Set<String> getCheckedValues() {
            final Set<String> selected = new HashSet<>();

            for (int i = 0; i < checked.size(); i++) {
                if (checked.valueAt(i)) {
                    selected.add(getValueAt(checked.keyAt(i)));
                }
            }
            return selected;
        }

        /**
         * Joins the labels of true entries in ascending index order with a comma and space; false
         * entries are skipped without leaving a separator.
         */
        public String joinChecked(String[] table, SparseBooleanArray checked) {
            final StringBuilder builder = new StringBuilder();
            boolean noCommaNeeded = true;

            for (int i = 0; i < checked.size(); i++) {
                if (checked.valueAt(i)) {
                    if (noCommaNeeded) {
                        noCommaNeeded = false;
                    } else {
                        builder.append(", ");
                    }
                    builder.append(table[checked.keyAt(i)]);
                }
            }
            return builder.toString();
        }

        /**
         * Acts only for single choice with a prompt row: it selects position 0 (the prompt),
         * clears the selection, fires the hint listener and hides the label. Otherwise nothing
         * changes.
         */
        public void resetSelection() {
            if (singleChoice && headerAdapter.getPrompt() != null) {
                checked.clear();
                setSelection(0);
                if (MultiView.this.hintSelectedListener != null) {
                    MultiView.this.hintSelectedListener.onHintSelected();
                }
                updateLabel(false);
            }
        }

        /**
         * pos is an option index; with a prompt row, option 2 becomes spinner position 3. Single
         * choice replaces the selection and reports it directly. Multi choice adds pos to the
         * existing selection without firing the selection listener, then rebuilds the summary.
         */
        public void selectPosition(int pos) {
            if (singleChoice) {
                checked.clear();
                if (headerAdapter.getPrompt() != null) {
                    setSelection(pos + 1);
                } else {
                    setSelection(pos);
                }
                checked.put(pos, true);
                if (MultiView.this.selectionListener != null) {
                    MultiView.this.selectionListener.onSelectionChanged();
                }
                updateLabel(true);
            } else {
                checked.put(pos, true);
                String[] items = new String[labels.size()];
                labels.toArray(items);
                updateHint(items, checked);
            }
        }

        /**
         * Unknown values leave the selection unchanged.
         */
        public void selectValue(String value) {
            int index;
            if (singleChoice) {
                index = adapter.indexOfValue(value);
            } else {
                index = indexOfValue(value);
            }
            if (index != -1) {
                selectPosition(index);
            }
        }

        /**
         * Compares by calling equals on each stored value.
         */
        private int indexOfValue(String value) {
            for (int i = 0; i < labels.size(); ++i) {
                if (values.get(i).equals(value)) {
                    return i;
                }
            }
            return -1;
        }

        public int size() {
            return labels.size();
        }

        public String getValueAt(int pos) {
            return singleChoice ? adapter.getValue(pos) : values.get(pos);
        }

        /**
         * Lowest checked index, or -1 when nothing is checked.
         */
        public int getFirstCheckedPosition() {
            if (checked != null) {
                for (int i = 0; i < checked.size(); i++) {
                    if (checked.valueAt(i)) {
                        return checked.keyAt(i);
                    }
                }
                return -1;
            } else {
                return 0;
            }
        }

        public void selectKey(String value) {
            int index;
            if (singleChoice) {
                index = adapter.indexOfValue(value);
            } else {
                index = values.indexOf(value);
            }
            if (index != -1) {
                selectPosition(index);
            }
        }

        /**
         * Rebuilds the summary from the current selection without changing it.
         */
        public void refresh() {
            String[] items = new String[labels.size()];
            labels.toArray(items);
            updateHint(items, checked);
        }

        /**
         * Checked labels joined as in the summary, but without the all-string substitution.
         */
        public String getJoinedSelection() {
            String[] items = new String[labels.size()];
            labels.toArray(items);
            return joinChecked(items, checked);
        }
    }

    /**
     * Removes the prompt row and selects option 0, which marks it checked, fires the selection
     * listener and shows the label. After this call, setHint no longer restores the prompt.
     */
    public void setRequiredSelection(boolean b) {
        this.requiredSelection = b;
        if (headerAdapter != null) headerAdapter.setPrompt(null);
        spinner.selectPosition(0);
    }

    /**
     * Reports the touch-tracked flag; BaseFieldView relies on it to choose the title color in
     * setErrorMode.
     */
    @Override
    public boolean hasFocus() {
        return focused;
    }

    /**
     * The listener is stored and called from the touch handler rather than being passed to the
     * view system.
     */
    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        this.focusListener = listener;
    }

    /**
     * Always animated; with no listener set, nothing happens.
     */
    private void updateLabel(boolean shown) {
        if (labelShowListener != null) {
            labelShowListener.setLabelShown(shown, true);
        }
    }
}
