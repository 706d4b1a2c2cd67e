package eu.fenvatia.elo.easyapi.transforms;

import byps.RemoteException;

import eu.fenvatia.elo.easyapi.ELOIXWrapper;

/**
 * A repository transformation configured from JSON and run over the IX.
 */
public interface TransformInterface {

	void configure(String jsonConfig, ELOIXWrapper ixWrapper) throws Exception;

	void process() throws RemoteException;
}
