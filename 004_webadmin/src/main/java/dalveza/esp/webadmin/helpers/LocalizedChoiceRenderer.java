/*
 * Renders choices for Wicket choice components by using each choice's text as a resource key on
 * the given component for the display value, and that same raw text as the id.
 */
package dalveza.esp.webadmin.helpers;

import wicket.Component;
import wicket.markup.html.form.IChoiceRenderer;
import wicket.model.StringResourceModel;

/**
 * Choice renderer that displays each choice through the component's
 * string resources.
 */
public class LocalizedChoiceRenderer implements IChoiceRenderer
{

    private static final long serialVersionUID = -7576851176360331939L;
    
    Component component;
    
    public LocalizedChoiceRenderer( Component component )
    {
        this.component = component;
    }
    

	public Object getDisplayValue( Object choice)
    {
		return new StringResourceModel( choice.toString(), component, null ).toString();
    }

	public String getIdValue( Object choice, int index )
	{
        // The id is the raw text, independent of the locale used for display.
        return choice.toString();
	}

}
