package dalveza.esp.webadmin.pages.ports;

import dalveza.esp.admin.net.Port;

import wicket.markup.html.form.FormComponent;
import wicket.markup.html.form.validation.StringValidator;

/**
 * Validator for Port numbers
 */
public class PortsValidator extends StringValidator
{
	@Override
	public void onValidate(FormComponent component, String input)
	{
		// Blank input is valid because the field is optional.
		if (input == null || input.trim().length() == 0)
		{
			// the field is not required. Only want error if character present or out of range
		} else {
			Integer toInteger = null;
			try {
				toInteger = Integer.parseInt(input);
				} catch (NumberFormatException e)
				{
					// An error is reported only while the page has no feedback yet, so several bad
					// rows yield one message.
					if (component.getPage().getFeedbackMessages().isEmpty())
						super.error(component);
					return;
			}
			
			// Valid ports run from 1 to 65535, so 0 and 65536 are both rejected.
			if (toInteger == null || toInteger < 1 || toInteger > Port.MAX_PORT_NUMBER)
			{
				if (component.getPage().getFeedbackMessages().isEmpty())
					super.error(component);
			}
		}
	}
}
