/*
 * Splits a double into sign, whole part and decimal digits, and marks which digits repeat. analyze
 * gets the fractional part as a numerator/denominator pair from toFraction, then long-divides it.
 * Repeating remainders reveal the period. PeriodInfo carries the result and compares its digit
 * arrays by content.
 */
package net.ralsania.datatable.values;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PeriodDetector {
    private PeriodDetector() {
        // utility class
    }

    /**
     * integerPart is the whole part of the absolute value, with the sign kept separately.
     * preDigits are the fractional digits before any repetition, and periodDigits is the repeating
     * block, empty when the expansion terminates.
     */
    public record PeriodInfo(
                             int integerPart,
                             boolean negative,
                             int[] preDigits,
                             int[] periodDigits) {
        public boolean hasPeriod() {
            return periodDigits.length > 0;
        }

        /**
         * A record's generated equals would compare the arrays by reference, so equals and
         * hashCode compare their contents instead.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            return o instanceof PeriodInfo(
                    int otherIntegerPart, boolean otherNegative, int[] otherPreDigits,
                    int[] otherPeriodDigits
            ) && (
                       integerPart == otherIntegerPart
                               && negative == otherNegative
                               && java.util.Arrays.equals(this.preDigits, otherPreDigits)
                               && java.util.Arrays.equals(this.periodDigits, otherPeriodDigits)
            );
        }

        @Override
        public int hashCode() {
            int result = Integer.hashCode(integerPart);
            result = 31 * result + Boolean.hashCode(negative);
            result = 31 * result + Arrays.hashCode(preDigits);
            result = 31 * result + Arrays.hashCode(periodDigits);
            return result;
        }

        @Override
        public String toString() {
            return "PeriodInfo[integerPart=" + integerPart + ", negative=" + negative + ", preDigits="
                           + Arrays.toString(preDigits) + ", periodDigits=" + Arrays.toString(periodDigits) + "]";
        }
    }

    public static PeriodInfo analyze(double value) {
        boolean negative = value < 0;
        double val = Math.abs(value);
        int integerPart = (int)val;
        double fractional = val - integerPart;
        long[] frac = toFraction(fractional);
        long numerator = frac[0];
        long denominator = frac[1];
        // Denominator 1 arises for a zero fraction (0/1) or one within 1e-10 of 1 (1/1); in the
        // latter case the numerator carries into the integer part.
        if (denominator == 1) {
            // terminating → no period
            return new PeriodInfo(integerPart + (int)numerator, negative, new int[0], new int[0]);
        }

        List<Integer> digits = new ArrayList<>();
        Map<Long, Integer> remainderIndex = new HashMap<>();

        long remainder = numerator;
        int foundPeriodStart = -1;

        // Each remainder maps to the index of the digit it produces. Seeing one again starts the
        // period there; for 1/6 the remainders 1, 4, 4 give digits [1, 6] with the period at index
        // 1.
        while (remainder != 0) {
            if (remainderIndex.containsKey(remainder)) {
                foundPeriodStart = remainderIndex.get(remainder);
                break;
            }
            remainderIndex.put(remainder, digits.size());
            remainder *= 10;
            digits.add((int)(remainder / denominator));
            remainder %= denominator;
        }

        int[] pre, period = new int[0];
        if (foundPeriodStart >= 0) {
            pre = digits.subList(0, foundPeriodStart).stream().mapToInt(i -> i).toArray();
            period = digits.subList(foundPeriodStart, digits.size()).stream().mapToInt(i -> i).toArray();
        }
        else {
            pre = digits.stream().mapToInt(i -> i).toArray();
        }

        return new PeriodInfo(
                integerPart,
                negative,
                pre,
                period);
    }

    /**
     * Builds continued-fraction convergents h1/k1 until one lies within 1e-10 of the input; 0.75
     * yields 0/1, 1/1, then 3/4.
     */
    private static long[] toFraction(double decimal) {
        double precision = 1e-10;
        long h1 = 1, h2 = 0;
        long k1 = 0, k2 = 1;
        double frac = decimal;

        for (int i = 0; i < 64; i++) {
            long a = (long)frac;
            long t1 = a * h1 + h2;
            long t2 = a * k1 + k2;

            if (t2 != 0 && Math.abs((double)t1 / t2 - decimal) < precision)
                return new long[] {t1, t2};

            h2 = h1;
            h1 = t1;
            k2 = k1;
            k1 = t2;

            double rem = frac - a;
            // A near-zero remainder means the expansion has ended, and it also prevents dividing
            // by almost zero; the last convergent is then returned.
            if (Math.abs(rem) < precision)
                break;
            frac = 1.0 / rem;
        }

        // fallback: finite fraction approximation
        return new long[] {h1, k1};
    }
}
