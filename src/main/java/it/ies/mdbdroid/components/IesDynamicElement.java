package it.ies.mdbdroid.components;

/**
 * Contract of the form rows of the dynamic element form: required mark, current value and whether
 * the value lets the form proceed.
 */
public interface IesDynamicElement {
    void setElementRequired(boolean required);

    String getCurrentValue();

    /**
     * This is a boxed Boolean, so unboxing a null return throws NullPointerException.
     */
    Boolean canProceed();

    String getCurrentElaboratedValue();
}
