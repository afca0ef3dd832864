/*
 * Provides one editable channel row: a mapping choice from a spinner, Min, Mid, Max and OOC number
 * fields, and a Reverse checkbox. Its setters take values in tens, multiply by 10 and clamp them
 * into 900-2100 before showing them. Its getters parse the text, clamp it the same way and divide
 * by 10. Every listener sets a shared hasChanged flag that callers read and clear through
 * hasChanged() and setChanged(). The text fields also show an inline error while their text is
 * outside the allowed range.
 */
package com.galbedex.devicehelper;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Collections;

public class ChannelView extends LinearLayout {

    private TextInputLayout textInputLayoutMax, textInputLayoutMid, textInputLayoutMin, textInputLayoutOOC;
    private Spinner spinnerMapping;
    private EditText editTextMin, editTextMid, editTextMax, editTextOOC;
    private CheckBox checkBoxReverse;
    /**
     * Set by the checkbox, spinner and text listeners and never cleared inside this class. Callers
     * reset it with setChanged(false) after saving, so it then tracks only edits made since.
     */
    private boolean hasChanged = false;
    private TextView textViewHeader;
    private ArrayAdapter<String> adapter;
    /**
     * The adapter keeps this same list object, so setModel refills it in place instead of
     * replacing it.
     */
    private final ArrayList<String> list = new ArrayList<>();
    private final Context context;

    public ChannelView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public ChannelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public ChannelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    /**
     * Pulls an out-of-range value onto the nearer bound. For 3000 the distances are 900 to 2100
     * and 2100 to 900, so the result is 2100. For 100 they are 2000 and 800, so the result is 900.
     */
    private int ensureInRange(int a) {
        if (a > 2100 || a < 900) {
            a = Math.abs(a - 2100) > Math.abs(a - 900) ? 900 : 2100;
        }
        return a;
    }

    /**
     * Same clamping as ensureInRange, except that 0 passes through unchanged as its own allowed
     * value.
     */
    private int ensureInRangeOOC(int a) {
        if (a == 0)
            return 0;
        if (a > 2100 || a < 900) {
            a = Math.abs(a - 2100) > Math.abs(a - 900) ? 900 : 2100;
        }
        return a;
    }

