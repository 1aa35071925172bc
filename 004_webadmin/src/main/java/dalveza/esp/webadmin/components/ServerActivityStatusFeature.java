package dalveza.esp.webadmin.components;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.webadmin.AdminSession;
import dalveza.esp.webadmin.EspBasicPage;
import dalveza.esp.webadmin.manager.AdminApiManager;
import dalveza.esp.webadmin.manager.LoginManager;

import java.util.Map;

import wicket.Session;
import wicket.markup.html.basic.Label;
import wicket.markup.html.panel.Panel;
import wicket.model.Model;
import wicket.model.StringResourceModel;

public class ServerActivityStatusFeature extends Panel
{
    String highWaterMark;
    
	public ServerActivityStatusFeature( String id )
	{
		super( id );
		
		AdminSession session = (AdminSession)Session.get();
        
		String log = getLog( session.getLogHighWaterMark(), session.getLogLastViewing() );
        Label adminLogLabel = new Label( "adminLogScript", new Model( log ) );
        // Escaping is off because the model holds a script block; getLog escapes the log text
        // itself.
        adminLogLabel.setEscapeModelStrings( false );
        add( new ClearAdminLogForm( "clearAdminLogForm" ) );
        add( adminLogLabel );
		
        Label serverActivityLabel = new Label( "serveractivity", new StringResourceModel( "Server activity", this, null ) );
        add( serverActivityLabel );
	}
    
    
    /**
     * Builds a script that fills the "logFrame" iframe with log lines, newest first. Lines sorting
     * before sinceTime end the listing, and lines newer than lastTime are shown in bold. If
     * fetching the log fails, the log is "", which splits into one empty line.
     */
    public String getLog( String sinceTime, String lastTime )
    {
        String log = "";
     
        EspAdminFacade adminApi = AdminApiManager.getInstance().getAdminFacade();
        AdminSession session = (AdminSession)Session.get();
        
        try
        {
            Map m = LoginManager.getInstance().getFacadeParameters();
            log = adminApi.getAdminLogTail( m );
        }
        catch( AdminException e )
        {
        	System.err.println( "Error getting log tail: " + e );
        	EspBasicPage.assertNotLogoutException( this, e );
        	e.printStackTrace();
        }
                
        
        // The capacity is only a sizing hint; the script wrapping makes the result longer than the
        // log.
        StringBuffer revLog = new StringBuffer( log.length() );
        String logLines[] = log.split( "\n" );
        if ( logLines.length > 0 )
        {
            // Track the last entry for this log so that the next
            // time we get the log tail we don't get the same entries
            // back.  These are basically tab delimited tokens, with
            // the first token being the log time.  So, find the first
            // tab character and snip that out.
            int tabPos = logLines[logLines.length-1].indexOf( '\t' );
            if ( tabPos >= 0 )
            {
                // For example, "12:00:01\tINFO start" stores "12:00:01". A line without a tab
                // leaves the stored value unchanged.
                String logLastViewing = logLines[logLines.length-1].substring( 0, tabPos );
                session.setLogLastViewing( logLastViewing );
            }
        }
        
        
        revLog.append( "<script language=\"JavaScript\">\n" );
        revLog.append( "var tStr = \"\"\n" );
        revLog.append( "tStr += \"<html>\"\n" );
        revLog.append( "tStr += \"<body><code><pre><nobr>\"\n" );
        revLog.append( "tStr += \"<strong>\"\n" );
        boolean endedLastBlock = false;
        // Walks from the last line back to the first, so the newest entries print on top. The
        // string comparisons assume each line begins with a timestamp that sorts as text in time
        // order.
        for ( int i = logLines.length - 1; i >= 0; i-- )
        {
            // Stop showing these geeky log lines at the first thing that
            // sorts before the specified last known log entry
            if ( sinceTime != null && logLines[i].compareTo( sinceTime ) < 0 )
                break; // finished
            
            // Skip the really tippy top log entry
            if ( sinceTime == null || !logLines[i].startsWith( sinceTime ) )
            {
                // The bold block closes once, at the first line no newer than lastTime. The check
                // after the loop closes it otherwise, so exactly one closing tag is always
                // written.
                if ( !endedLastBlock && lastTime != null
                     && ( logLines[i].compareTo( lastTime ) < 0 || logLines[i].startsWith( lastTime + "\t" ) ) )
                {
                    endedLastBlock = true;
                    revLog.append( "tStr += \"</strong>\"\n" );
                }
                
                revLog.append( "tStr += \"" );
                // The & must be replaced first, or the entities added after it would be escaped
                // again. Backslash must come before quote, or the backslash added for each quote
                // would be doubled. The result sits inside a JavaScript string literal.
                revLog.append( logLines[i].replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" )
                        .replace( "\\", "\\\\" ).replace( "\"", "\\\"" ).replaceAll( "\t", "  " ) );
                revLog.append( "<br />\"\n" );
            }
        }
        if ( !endedLastBlock )
        {
            revLog.append( "tStr += \"</strong>\"\n" );
        }
        revLog.append( "tStr += \"</nobr></pre></code></body>\"\n" );
        revLog.append( "tStr += \"</html>\"\n" );
        revLog.append( "setIFrameContents(\"logFrame\", tStr)\n" );
        revLog.append( "</script>\n" );
        
        return revLog.toString();
    }

}
