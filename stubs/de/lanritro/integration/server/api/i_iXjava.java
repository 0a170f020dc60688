/* Stand-in for the integration server and its SDK, which can't be had here: only what the adapters and the runner call. */
package de.lanritro.integration.server.api;

import de.lanritro.integration.server.license.model.InvalidLicenseException;
import de.lanritro.integration.util.x4documents.X4Document;

import java.rmi.RemoteException;
import java.util.UUID;

import org.dom4j.Document;

/**
 * The server's interface for running processes. A null user means the user of the current engine context. The third
 * argument is passed as null by every caller and is not used here.
 */
public interface i_iXjava {
    /** Runs the process on the calling thread and waits for its end. */
    Result executeWorkflow(String user, String process, Object unused, X4Document input)
            throws RemoteException, InvalidLicenseException;

    Result executeWorkflow(String user, String process, Object unused, Document input)
            throws RemoteException, InvalidLicenseException;

    /** Starts the process on a thread of its own and returns its ID at once. */
    UUID startWorkflow(String user, String process, Object unused, X4Document input)
            throws RemoteException, InvalidLicenseException;
}