    private void init() {
        LinearLayout.inflate(context, R.layout.channel_view, this);

        textViewHeader = findViewById(R.id.textViewHeader);
        spinnerMapping = findViewById(R.id.mapping);
        editTextMin = findViewById(R.id.editTextMin);
        editTextMid = findViewById(R.id.editTextMid);
        editTextMax = findViewById(R.id.editTextMax);
        editTextOOC = findViewById(R.id.editTextOOC);
        checkBoxReverse = findViewById(R.id.checkboxReverse);
        textInputLayoutMin = findViewById(R.id.textInputLayoutMin);
        textInputLayoutMax = findViewById(R.id.textInputLayoutMax);
        textInputLayoutMid = findViewById(R.id.textInputLayoutMid);
        textInputLayoutOOC = findViewById(R.id.textInputLayoutOOC);
        textInputLayoutOOC.setVisibility(VISIBLE);

        // Any toggle counts as a change, including one made through setReverse.
        checkBoxReverse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hasChanged = true;
            }
        });

        adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMapping.setAdapter(adapter);
        spinnerMapping.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                       long arg3) {
                hasChanged = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                hasChanged = true;
            }
        });

        // One watcher serves all four fields; afterTextChanged works out which field fired.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                hasChanged = true;
                // Works out the source field by comparing s with each field's current text by hash
                // code. OOC is checked first because it is the only field that also accepts 0.
                if (s.hashCode() == editTextOOC.getText().hashCode()) {
                    boolean error = true;
                    // error starts true, so empty or non-numeric text that makes parseInt throw is
                    // flagged. Only 0 or 900-2100 clears it.
                    try {
                        int a = Integer.parseInt(s.toString());
                        error = a > 2100 || a < 900;
                        if (a == 0)
                            error = false;
                    } catch (Exception e) {
                    }
                    textInputLayoutOOC.setErrorEnabled(error);
                    if (error)
                        textInputLayoutOOC.setError("0, 900-2100");
                } else {
                    // Same rule for Min, Mid and Max, but without the 0 exception.
                    boolean error = true;
                    try {
                        int a = Integer.parseInt(s.toString());
                        error = a > 2100 || a < 900;
                    } catch (Exception e) {
                    }
                    if (s.hashCode() == editTextMin.getText().hashCode()) {
                        textInputLayoutMin.setErrorEnabled(error);
                        if (error)
                            textInputLayoutMin.setError("900-2100");
                    } else if (s.hashCode() == editTextMax.getText().hashCode()) {
                        textInputLayoutMax.setErrorEnabled(error);
                        if (error)
                            textInputLayoutMax.setError("900-2100");
                    } else if (s.hashCode() == editTextMid.getText().hashCode()) {
                        textInputLayoutMid.setErrorEnabled(error);
                        if (error)
                            textInputLayoutMid.setError("900-2100");
                    }
                }
            }
        };

        // Runs before the watchers are attached, so filling the spinner list does not go through
        // the text validation.
        setModel(Model.T12);

        editTextMid.addTextChangedListener(textWatcher);
        editTextMin.addTextChangedListener(textWatcher);
        editTextMax.addTextChangedListener(textWatcher);
        editTextOOC.addTextChangedListener(textWatcher);
    }


    public byte getMapping() {
        // Turns the 0-based spinner position into a 1-based mapping code. With no selection the
        // position is -1, which gives 0.
        return (byte) (spinnerMapping.getSelectedItemPosition() + 1);
    }

    public int getMax() {
        try {
            // For example, the text "1505" returns 150 and "2500" is clamped to 2100, giving 210.
            // Text that cannot be parsed returns 0.
            return ensureInRange(Integer.parseInt(editTextMax.getText().toString())) / 10;
        } catch (Exception e) {
            return 0;
        }
    }

    public int getMid() {
        try {
            return ensureInRange(Integer.parseInt(editTextMid.getText().toString())) / 10;
        } catch (Exception e) {
            return 0;
        }
    }

    public int getMin() {
        try {
            return ensureInRange(Integer.parseInt(editTextMin.getText().toString())) / 10;
        } catch (Exception e) {
            return 0;
        }
    }

    public int getOOC() {
        try {
            // Returns 0 both for the text "0" and for text that cannot be parsed, so callers
            // cannot tell the two apart.
            return ensureInRangeOOC(Integer.parseInt(editTextOOC.getText().toString())) / 10;
        } catch (Exception e) {
            return 0;
        }
    }

    public boolean getReverse() {
        return checkBoxReverse.isChecked();
    }

    public boolean hasChanged() {
        return hasChanged;
    }

    public void setChanged(boolean changed) {
        hasChanged = changed;
    }

    public void setHeader(String str) {
        textViewHeader.setText(str);
    }

    public void setHorizontal(boolean horizontal) {
        LinearLayout layout = findViewById(R.id.layout);
        layout.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
    }

    public void setMapping(byte mapping) {
        // Masking with 0xFF reads the byte as 0-255, which undoes getMapping's +1. A code past the
        // end of the list leaves the spinner position unchanged.
        int position = (mapping & 0xFF) - 1;
        if (position >= list.size()) {
            spinnerMapping.setSelected(false);
        } else {
            spinnerMapping.setSelection(position);
        }
    }

    public void setMappingEnabled(boolean enable) {
        spinnerMapping.setEnabled(enable);
    }

    public void setMax(int i) {
        // The input is in tens. For example, 150 becomes the text "1500", and 50 becomes 500,
        // which is then clamped up to "900".
        editTextMax.setText(Integer.toString(ensureInRange(i * 10)));
    }

    public void setMid(int i) {
        editTextMid.setText(Integer.toString(ensureInRange(i * 10)));
    }

    public void setMidEnabled(boolean enable) {
        editTextMid.setEnabled(enable);
    }

    public void setMin(int i) {
        editTextMin.setText(Integer.toString(ensureInRange(i * 10)));
    }

    /**
     * Swaps the spinner's choices for the string array of the given model. Any unhandled value
     * falls back to the T12 array.
     */
    public void setModel(Model model) {
        String[] strArray;
        switch (model) {
            case T10:
                strArray = context.getResources().getStringArray(R.array.mapping_t10_array);
                break;
            case SG:
                strArray = context.getResources().getStringArray(R.array.mapping_sg_array);
                break;
            case T12:
                strArray = context.getResources().getStringArray(R.array.mapping_array);
                break;
            default:
                strArray = context.getResources().getStringArray(R.array.mapping_array);
                break;
        }
        // Clears and refills the adapter's own list, then notifies it so the spinner redraws with
        // the new entries.
        list.clear();
        Collections.addAll(list, strArray);
        adapter.notifyDataSetChanged();
    }

    public void setOOC(int i) {
        editTextOOC.setText(Integer.toString(ensureInRangeOOC(i * 10)));
    }

    public void setReverse(boolean reverse) {
        checkBoxReverse.setChecked(reverse);
    }

    public void setReverseEnabled(boolean enable) {
        checkBoxReverse.setEnabled(enable);
    }

    public enum Model {
        T12, T10, SG
    }
}
