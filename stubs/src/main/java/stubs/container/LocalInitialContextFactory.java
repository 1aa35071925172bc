/*
 * Stand-in for the EJB container (JBoss) and its naming service: lookup("AdminFacade") (likewise
 * SystemFacade, EntityFacade, DomainFacade) creates the session bean dalveza.esp.core.ejb.<name> in
 * the caller's JVM, hands it a SessionContext, and returns a proxy of its business interfaces (and
 * of <name>Remote where that exists). On first use it configures log4j from the server home's
 * jboss/server/default/conf/log4j.xml, as JBoss would.
 */
package stubs.container;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.Principal;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

import org.apache.log4j.xml.DOMConfigurator;

public class LocalInitialContextFactory implements InitialContextFactory {

   private static final String BEAN_PACKAGE = "dalveza.esp.core.ejb.";
   private static final String LOG4J_XML = "jboss/server/default/conf/log4j.xml";

   private static boolean loggingConfigured;

   public Context getInitialContext(final Hashtable<?, ?> environment) {
      configureLogging();
      return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Context.class },
            new InvocationHandler() {
               public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                  String name = method.getName();
                  if (name.equals("lookup")) {
                     return lookup(String.valueOf(args[0]), environment);
                  } else if (name.equals("close")) {
                     return null;
                  } else if (name.equals("getEnvironment")) {
                     return environment.clone();
                  }
                  // Any other Context method throws OperationNotSupportedException here, whereas a
                  // real JNDI context also binds, lists and renames names.
                  throw new OperationNotSupportedException(name);
               }
            });
   }

   private static synchronized void configureLogging() {
      if (!loggingConfigured && new File(LOG4J_XML).exists()) {
         if (System.getProperty("jboss.server.home.dir") == null) {
            System.setProperty("jboss.server.home.dir", new File("jboss/server/default").getAbsolutePath());
         }
         DOMConfigurator.configure(LOG4J_XML);
      }
      loggingConfigured = true;
   }

   static Object lookup(String jndiName, Hashtable<?, ?> environment) throws Exception {
      String name = jndiName.substring(jndiName.lastIndexOf('/') + 1);
      Class<?> beanClass;
      try {
         beanClass = Class.forName(BEAN_PACKAGE + name);
      } catch (ClassNotFoundException e) {
         throw new NameNotFoundException(jndiName + " not bound");
      }
      final SessionBean bean = (SessionBean) beanClass.newInstance();
      Object principal = environment.get(Context.SECURITY_PRINCIPAL);
      // Each lookup creates a new bean and calls only setSessionContext. An EJB 2 container would
      // also call the bean's ejbCreate before use, so code in ejbCreate never runs here.
      bean.setSessionContext(sessionContext(principal == null ? "anonymous" : principal.toString()));

      Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
      for (Class<?> c = beanClass; c != null; c = c.getSuperclass()) {
         for (Class<?> i : c.getInterfaces()) {
            if (i != SessionBean.class) {
               interfaces.add(i);
            }
         }
      }
      try {
         interfaces.add(Class.forName(BEAN_PACKAGE + name + "Remote"));
      } catch (ClassNotFoundException e) {
         // no remote view of its own
      }
      return Proxy.newProxyInstance(beanClass.getClassLoader(), interfaces.toArray(new Class<?>[interfaces.size()]),
            new InvocationHandler() {
               public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                  try {
                     return bean.getClass().getMethod(method.getName(), method.getParameterTypes()).invoke(bean, args);
                  } catch (InvocationTargetException e) {
                     throw e.getCause();
                  }
               }
            });
   }

   /** A SessionContext with the caller's principal and the rollback-only flag. */
   static SessionContext sessionContext(final String principalName) {
      final Principal principal = new Principal() {
         public String getName() {
            return principalName;
         }
      };
      final boolean[] rollbackOnly = new boolean[1];
      return (SessionContext) Proxy.newProxyInstance(LocalInitialContextFactory.class.getClassLoader(),
            new Class<?>[] { SessionContext.class }, new InvocationHandler() {
               public Object invoke(Object proxy, Method method, Object[] args) {
                  String name = method.getName();
                  if (name.equals("getCallerPrincipal")) {
                     return principal;
                  } else if (name.equals("setRollbackOnly")) {
                     // Only sets the flag that getRollbackOnly returns. There is no transaction,
                     // so nothing is rolled back, as a container would do.
                     rollbackOnly[0] = true;
                     return null;
                  } else if (name.equals("getRollbackOnly")) {
                     return rollbackOnly[0];
                  }
                  // Any other SessionContext method, such as isCallerInRole, throws here; a
                  // container answers it.
                  throw new UnsupportedOperationException(name);
               }
            });
   }
}
