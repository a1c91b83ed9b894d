/*
 * Exercises ValidationComponent over Swing fields, using getLastTest to see which check failed.
 * Because the validator reads the field's current text on every isValid call, one validator can
 * check several values in turn.
 */
package com.mitebex.installer.support.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.Test;

public class ValidationComponentTest
{
    @Test
    public void emptyNumericAndSetTestsOnFields() throws Exception
    {
        // Two spaces count as empty, so the empty check fails first and the numeric option is
        // never reached.
        JTextField port = new JTextField("  ");
        ValidationComponent portCheck = new ValidationComponent(port, ValidationComponent.OPTION_NUMBERS_ONLY);
        assertFalse(portCheck.isValid());
        assertEquals(ValidationComponent.VALIDATION_TEST_IS_EMPTY, portCheck.getLastTest());
        port.setText("80a");
        assertFalse(portCheck.isValid());
        assertEquals(ValidationComponent.VALIDATION_TEST_IS_NUMERIC, portCheck.getLastTest());
        port.setText("8080");
        assertTrue(portCheck.isValid());

        JPasswordField password = new JPasswordField("");
        assertFalse(new ValidationComponent(password).isValid());
        assertTrue(new ValidationComponent(password, ValidationComponent.OPTION_ALLOW_ZERO_LENGTH).isValid());

        JComboBox<String> user = new JComboBox<String>(new String[] { "apuser", "SA" });
        // "SA" is refused against "sa" because the set comparison ignores case, and a value found
        // in the set is reported as VALIDATION_TEST_LIMITS.
        ValidationComponent notSa = new ValidationComponent(user, ValidationComponent.OPTION_NOT_IN_SET, new String[] { "sa", "system" });
        assertTrue(notSa.isValid());
        user.setSelectedItem("SA");
        assertFalse(notSa.isValid());
        assertEquals(ValidationComponent.VALIDATION_TEST_LIMITS, notSa.getLastTest());

        // Option 0 with a set admits only the listed values, again ignoring case, so "Yes" passes
        // and "maybe" fails.
        ValidationComponent onlyListed = new ValidationComponent(new JTextField("Yes"), 0, new String[] { "YES", "NO" });
        assertTrue(onlyListed.isValid());
        onlyListed.setText("maybe");
        assertFalse(onlyListed.isValid());

        assertTrue(new ValidationComponent(new JLabel("")).isValid());
    }
}
