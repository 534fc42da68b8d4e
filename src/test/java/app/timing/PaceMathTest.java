package app.timing;

import static org.junit.Assert.*;

import org.junit.Test;

public class PaceMathTest {
    @Test
    public void speedToPaceAndRounding() {
        assertEquals(5.0, PaceMath.invertToMinutesOrZero(12), 1e-9);
        assertEquals(0.0, PaceMath.invertToMinutesOrZero(0.001), 0);
        assertEquals(4.0, PaceMath.invertToMinutes(15), 1e-9);
        assertEquals(2.4, PaceMath.roundToOneDecimal(2.36), 1e-6);
        assertEquals(2.3, PaceMath.roundToOneDecimal(2.34), 1e-6);
    }
}
