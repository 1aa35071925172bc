/*
 * Plain Wicket web page with no content; EspBasicPage builds on it.
 */
package dalveza.esp.webadmin;

import wicket.markup.html.WebPage;

public class EspEmptyPage extends WebPage
{
}
