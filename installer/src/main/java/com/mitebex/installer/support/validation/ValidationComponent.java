package com.mitebex.installer.support.validation;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * This is helper object for visual components.  It contains a 
 * reference to the component, and performs various validation checks
 * against it
 * 
 *
 */
public class ValidationComponent 
{
	/**
	 * Options are bit flags combined with OR; ALLOW_ZERO_LENGTH | NUMBERS_ONLY is 0x03.
	 */
	public static final int OPTION_ALLOW_ZERO_LENGTH	= 0x01;
	public static final int OPTION_NUMBERS_ONLY			= 0x02;
	public static final int OPTION_NOT_IN_SET			= 0x04;
	
	/**
	 * Recorded by each check before it runs, so getLastTest shows which check ran last.
	 */
	public static final int VALIDATION_TEST_IS_EMPTY		= 0;
	public static final int VALIDATION_TEST_IS_NUMERIC		= 1;
	public static final int VALIDATION_TEST_LIMITS			= 2;

	private int validationTest = VALIDATION_TEST_IS_EMPTY;	

	private JComponent component = null;
	
	private String[] limitSet = null;
	private String[] notInSet = null;
	
	private boolean numbersOnly = false;
	private boolean allowZeroLength = false;
	
	public ValidationComponent (JComponent component) throws Exception
	{
		this(component, 0, null);
	}
	
	public ValidationComponent (JComponent component, int options) throws Exception
	{
		this (component, options, null);
	}
	
	public ValidationComponent (JComponent component, int options, String[] limitSet) throws Exception
	{
		if (component == null)
		{
			throw new Exception("Component can not be null.");		
		}
		
		if (component == null)
		{
			throw new Exception("Parent can not be null.");		
		}
		
		this.component = component;		
		
		numbersOnly = ((options & OPTION_NUMBERS_ONLY) > 0);
		allowZeroLength = ((options & OPTION_ALLOW_ZERO_LENGTH) > 0);
		
		if (limitSet != null)
		{
			// OPTION_NOT_IN_SET decides the array's role. With the flag it lists forbidden values,
			// without it the allowed ones. Never both.
			notInSet = ((options & OPTION_NOT_IN_SET) > 0 ? limitSet : null);
			this.limitSet 	 = ((options & OPTION_NOT_IN_SET) > 0 ? null : limitSet);
		}
		else
		{
			this.limitSet = null;
			notInSet = null;		
		}
	}

	
	/**
	 * After isValid returns false, this names the failing check, because isValid stops at the
	 * first failure. Both set checks report VALIDATION_TEST_LIMITS.
	 */
	public int getLastTest()
	{
		return validationTest;
	}

	protected void setValidationTest(int test)
	{
		this.validationTest = test;
	}	

	
	/**
	 * Return the underlying text from the visual component.
	 * 
	 * @return String
	 */
	public String getText ()
	{
		String fieldText = null;
		
		if (!isFieldType())
		{
			return null;
		}
		
		if (component instanceof JTextField)
		{
			fieldText = ((JTextField) component).getText();
		}
		else if (component instanceof JComboBox)
		{
			// Combo items must be Strings or the cast throws. No selection reads as "".
			fieldText = (String) ((JComboBox) component).getSelectedItem();
			
			fieldText = fieldText == null ? "" : fieldText;
		}
		else
		{
			fieldText = String.copyValueOf(((JPasswordField) component).getPassword());
		}
		
		return fieldText;
	}
	
	public void setText (String text)
	{
		String fieldText = (text==null ? "" : text);
		
		if (!isFieldType())
		{
			return;
		}
		
		if (component instanceof JTextField)
		{
			((JTextField) component).setText(fieldText);
		}
		else
		{
			((JComboBox) component).setSelectedItem(fieldText);
		}
	}
	
	

	
	
	protected boolean isFieldType ()
	{
		return ((component instanceof JComboBox) ||
				(component instanceof JPasswordField) ||
				(component instanceof JTextField)) ;
	}	
	
	
	/**
	 * Insures that field contains text that only fits within set.
	 * 
	 * @param limitSet
	 * @throws Exception
	 */
	protected boolean isWithinLimitSet (String[] limitSet) 
	          throws Exception
	{
		if (!isFieldType())
		{
			throw new Exception("Checking for 'isWithinLimitSet' not permitted. " +
					"Component is NOT a field type.");
		}
		
		setValidationTest(VALIDATION_TEST_LIMITS);
		
		if (limitSet == null)
		{
			throw new Exception("Checking for limit set not permitted." +
					"There is no set defined.");
		}
		
		// Matching ignores case, so "Yes" matches an entry "YES".
		String fieldValue =  getText().toLowerCase();
		for (int x=0; x < limitSet.length; x++)
		{
			if (fieldValue.compareToIgnoreCase(limitSet[x]) == 0)
			{
				return true;
			}
		}
		
		return false;
		
	}
		
	
	/**
	 * Insures that field is a number.
	 * 
	 * @throws Exception
	 */
	protected boolean isNumeric() 
	          throws Exception
	{
		if (!isFieldType())
		{
			throw new Exception("Checking for 'isNumeric' not permitted." +
					"Component is NOT a field type.");
		}
		
		setValidationTest(VALIDATION_TEST_IS_NUMERIC);

		// The whole value must be ASCII digits, with no sign or decimal point. An empty value
		// passes; emptiness is left to isEmpty.
		return (getText().matches("^[0-9]*$"));
	}
	
	
	
	/**
	 * Insures that field is not an empty field.
	 * 
	 * @throws Exception
	 */
	protected boolean isEmpty () throws Exception
	{	
		if (!isFieldType())
		{
			throw new Exception("Checking for 'isEmpty' not permitted." +
					"Component is NOT a field type.");
		}
		
		setValidationTest(VALIDATION_TEST_IS_EMPTY);
		
		// Whitespace-only text counts as empty.
		return getText().trim().length() == 0;
	}

	public String[] getLimitSet ()
	{
		return limitSet;
	}
	
	public String[] getNotInSet ()
	{
		return notInSet;
	}

	public JComponent getComponent ()
	{
		return component;
	}

	public boolean getAllowZeroLength ()
	{
		return allowZeroLength;
	}

	/**
	 * Convenience method for running all validation tests to see if this component
	 * has validate data.  
	 * Returns true only if the component <u>*IS*</u> considered valid for all required
	 * tests.
	 * 
	 * @return boolean indicating if component is valid or not.
	 * 
	 * @throws Exception
	 */
	public boolean isValid () 
	          throws Exception 
	{		
		// Components that are not text fields or combo boxes always pass.
		if (!isFieldType())
		{
			return true;
		}
		
		// Checks run in order: emptiness, digits, allowed set, forbidden set. The first failure
		// returns.
		if (!allowZeroLength && isEmpty())
		{
			return false;
		}
		
		if (numbersOnly && !isNumeric())
		{			
			return false;
		}
		
		if (limitSet != null && !isWithinLimitSet(limitSet))
		{
			return false;
		}
		
		// Fails when the value equals any forbidden entry, ignoring case.
		if (notInSet != null && isWithinLimitSet(notInSet))
		{
			return false;
		}
			
		return true;
	}
}
