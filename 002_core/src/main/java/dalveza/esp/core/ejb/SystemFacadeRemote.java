package dalveza.esp.core.ejb;

/** The remote view of the SystemFacade session bean. */
public interface SystemFacadeRemote extends SystemFacadeIF {
}
