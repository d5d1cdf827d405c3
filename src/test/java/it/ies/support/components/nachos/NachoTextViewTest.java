package it.ies.support.components.nachos;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import it.ies.support.components.nachos.chip.Chip;

@RunWith(RobolectricTestRunner.class)
public class NachoTextViewTest {

    @Test
    public void textBeforeEachTerminatorBecomesATrimmedChip() {
        NachoTextView categories = new NachoTextView(RuntimeEnvironment.getApplication(), null);
        categories.addChipTerminator(';', 2);

        // as the document screens fill it: descriptions joined with " ;"
        categories.setText("Fattura ;Bolla di consegna ;");
        // The space before each ';' is trimmed off the chip text.
        assertEquals(List.of("Fattura", "Bolla di consegna"), texts(categories.getAllChips()));

        // typed: nothing happens until the terminator; empty chips are dropped
        categories.getText().append("  DDT ");
        // "  DDT " has no terminator yet, so it stays plain text.
        assertEquals(2, categories.getAllChips().size());
        categories.getText().append(";");
        // " ;" would give a chip of only a space. It is dropped once trimmed.
        categories.getText().append(" ;");
        assertEquals(List.of("Fattura", "Bolla di consegna", "DDT"), texts(categories.getAllChips()));
    }

    private static List<String> texts(List<Chip> chips) {
        List<String> out = new ArrayList<>();
        // A chip's toString gives its text.
        for (Chip c : chips) out.add(c.toString());
        return out;
    }
}
