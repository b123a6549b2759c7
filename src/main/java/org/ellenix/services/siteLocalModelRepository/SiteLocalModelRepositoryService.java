/*
 * Runs a service that registers with a Connector under a fixed identifier and model id, takes the
 * knowledge subtree root the connector reports, and serves a model repository through a virtual
 * node at that root plus "/model". The repository is built from a local cache directory and a
 * remote URL. A read of root/model/<id> returns the repository's model for <id>, and a write
 * stores the written value as that model. Calls are expected in the order construction,
 * registerVirtualNodeHandlers, shutdown, which main follows around a console loop.
 */
package org.ellenix.services.siteLocalModelRepository;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.ellenix.connector.Connector;
import org.ellenix.connector.IVirtualNodeHandler;
import org.ellenix.exceptions.AgentCommunicationException;
import org.ellenix.exceptions.AgentErrorException;
import org.ellenix.exceptions.VslException;
import org.ellenix.services.siteLocalModelRepository.exceptions.IncompatibleModelVersionsException;
import org.ellenix.services.siteLocalModelRepository.exceptions.InvalidModelRepresentation;
import org.ellenix.services.siteLocalModelRepository.repository.IModelRepository;
import org.ellenix.services.siteLocalModelRepository.repository.SiteLocalModelRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SiteLocalModelRepositoryService {

	private static final String myServiceIdentifier = "SLMR";
	private static final String myServiceModelId = "/system/modelRepository";
	private Connector connector;
	private IModelRepository slmr;
	private String myKnowledgeRoot;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(SiteLocalModelRepositoryService.class);

	/**
	 * 
	 * @param localCacheDirectory the directory to be used as a local
	 *                            model repository cache.
	 * @param remoteModelRepositoryURL the URL of the remote model repository.
	 */
	public SiteLocalModelRepositoryService(final String localCacheDirectory, final String remoteModelRepositoryURL) {
		// A failure here ends the construction, so no service is left with a field unset.
		try {
			this.connector = new Connector();
			this.connector.registerService(myServiceIdentifier, myServiceModelId);
			this.myKnowledgeRoot = this.connector.getKORSubtree();
			this.slmr = new SiteLocalModelRepository(localCacheDirectory, remoteModelRepositoryURL);
		} catch (Exception e) {
			e.printStackTrace();
			// The connector is still null if its own constructor threw; otherwise it is shut down
			// before the exception is rethrown.
			if (this.connector != null) {
				this.connector.shutdown();
			}
			throw new IllegalStateException("Cannot start the site-local model repository service", e);
		}
	}

	public void registerVirtualNodeHandlers() throws VslException {

		this.connector.registerVirtualNode(this.myKnowledgeRoot + "/model", new IVirtualNodeHandler() {

            @Override
            public void set(String address, String value, String writerID) {
                // Strips the prefix to get the model id: with root "/k", the address
                // "/k/model/basic/number" minus the 9 characters of "/k/model/" gives
                // "basic/number". An address shorter than the prefix makes substring throw
                // StringIndexOutOfBoundsException.
                String passedModelId = address.substring((myKnowledgeRoot + "/model/").length());
                try {
                    slmr.setModel(passedModelId, value.toString());
                } catch (IOException | VslException e) {
                    // Write failures are only printed, so the writer gets no sign that the value
                    // was not stored.
                    e.printStackTrace();
                }
            }

            @Override
            public String get(String address, String readerID) {
                String passedModelId = address.substring((myKnowledgeRoot + "/model/").length());
                try {
                    return slmr.getModel(passedModelId);
                } catch (VslException | InvalidModelRepresentation | IncompatibleModelVersionsException e) {
                    // A failed read reaches the reader as the literal string "error" in place of a
                    // model.
                    e.printStackTrace();
                    return "error";
                }
            }
        });

	}
	
	public void shutdown() {
		
		LOGGER.info("Shutting down...");
		connector.shutdown();
	}

	public static void main(String[] args) throws VslException {
		// args[0] is the cache directory and args[1] the remote repository URL; fewer than two
		// arguments throw ArrayIndexOutOfBoundsException.
		SiteLocalModelRepositoryService s = new SiteLocalModelRepositoryService(args[0], args[1]);
		
		// Communication and agent errors are logged and the service goes on to the console loop;
		// any other VslException leaves main.
		try {
            s.registerVirtualNodeHandlers();
        } catch (AgentCommunicationException e1) {
            LOGGER.error("We cought a communication error: {}", e1.getLocalizedMessage());
            e1.printStackTrace();
        } catch (AgentErrorException e1) {
            LOGGER.error("We cought an agent error: {}", e1.getLocalizedMessage());
            e1.printStackTrace();
        }
	
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String quitString;
		
	    try {
	    	// Prints the prompt before each read and stops on a line that is exactly "q", or at
	    	// end of input, where readLine returns null.
	    	do
	    	{
	    		System.out.println("Type q to end this service.");
	    	} while((quitString = in.readLine()) != null && !quitString.equals("q"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	    	
	    s.shutdown();

	}

}
