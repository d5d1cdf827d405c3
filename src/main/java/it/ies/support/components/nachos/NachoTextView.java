package it.ies.support.components.nachos;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import it.ies.support.R;
import it.ies.support.components.nachos.chip.Chip;

/**
 * Text field that turns what is typed into chips. A chip terminator ends a chip: with behaviour
 * BEHAVIOR_CHIPIFY_TO_TERMINATOR the text before each terminator becomes one chip, whether it is
 * typed or given with setText ("A ;B ;" gives chips "A" and "B"). Chip texts are trimmed.
 */
public class NachoTextView extends AppCompatMultiAutoCompleteTextView {

    public static final int BEHAVIOR_CHIPIFY_TO_TERMINATOR = 2;

    private final Map<Character, Integer> chipTerminators = new HashMap<>();
    /**
     * Set while chipify edits the text. Its own replace fires afterTextChanged again, and the flag
     * stops that nested call.
     */
    private boolean chipifying;

    public NachoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                chipify(s);
            }
        });
    }

    public void addChipTerminator(char terminator, int behavior) {
        chipTerminators.put(terminator, behavior);
        // Terminators already in the text become chips at once.
        chipify(getText());
    }

    public List<Chip> getAllChips() {
        Editable text = getText();
        Chip[] chips = text.getSpans(0, text.length(), Chip.class);
        // Sorted by start so the list follows the order in the text.
        Arrays.sort(chips, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
        return new ArrayList<>(Arrays.asList(chips));
    }

    /** Replaces the text up to each terminator (after the last chip) with a chip; the only behaviour the callers use. */
    private void chipify(Editable text) {
        if (chipifying || text == null || chipTerminators.isEmpty()) return;
        chipifying = true;
        try {
            // Text before the end of the last chip is already chipped, so the scan starts after
            // it.
            int i = chipsEnd(text);
            while (i < text.length()) {
                if (!chipTerminators.containsKey(text.charAt(i))) {
                    i++;
                    continue;
                }
                int from = chipsEnd(text);
                String chipText = text.subSequence(from, i).toString().trim();
                // Replaces the chip text and its terminator with the trimmed text: " A ;" becomes
                // "A".
                text.replace(from, i + 1, chipText);
                // Blank text before a terminator only removes the terminator; no chip is made.
                if (!chipText.isEmpty()) {
                    text.setSpan(new Chip(chipText, ContextCompat.getColor(getContext(), R.color.IesLowGray),
                            ContextCompat.getColor(getContext(), R.color.Black)),
                            from, from + chipText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // The text has shrunk, so the scan goes on right after the new chip.
                i = from + chipText.length();
            }
        } finally {
            chipifying = false;
        }
    }

    private int chipsEnd(Editable text) {
        int end = 0;
        for (Chip chip : text.getSpans(0, text.length(), Chip.class))
            end = Math.max(end, text.getSpanEnd(chip));
        return end;
    }
}
