/*
 * Wicket form subclass that only passes its component id to Form.
 */
package dalveza.esp.webadmin;

import wicket.markup.html.form.Form;

public class EspForm extends Form
{
    public EspForm( String componentName )
    {
        super( componentName );
    }
}
