package net.ralsania.datatable.values;

/**
 * A complex number.
 */
public record ComplexValue(double real, double imaginary) {

    @Override
    public String toString() {
        // R style, e.g. 1+2i or 1-2i
        return DataValueSupport.toCleanText(real) + (imaginary < 0 || Double.isNaN(imaginary) ? "" : "+")
                + DataValueSupport.toCleanText(imaginary) + "i";
    }
}
